/*
 * Maps User objects to and from the User table. The insert and update adapters share bindColumns,
 * so both statements fill the same 13 columns in the same order, and the update adds the uid for
 * its WHERE clause. get is built on getOneAsList: it turns an empty result into an error and
 * otherwise takes the first row.
 */
package fellow.gochat.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import fellow.gochat.model.User;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room access to the User table. Writes run in their own transaction; reads return through an
 * RxJava Single and query when it is subscribed.
 */
@SuppressWarnings("unchecked")
public class UserDao_Impl implements UserDao {
  /**
   * This is the database that every write's transaction and every read's query goes through.
   */
  private final RoomDatabase __db;

  /**
   * Room compiles this statement once and reuses it for later inserts.
   */
  private final EntityInsertionAdapter __insertionAdapterOfUser;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfUser;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Each call to insert rebinds the shared statement through bindColumns and then executes it.
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // The order of the column list fixes bind indexes 1 to 13, which bindColumns has to
        // follow.
        return "INSERT OR REPLACE INTO `User`(`data_type`,`uid`,`name`,`icon`,`open_up`,`searchable`,`ucode`,`ts`,`tax_rate`,`owner_id`,`relation`,`qr_expire_at`,`qr_hash`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        bindColumns(stmt, value);
      }
    };
    // UPDATE OR ABORT stops the statement on a constraint violation. handle's count of changed
    // rows is not used.
    this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `User` SET `data_type` = ?,`uid` = ?,`name` = ?,`icon` = ?,`open_up` = ?,`searchable` = ?,`ucode` = ?,`ts` = ?,`tax_rate` = ?,`owner_id` = ?,`relation` = ?,`qr_expire_at` = ?,`qr_hash` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        // 1 to 13 follow the SET list as in the insert; 14 is the uid of the WHERE clause.
        bindColumns(stmt, value);
        // SET also writes uid from index 2 with the same value, so the row's key never changes.
        stmt.bindLong(14, value.uid);
      }
    };
  }

  /**
   * Binds the 13 columns in the order of the insert's column list and the update's SET list.
   */
  private static void bindColumns(SupportSQLiteStatement stmt, User value) {
    // Each nullable string field is bound as NULL when it has no value, because binding a Java
    // null as a string throws.
    if (value.type == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, value.type);
    }
    stmt.bindLong(2, value.uid);
    if (value.name == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.name);
    }
    if (value.icon == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.icon);
    }
    // The int fields are widened to long, because SQLite integers are bound as longs.
    stmt.bindLong(5, value.openUp);
    stmt.bindLong(6, value.searchable);
    if (value.ucode == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindString(7, value.ucode);
    }
    stmt.bindLong(8, value.ts);
    if (value.taxRate == null) {
      stmt.bindNull(9);
    } else {
      stmt.bindString(9, value.taxRate);
    }
    stmt.bindLong(10, value.owner_id);
    stmt.bindLong(11, value.relation);
    stmt.bindLong(12, value.qrExpireAtSec);
    stmt.bindLong(13, value.qrHash);
  }

  @Override
  public void insert(User user) {
    // An insert that throws skips setTransactionSuccessful, so endTransaction rolls it back and
    // the exception reaches the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(User user) {
    // This works the same as insert: the statement either commits or rolls back, and any exception
    // propagates.
    __db.beginTransaction();
    try {
      __updateAdapterOfUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The one row of getOneAsList; an EmptyResultSetException when there is none.
   */
  @Override
  public Single<User> get(long uid) {
    // The map runs on whatever thread the query runs on, and a throw inside it becomes the
    // Single's error. For example, if uid 7 has no row, the list is empty and the subscriber's
    // onError gets EmptyResultSetException.
    return getOneAsList(uid).map(list -> {
      if (list.isEmpty()) {
        throw new EmptyResultSetException("Query returned empty result set: select * from user where uid=?");
      }
      return list.get(0);
    });
  }

  @Override
  public Single<List<User>> getOneAsList(long uid) {
    final String _sql = "select * from user where uid=?";
    // The uid is bound here, when the method is called, not when the Single is subscribed. The
    // statement goes back to Room's pool only when the Callable is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uid);
    // fromCallable runs the query at each subscription on the subscribing thread, unless the
    // caller adds subscribeOn.
    return Single.fromCallable(new Callable<List<User>>() {
      @Override
      public List<User> call() throws Exception {
        // The query counts as a main-thread query only if the subscriber runs it there, which
        // GoChat's builder allows.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up by name once per query, so the order in select * does not
          // matter. A missing column throws IllegalArgumentException.
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("data_type");
          final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
          final int _cursorIndexOfOpenUp = _cursor.getColumnIndexOrThrow("open_up");
          final int _cursorIndexOfSearchable = _cursor.getColumnIndexOrThrow("searchable");
          final int _cursorIndexOfUcode = _cursor.getColumnIndexOrThrow("ucode");
          final int _cursorIndexOfTs = _cursor.getColumnIndexOrThrow("ts");
          final int _cursorIndexOfTaxRate = _cursor.getColumnIndexOrThrow("tax_rate");
          final int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("owner_id");
          final int _cursorIndexOfRelation = _cursor.getColumnIndexOrThrow("relation");
          final int _cursorIndexOfQrExpireAtSec = _cursor.getColumnIndexOrThrow("qr_expire_at");
          final int _cursorIndexOfQrHash = _cursor.getColumnIndexOrThrow("qr_hash");
          // Because uid is the primary key, the list holds at most one user.
          final List<User> _result = new ArrayList<User>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final User _item;
            _item = new User();
            // getString returns null for a NULL column, which matches the nullable string fields
            // that bindColumns wrote.
            _item.type = _cursor.getString(_cursorIndexOfType);
            _item.uid = _cursor.getLong(_cursorIndexOfUid);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.icon = _cursor.getString(_cursorIndexOfIcon);
            _item.openUp = _cursor.getInt(_cursorIndexOfOpenUp);
            _item.searchable = _cursor.getInt(_cursorIndexOfSearchable);
            _item.ucode = _cursor.getString(_cursorIndexOfUcode);
            _item.ts = _cursor.getLong(_cursorIndexOfTs);
            _item.taxRate = _cursor.getString(_cursorIndexOfTaxRate);
            _item.owner_id = _cursor.getLong(_cursorIndexOfOwnerId);
            _item.relation = _cursor.getInt(_cursorIndexOfRelation);
            _item.qrExpireAtSec = _cursor.getInt(_cursorIndexOfQrExpireAtSec);
            _item.qrHash = _cursor.getLong(_cursorIndexOfQrHash);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed in finally, even when a column lookup or a read throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
