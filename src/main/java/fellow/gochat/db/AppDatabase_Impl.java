/*
 * Builds the open helper for Room. Its delegate creates and drops the three tables, and on each
 * open it hands the connection to the base class and its invalidation tracker before running any
 * builder callbacks. Each DAO is created on its first request and then reused.
 */
package fellow.gochat.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;

/**
 * The schema of version 1: one table per entity, columns from the entities' @ColumnInfo names
 * (a field without one keeps its own name), primitives NOT NULL, strings nullable. Room finds this
 * class by name (AppDatabase + "_Impl").
 */
@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile lets the unlocked first check in messageDao see a DAO that is fully constructed. The
   * other two DAO fields work the same way.
   */
  private volatile MessageDao _messageDao;

  private volatile SessionDao _sessionDao;

  private volatile UserDao _userDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version passed to the Delegate and the identity hash after it are checked against what
    // is stored in the database file. If a stored file has the same version but a different hash,
    // RoomOpenHelper throws rather than opening it.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Message rows are keyed by session, sender and cid together. For example, cid 5 from
        // sender 1 and cid 5 from sender 2 in the same session are two rows, while a second insert
        // of the same triple conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`session_id` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `sid` INTEGER NOT NULL, `from_id` INTEGER NOT NULL, `to_id` INTEGER NOT NULL, `ctype` INTEGER NOT NULL, `cid` INTEGER NOT NULL, `body` TEXT, `state` INTEGER NOT NULL, `ts` INTEGER NOT NULL, `name` TEXT, `icon` TEXT, PRIMARY KEY(`session_id`, `from_id`, `cid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Session` (`session_id` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `cseq` INTEGER NOT NULL, `data_type` TEXT, `name` TEXT, `sid` INTEGER NOT NULL, `icon` TEXT, `unread` INTEGER NOT NULL, `last_open_sid` INTEGER NOT NULL, `time` INTEGER NOT NULL, `last_tip` TEXT, PRIMARY KEY(`session_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `User` (`data_type` TEXT, `uid` INTEGER NOT NULL, `name` TEXT, `icon` TEXT, `open_up` INTEGER NOT NULL, `searchable` INTEGER NOT NULL, `ucode` TEXT, `ts` INTEGER NOT NULL, `tax_rate` TEXT, `owner_id` INTEGER NOT NULL, `relation` INTEGER NOT NULL, `qr_expire_at` INTEGER NOT NULL, `qr_hash` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Dropping the tables in any order works, because the schema declares no foreign keys
        // between them.
        _db.execSQL("DROP TABLE IF EXISTS `Message`");
        _db.execSQL("DROP TABLE IF EXISTS `Session`");
        _db.execSQL("DROP TABLE IF EXISTS `User`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks that were added on Room's builder. GoChat adds none, so
        // the null check guards this loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored and the tracker's triggers are set up before the callbacks run,
        // so a callback that queries already sees invalidation working.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Called only after a migration has run; version 1 has none.
      }
    }, "672c60560f6e8fb5bc94e65a9990cd29");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder's configuration, so this class never chooses the SQLite
    // implementation itself.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // A write to any of these three tables marks it changed for observers of Room's invalidation
    // tracker.
    return new InvalidationTracker(this, "Message","Session","User");
  }

  @Override
  public void clearAllTables() {
    // This throws on the main thread unless the builder allowed main-thread queries, which
    // GoChat's builder does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Running the three deletes in one transaction empties all the tables or none of them,
      // because a failure skips setTransactionSuccessful and the finally block rolls back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Message`");
      _db.execSQL("DELETE FROM `Session`");
      _db.execSQL("DELETE FROM `User`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public MessageDao messageDao() {
    // The unlocked check is the fast path once the DAO exists. The second check inside the lock
    // stops two threads that both saw null from each creating a DAO.
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public SessionDao sessionDao() {
    if (_sessionDao != null) {
      return _sessionDao;
    } else {
      synchronized(this) {
        if(_sessionDao == null) {
          _sessionDao = new SessionDao_Impl(this);
        }
        return _sessionDao;
      }
    }
  }

  @Override
  public UserDao userDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }
}
