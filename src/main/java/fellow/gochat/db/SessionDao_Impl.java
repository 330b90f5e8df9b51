/*
 * Reads and writes rows of the session table through one Room database handle. Writes go through
 * two insertion adapters and eight reusable update statements. The adapters share one column
 * binding and differ only in how they handle conflicts. Every write runs in its own transaction
 * and returns either a row id or a count of changed rows. Three of the reads return Singles that
 * run their query on each subscription and return their pooled statement only when collected;
 * getOneDirect queries on the caller's thread instead. The list read joins each session with its
 * user row to get its display fields.
 */
package fellow.gochat.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import fellow.gochat.model.Session;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public class SessionDao_Impl implements SessionDao {
  /**
   * Database handle shared by every adapter, statement and query; the transactions opened on it
   * bracket each write method.
   */
  private final RoomDatabase __db;

  /**
   * Adapter behind insert: with INSERT OR IGNORE, a row that would break a uniqueness constraint
   * is skipped and the existing row stays as it was.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSession;

  /**
   * Adapter behind upsert: INSERT OR REPLACE deletes a conflicting row and writes the whole
   * Session, so every column takes the object's value, including null strings.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSession_1;

  /**
   * Each update statement is held for the life of this object; the methods acquire it, bind,
   * execute and release it, so later calls can reuse the compiled SQL.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateOnReceiveMessage;

  private final SharedSQLiteStatement __preparedStmtOfUpdateOnReceiveNotification;

  private final SharedSQLiteStatement __preparedStmtOfUpdateOnSendNotification;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMockSid1;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMockSid2;

  private final SharedSQLiteStatement __preparedStmtOfAdvanceLastOpenSid;

  private final SharedSQLiteStatement __preparedStmtOfSynced;

  private final SharedSQLiteStatement __preparedStmtOfUpdateOnQuery;

  public SessionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSession = new EntityInsertionAdapter<Session>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `Session`(`session_id`,`name`,`unread`,`icon`,`data_type`,`sid`,`time`,`last_open_sid`,`last_tip`,`seq`,`cseq`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Session value) {
        // Binds the eleven fields in the order of the column list; the four string fields bind as
        // SQL NULL when null, and the rest go through bindLong.
        stmt.bindLong(1, value.sessionId);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.unread);
        if (value.icon == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.icon);
        }
        if (value.dataType == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.dataType);
        }
        stmt.bindLong(6, value.sid);
        stmt.bindLong(7, value.time);
        stmt.bindLong(8, value.lastOpenSid);
        if (value.lastTip == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.lastTip);
        }
        stmt.bindLong(10, value.seq);
        stmt.bindLong(11, value.cseq);
      }
    };
    this.__insertionAdapterOfSession_1 = new EntityInsertionAdapter<Session>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Session`(`session_id`,`name`,`unread`,`icon`,`data_type`,`sid`,`time`,`last_open_sid`,`last_tip`,`seq`,`cseq`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Session value) {
        // Same binding as the ignoring adapter, so both write identical column values and only the
        // conflict clause differs.
        stmt.bindLong(1, value.sessionId);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.unread);
        if (value.icon == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.icon);
        }
        if (value.dataType == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.dataType);
        }
        stmt.bindLong(6, value.sid);
        stmt.bindLong(7, value.time);
        stmt.bindLong(8, value.lastOpenSid);
        if (value.lastTip == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.lastTip);
        }
        stmt.bindLong(10, value.seq);
        stmt.bindLong(11, value.cseq);
      }
    };
    this.__preparedStmtOfUpdateOnReceiveMessage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update session set sid=?, seq=?, time=?, last_tip=? where session_id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOnReceiveNotification = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update session set sid=? where session_id=?";
        return _query;
      }
    };
    // updateOnSendNotification binds the same sid to both placeholders, so a send moves sid and
    // last_open_sid together.
    this.__preparedStmtOfUpdateOnSendNotification = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update session set sid=?, last_open_sid=? where session_id=?";
        return _query;
      }
    };
    // The trailing last_open_sid condition makes this a compare-and-set: nothing changes unless
    // the row still holds the expected value.
    this.__preparedStmtOfUpdateMockSid1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update session set last_open_sid=?, cseq=? where session_id=? and last_open_sid=?";
        return _query;
      }
    };
    // Compare-and-set on sid: the row changes only while its sid still equals the value bound
    // last.
    this.__preparedStmtOfUpdateMockSid2 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update session set sid=?, seq=? where session_id=? and sid=?";
        return _query;
      }
    };
    this.__preparedStmtOfAdvanceLastOpenSid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update session set last_open_sid=?, cseq=? where session_id=?";
        return _query;
      }
    };
    this.__preparedStmtOfSynced = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update session set last_open_sid=?, sid=? where session_id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOnQuery = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update session set seq=?, sid=?, time=?, last_tip=? where session_id=?";
        return _query;
      }
    };
  }

  @Override
  public Long insert(final Session session) {
    // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction rolls
    // back. A skipped insert returns -1 rather than a row id.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfSession.insertAndReturnId(session);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long upsert(final Session session) {
    __db.beginTransaction();
    try {
      // With REPLACE, the id returned is that of the newly written row, which replaces any
      // conflicting one.
      long _result = __insertionAdapterOfSession_1.insertAndReturnId(session);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateOnReceiveMessage(long sessionId, long seq, long sid, long time, String tip) {
    // The statement is acquired before the transaction opens and released after endTransaction, so
    // it stays held for the whole write and is returned even if execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOnReceiveMessage.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Binding follows the placeholder order in the SQL, not the parameter order: sid goes first
      // even though the method receives seq first.
      _stmt.bindLong(_argIndex, sid);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, seq);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, time);
      _argIndex = 4;
      if (tip == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, tip);
      }
      _argIndex = 5;
      _stmt.bindLong(_argIndex, sessionId);
      // Number of rows changed: 0 when no row has this session_id, 1 for a single match.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateOnReceiveMessage.release(_stmt);
    }
  }

  @Override
  public int updateOnReceiveNotification(long sessionId, long sid) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOnReceiveNotification.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Only sid moves here; last_open_sid keeps its value, unlike in updateOnSendNotification.
      _stmt.bindLong(_argIndex, sid);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, sessionId);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateOnReceiveNotification.release(_stmt);
    }
  }

  @Override
  public int updateOnSendNotification(long sessionId, long sid) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOnSendNotification.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // sid fills both the sid and last_open_sid placeholders, so after this call the two columns
      // are equal.
      _stmt.bindLong(_argIndex, sid);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, sid);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, sessionId);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateOnSendNotification.release(_stmt);
    }
  }

  @Override
  public int updateMockSid1(long sessionId, long mocksid, long realsid, long seq) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMockSid1.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // realsid and seq fill the SET part; mocksid is bound last because it belongs to the WHERE
      // clause.
      _stmt.bindLong(_argIndex, realsid);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, seq);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, sessionId);
      _argIndex = 4;
      _stmt.bindLong(_argIndex, mocksid);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateMockSid1.release(_stmt);
    }
  }

  @Override
  public int updateMockSid2(long sessionId, long mocksid, long realsid, long seq) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMockSid2.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, realsid);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, seq);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, sessionId);
      _argIndex = 4;
      _stmt.bindLong(_argIndex, mocksid);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateMockSid2.release(_stmt);
    }
  }

  @Override
  public int advanceLastOpenSid(long sessionId, long sid, long seq) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfAdvanceLastOpenSid.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, sid);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, seq);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, sessionId);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfAdvanceLastOpenSid.release(_stmt);
    }
  }

  @Override
  public int synced(long sessionId, long lastSid) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfSynced.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // lastSid fills both placeholders, leaving sid and last_open_sid equal, as
      // updateOnSendNotification does.
      _stmt.bindLong(_argIndex, lastSid);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, lastSid);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, sessionId);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfSynced.release(_stmt);
    }
  }

  @Override
  public int updateOnQuery(long sessionId, long seq, long sid, long time, String tip) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOnQuery.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Same columns as updateOnReceiveMessage, but seq is bound first here to match this SQL's
      // order; swapping the two would store seq in sid.
      _stmt.bindLong(_argIndex, seq);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, sid);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, time);
      _argIndex = 4;
      if (tip == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, tip);
      }
      _argIndex = 5;
      _stmt.bindLong(_argIndex, sessionId);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateOnQuery.release(_stmt);
    }
  }

  @Override
  public Single<List<Session>> getSessions() {
    // The inner join drops any session that has no user row whose uid equals session_id. Name,
    // icon and data_type come from the user table, not from session. Rows are ordered by highest
    // sid first.
    final String _sql = "select session_id, user.name, user.icon, user.data_type, sid, time, last_open_sid, last_tip, unread, seq, cseq from session inner join user on session.session_id=user.uid order by sid desc";
    // The query has no placeholders, so nothing is bound before the Single is built.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<Session>>() {
      @Override
      public List<Session> call() throws Exception {
        // Runs on each subscription, on whatever scheduler the subscriber uses; the same statement
        // serves every run.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
          final int _cursorIndexOfDataType = _cursor.getColumnIndexOrThrow("data_type");
          final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
          final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
          final int _cursorIndexOfLastOpenSid = _cursor.getColumnIndexOrThrow("last_open_sid");
          final int _cursorIndexOfLastTip = _cursor.getColumnIndexOrThrow("last_tip");
          final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
          final int _cursorIndexOfSeq = _cursor.getColumnIndexOrThrow("seq");
          final int _cursorIndexOfCseq = _cursor.getColumnIndexOrThrow("cseq");
          // The list is sized from the cursor count; no rows gives an empty list, so the Single
          // succeeds with no items.
          final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Session _item;
            _item = new Session();
            _item.sessionId = _cursor.getLong(_cursorIndexOfSessionId);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.icon = _cursor.getString(_cursorIndexOfIcon);
            _item.dataType = _cursor.getString(_cursorIndexOfDataType);
            _item.sid = _cursor.getLong(_cursorIndexOfSid);
            _item.time = _cursor.getLong(_cursorIndexOfTime);
            _item.lastOpenSid = _cursor.getLong(_cursorIndexOfLastOpenSid);
            _item.lastTip = _cursor.getString(_cursorIndexOfLastTip);
            // unread is read as an int, while the other numeric columns are read as long.
            _item.unread = _cursor.getInt(_cursorIndexOfUnread);
            _item.seq = _cursor.getLong(_cursorIndexOfSeq);
            _item.cseq = _cursor.getLong(_cursorIndexOfCseq);
            _result.add(_item);
          }
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // The cursor is closed whether mapping succeeds or throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is returned only when this callable is garbage collected, because
        // any later subscription still needs it.
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<Session>> get(long sessionId) {
    final String _sql = "select * from session where session_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once, before the Single is built. Each subscription queries with this value:
    // the statement goes back to the pool only when the Single is collected.
    _statement.bindLong(_argIndex, sessionId);
    return Single.fromCallable(new Callable<List<Session>>() {
      @Override
      public List<Session> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns are looked up by name, so the mapping does not depend on the table's column
          // order; a missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
          final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
          final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
          final int _cursorIndexOfDataType = _cursor.getColumnIndexOrThrow("data_type");
          final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
          final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
          final int _cursorIndexOfLastOpenSid = _cursor.getColumnIndexOrThrow("last_open_sid");
          final int _cursorIndexOfLastTip = _cursor.getColumnIndexOrThrow("last_tip");
          final int _cursorIndexOfSeq = _cursor.getColumnIndexOrThrow("seq");
          final int _cursorIndexOfCseq = _cursor.getColumnIndexOrThrow("cseq");
          // Every matching row is mapped; no match yields an empty list rather than an error.
          final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Session _item;
            _item = new Session();
            _item.sessionId = _cursor.getLong(_cursorIndexOfSessionId);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.unread = _cursor.getInt(_cursorIndexOfUnread);
            _item.icon = _cursor.getString(_cursorIndexOfIcon);
            _item.dataType = _cursor.getString(_cursorIndexOfDataType);
            _item.sid = _cursor.getLong(_cursorIndexOfSid);
            _item.time = _cursor.getLong(_cursorIndexOfTime);
            _item.lastOpenSid = _cursor.getLong(_cursorIndexOfLastOpenSid);
            _item.lastTip = _cursor.getString(_cursorIndexOfLastTip);
            _item.seq = _cursor.getLong(_cursorIndexOfSeq);
            _item.cseq = _cursor.getLong(_cursorIndexOfCseq);
            _result.add(_item);
          }
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<Session> getSingle(long sessionId) {
    final String _sql = "select * from session where session_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    return Single.fromCallable(new Callable<Session>() {
      @Override
      public Session call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
          final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
          final int _cursorIndexOfDataType = _cursor.getColumnIndexOrThrow("data_type");
          final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
          final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
          final int _cursorIndexOfLastOpenSid = _cursor.getColumnIndexOrThrow("last_open_sid");
          final int _cursorIndexOfLastTip = _cursor.getColumnIndexOrThrow("last_tip");
          final int _cursorIndexOfSeq = _cursor.getColumnIndexOrThrow("seq");
          final int _cursorIndexOfCseq = _cursor.getColumnIndexOrThrow("cseq");
          final Session _result;
          // Only the first row is read, and any further rows are ignored.
          if (_cursor.moveToFirst()) {
            _result = new Session();
            _result.sessionId = _cursor.getLong(_cursorIndexOfSessionId);
            _result.name = _cursor.getString(_cursorIndexOfName);
            _result.unread = _cursor.getInt(_cursorIndexOfUnread);
            _result.icon = _cursor.getString(_cursorIndexOfIcon);
            _result.dataType = _cursor.getString(_cursorIndexOfDataType);
            _result.sid = _cursor.getLong(_cursorIndexOfSid);
            _result.time = _cursor.getLong(_cursorIndexOfTime);
            _result.lastOpenSid = _cursor.getLong(_cursorIndexOfLastOpenSid);
            _result.lastTip = _cursor.getString(_cursorIndexOfLastTip);
            _result.seq = _cursor.getLong(_cursorIndexOfSeq);
            _result.cseq = _cursor.getLong(_cursorIndexOfCseq);
          } else {
            _result = null;
          }
          // With no row, the Single fails with EmptyResultSetException, because RxJava does not
          // let a Single emit null.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Session getOneDirect(long sessionId) {
    final String _sql = "select * from session where session_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final int _cursorIndexOfDataType = _cursor.getColumnIndexOrThrow("data_type");
      final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfLastOpenSid = _cursor.getColumnIndexOrThrow("last_open_sid");
      final int _cursorIndexOfLastTip = _cursor.getColumnIndexOrThrow("last_tip");
      final int _cursorIndexOfSeq = _cursor.getColumnIndexOrThrow("seq");
      final int _cursorIndexOfCseq = _cursor.getColumnIndexOrThrow("cseq");
      final Session _result;
      if (_cursor.moveToFirst()) {
        _result = new Session();
        _result.sessionId = _cursor.getLong(_cursorIndexOfSessionId);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.unread = _cursor.getInt(_cursorIndexOfUnread);
        _result.icon = _cursor.getString(_cursorIndexOfIcon);
        _result.dataType = _cursor.getString(_cursorIndexOfDataType);
        _result.sid = _cursor.getLong(_cursorIndexOfSid);
        _result.time = _cursor.getLong(_cursorIndexOfTime);
        _result.lastOpenSid = _cursor.getLong(_cursorIndexOfLastOpenSid);
        _result.lastTip = _cursor.getString(_cursorIndexOfLastTip);
        _result.seq = _cursor.getLong(_cursorIndexOfSeq);
        _result.cseq = _cursor.getLong(_cursorIndexOfCseq);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement goes back to the pool as soon as the cursor closes, since nothing outlives
      // this call.
      _statement.release();
    }
  }
}
