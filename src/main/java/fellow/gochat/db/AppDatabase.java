/*
 * Room's declaration of the local store, with one table per listed entity and one DAO for each.
 */
package fellow.gochat.db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import fellow.gochat.model.Message;
import fellow.gochat.model.Session;
import fellow.gochat.model.User;

/**
 * Version 1 must match AppDatabase_Impl's delegate, and exportSchema false writes no schema file.
 */
@Database(entities = {Message.class, Session.class, User.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract MessageDao messageDao();

    public abstract SessionDao sessionDao();

    public abstract UserDao userDao();
}
