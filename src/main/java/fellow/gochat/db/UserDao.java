package fellow.gochat.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import fellow.gochat.model.User;

import io.reactivex.Single;

import java.util.List;

@Dao
public interface UserDao {

    /**
     * REPLACE deletes the conflicting row first, so every column comes from the passed user.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(User user);

    /**
     * Finds the row by uid; a user with no row changes nothing.
     */
    @Update
    void update(User user);

    /**
     * Fails with EmptyResultSetException when no row has this uid.
     */
    @Query("select * from user where uid=:uid")
    Single<User> get(long uid);

    /**
     * An empty list when no row has this uid.
     */
    @Query("select * from user where uid=:uid")
    Single<List<User>> getOneAsList(long uid);
}
