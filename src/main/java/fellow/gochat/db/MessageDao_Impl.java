/*
 * Stores and reads chat messages in a Room-managed SQLite table named message, joining user rows
 * for the sender's name and icon in four of the five reads. Inserts go through two insertion
 * adapters that bind the same twelve columns and differ only in how they handle a conflict: one
 * fails, the other skips the row. Status changes reuse shared prepared statements, which are
 * acquired, bound in placeholder order, run inside a transaction and released in a finally block.
 * Reads either run at once on the calling thread or are wrapped in an RxJava Single that runs the
 * bound query on each subscription. Every write commits only when it reaches
 * setTransactionSuccessful, so an exception rolls it back.
 */
package fellow.gochat.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import fellow.gochat.model.Message;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Unchecked warnings are suppressed because the adapter fields use the raw EntityInsertionAdapter
 * type while generic subclasses are assigned and called through them.
 */
@SuppressWarnings("unchecked")
public class MessageDao_Impl implements MessageDao {
  /**
   * Database handle shared by every adapter, statement and query here; its transaction calls
   * bracket each write.
   */
  private final RoomDatabase __db;

  /**
   * INSERT OR FAIL adapter: a conflicting row raises a constraint error instead of being written.
   * Only insertFreshMessage uses it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMessage;

  /**
   * INSERT OR IGNORE adapter: a conflicting row is skipped and its returned id is -1. The single
   * and batch inserts that may see duplicates use it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMessage_1;

  /**
   * Each SharedSQLiteStatement holds one fixed UPDATE that is compiled on first acquire and reused
   * afterwards; a caller must release the statement it acquired so the next caller can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfSendFailed;

  /**
   * Rewrites a row found by its old sid, cid and sender with a new sid, seq and ts.
   */
  private final SharedSQLiteStatement __preparedStmtOfOnSendSuccessUpdateSid;

  private final SharedSQLiteStatement __preparedStmtOfOnSendSuccessUpdateSidBody;

  private final SharedSQLiteStatement __preparedStmtOfOnSendFailed;

  private final SharedSQLiteStatement __preparedStmtOfFinish;

  /**
   * Only builds the adapters and statements; no SQL is compiled or run until a method first uses
   * them.
   */
  public MessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes below: index 1 is session_id and 12 is
        // icon. Adding a column means changing this list and every bind in both adapters.
        return "INSERT OR FAIL INTO `Message`(`session_id`,`from_id`,`to_id`,`cid`,`sid`,`seq`,`ctype`,`body`,`ts`,`state`,`name`,`icon`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        stmt.bindLong(1, value.sessionId);
        stmt.bindLong(2, value.fromId);
        stmt.bindLong(3, value.toId);
        stmt.bindLong(4, value.cid);
        stmt.bindLong(5, value.sid);
        stmt.bindLong(6, value.seq);
        stmt.bindLong(7, value.ctype);
        // Primitive fields bind directly; the three String fields bind NULL when null, so a
        // missing body, name or icon is stored as SQL NULL.
        if (value.body == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.body);
        }
        // The Java field time is written to the ts column.
        stmt.bindLong(9, value.time);
        stmt.bindLong(10, value.state);
        if (value.name == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.name);
        }
        if (value.icon == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.icon);
        }
      }
    };
    this.__insertionAdapterOfMessage_1 = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // Same column list and bindings as the first adapter; only the OR IGNORE clause differs,
        // so keep both in step when the table changes.
        return "INSERT OR IGNORE INTO `Message`(`session_id`,`from_id`,`to_id`,`cid`,`sid`,`seq`,`ctype`,`body`,`ts`,`state`,`name`,`icon`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        stmt.bindLong(1, value.sessionId);
        stmt.bindLong(2, value.fromId);
        stmt.bindLong(3, value.toId);
        stmt.bindLong(4, value.cid);
        stmt.bindLong(5, value.sid);
        stmt.bindLong(6, value.seq);
        stmt.bindLong(7, value.ctype);
        if (value.body == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.body);
        }
        stmt.bindLong(9, value.time);
        stmt.bindLong(10, value.state);
        if (value.name == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.name);
        }
        if (value.icon == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.icon);
        }
      }
    };
    this.__preparedStmtOfSendFailed = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches by cid and sender only, so every row with that pair is set to state 5, whatever
        // its sid.
        final String _query = "UPDATE message SET state=5 WHERE cid=? and from_id=?";
        return _query;
      }
    };
    this.__preparedStmtOfOnSendSuccessUpdateSid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SET placeholders come before WHERE placeholders, so binds run seq, new sid, ts, then old
        // sid, cid, from_id.
        final String _query = "UPDATE message set state=0, seq=?, sid=?, ts=? where sid=? and cid=? and from_id=?";
        return _query;
      }
    };
    this.__preparedStmtOfOnSendSuccessUpdateSidBody = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same as the statement above plus body, which takes the fourth placeholder and pushes the
        // WHERE arguments to indexes five to seven.
        final String _query = "UPDATE message set state=0, seq=?, sid=?, ts=?, body=? where sid=? and cid=? and from_id=?";
        return _query;
      }
    };
    this.__preparedStmtOfOnSendFailed = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets state 4 on a row matched by sid, cid and sender; unlike sendFailed, the sid must
        // match too.
        final String _query = "UPDATE message set state=4 where sid=? and cid=? and from_id=?";
        return _query;
      }
    };
    this.__preparedStmtOfFinish = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets state 0 on rows matching sid and sender, with no cid check.
        final String _query = "UPDATE message SET state=0 WHERE sid=? and from_id=?";
        return _query;
      }
    };
  }

  @Override
  public long insertFreshMessage(Message msg) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls back.
    // When called inside an outer transaction, this one joins it and commits only with it.
    __db.beginTransaction();
    try {
      // Under OR FAIL a conflicting row throws a constraint exception here, so callers get an
      // exception rather than a -1 id; otherwise the new row id is returned.
      long _result = __insertionAdapterOfMessage.insertAndReturnId(msg);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long insertSingleMessage(Message msg) {
    __db.beginTransaction();
    try {
      // Under OR IGNORE a conflicting row is not written and -1 is returned; the primitive is
      // boxed, so the Long is never null.
      long _result = __insertionAdapterOfMessage_1.insertAndReturnId(msg);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertSyncedMessageDupIgnore(List<Message> list) {
    __db.beginTransaction();
    try {
      // One transaction covers the whole list, so an exception rolls back every row. The array has
      // one id per element in list order, with -1 for each skipped duplicate; an empty list gives
      // an empty array.
      long[] _result = __insertionAdapterOfMessage_1.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int sendFailed(long cid, long fromid) {
    // The statement is acquired before the transaction and released only after endTransaction, so
    // it is not handed to another caller while still bound.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSendFailed.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, cid);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, fromid);
      // Returns the number of rows changed; 0 means no row had that cid and sender.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfSendFailed.release(_stmt);
    }
  }

  /**
   * Example: for a row with sid 100, cid 7 and from_id 42, the call (100, 5001, 12, 42, 7, t) sets
   * sid 5001, seq 12, ts t and state 0 and returns 1. Repeating the call returns 0, because sid is
   * now 5001.
   */
  @Override
  public long onSendSuccessUpdateSid(long mockSid, long confirmedSid, long seq, long fromMySelfId,
      long cid, long time) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfOnSendSuccessUpdateSid.acquire();
    __db.beginTransaction();
    try {
      // The argument order in the signature differs from the placeholder order. The binds follow
      // the SQL, so reordering one without the other writes values into the wrong columns.
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, seq);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, confirmedSid);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, time);
      _argIndex = 4;
      _stmt.bindLong(_argIndex, mockSid);
      _argIndex = 5;
      _stmt.bindLong(_argIndex, cid);
      _argIndex = 6;
      _stmt.bindLong(_argIndex, fromMySelfId);
      // executeUpdateDelete returns an int row count, which is widened to long.
      final long _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfOnSendSuccessUpdateSid.release(_stmt);
    }
  }

  /**
   * Same flow as onSendSuccessUpdateSid but also replaces body; a null body binds SQL NULL and
   * clears the stored text.
   */
  @Override
  public long onSendSuccessUpdateSidBody(long mockSid, long confirmedSid, long seq,
      long fromMySelfId, long cid, long time, String body) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfOnSendSuccessUpdateSidBody.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, seq);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, confirmedSid);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, time);
      _argIndex = 4;
      if (body == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, body);
      }
      _argIndex = 5;
      _stmt.bindLong(_argIndex, mockSid);
      _argIndex = 6;
      _stmt.bindLong(_argIndex, cid);
      _argIndex = 7;
      _stmt.bindLong(_argIndex, fromMySelfId);
      final long _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfOnSendSuccessUpdateSidBody.release(_stmt);
    }
  }

  /**
   * Sets state 4 only while sid, cid and sender all still match; once a successful update has
   * replaced the sid, the old sid no longer matches and 0 is returned.
   */
  @Override
  public long onSendFailed(long mocksid, long cid, long fromMySelfId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfOnSendFailed.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, mocksid);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, cid);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, fromMySelfId);
      final long _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfOnSendFailed.release(_stmt);
    }
  }

  /**
   * Returns the changed-row count; with no cid in the WHERE, every message from that sender with
   * that sid is reset.
   */
  @Override
  public int finish(long sid, long fromid) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfFinish.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, sid);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, fromid);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfFinish.release(_stmt);
    }
  }

  /**
   * The arguments are bound now, but the query runs only when the Single is subscribed, on the
   * subscriber's thread, and again on each new subscription. Example: amount 20 on a session with
   * 5 messages yields all 5, newest ts first. A negative amount means no limit in SQLite.
   */
  @Override
  public Single<List<Message>> getMostRecent(long sessionId, final int amount) {
    // The left join keeps messages whose sender has no user row.
    final String _sql = "select message.*, user.name AS name, user.icon AS icon from message left join user on message.from_id = user.uid where session_id=? order by ts desc limit ?";
    // Acquires a pooled query with two argument slots. It is released in finalize rather than
    // after a run, because the Single may run it more than once.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, amount);
    return Single.fromCallable(new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up once, before the loop; getColumnIndexOrThrow throws if
          // the result lacks a column, so renaming a column breaks this read.
          final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
          final int _cursorIndexOfFromId = _cursor.getColumnIndexOrThrow("from_id");
          final int _cursorIndexOfToId = _cursor.getColumnIndexOrThrow("to_id");
          final int _cursorIndexOfCid = _cursor.getColumnIndexOrThrow("cid");
          final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
          final int _cursorIndexOfSeq = _cursor.getColumnIndexOrThrow("seq");
          final int _cursorIndexOfCtype = _cursor.getColumnIndexOrThrow("ctype");
          final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("body");
          final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("ts");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
          final int _cursorIndexOfName_1 = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfIcon_1 = _cursor.getColumnIndexOrThrow("icon");
          // The list is sized from the row count; an empty result yields an empty list, not an
          // error.
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Message _item;
            _item = new Message();
            _item.sessionId = _cursor.getLong(_cursorIndexOfSessionId);
            _item.fromId = _cursor.getLong(_cursorIndexOfFromId);
            _item.toId = _cursor.getLong(_cursorIndexOfToId);
            _item.cid = _cursor.getLong(_cursorIndexOfCid);
            _item.sid = _cursor.getLong(_cursorIndexOfSid);
            _item.seq = _cursor.getLong(_cursorIndexOfSeq);
            _item.ctype = _cursor.getInt(_cursorIndexOfCtype);
            _item.body = _cursor.getString(_cursorIndexOfBody);
            _item.time = _cursor.getLong(_cursorIndexOfTime);
            _item.state = _cursor.getInt(_cursorIndexOfState);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.icon = _cursor.getString(_cursorIndexOfIcon);
            _item.name = _cursor.getString(_cursorIndexOfName_1);
            _item.icon = _cursor.getString(_cursorIndexOfIcon_1);
            _result.add(_item);
          }
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // The cursor is closed in finally, so it is freed even when reading a row throws.
          _cursor.close();
        }
      }

      // Runs when the callable is garbage collected and returns the query to the pool.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Synchronous form of getMostRecent with the limit fixed at 10. It runs on the calling thread
   * and frees both the cursor and the pooled query in finally before returning.
   */
  @Override
  public List<Message> getMostRecentTalksDirect(long sessionId) {
    final String _sql = "select message.*, user.name AS name, user.icon AS icon from message left join user on message.from_id = user.uid where session_id=? order by ts desc limit 10";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    // The returned list holds values copied out of the cursor, so nothing depends on the cursor
    // after it is closed.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      final int _cursorIndexOfFromId = _cursor.getColumnIndexOrThrow("from_id");
      final int _cursorIndexOfToId = _cursor.getColumnIndexOrThrow("to_id");
      final int _cursorIndexOfCid = _cursor.getColumnIndexOrThrow("cid");
      final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
      final int _cursorIndexOfSeq = _cursor.getColumnIndexOrThrow("seq");
      final int _cursorIndexOfCtype = _cursor.getColumnIndexOrThrow("ctype");
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("body");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("ts");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final int _cursorIndexOfName_1 = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfIcon_1 = _cursor.getColumnIndexOrThrow("icon");
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Message _item;
        _item = new Message();
        _item.sessionId = _cursor.getLong(_cursorIndexOfSessionId);
        _item.fromId = _cursor.getLong(_cursorIndexOfFromId);
        _item.toId = _cursor.getLong(_cursorIndexOfToId);
        _item.cid = _cursor.getLong(_cursorIndexOfCid);
        _item.sid = _cursor.getLong(_cursorIndexOfSid);
        _item.seq = _cursor.getLong(_cursorIndexOfSeq);
        _item.ctype = _cursor.getInt(_cursorIndexOfCtype);
        _item.body = _cursor.getString(_cursorIndexOfBody);
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        _item.state = _cursor.getInt(_cursorIndexOfState);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.icon = _cursor.getString(_cursorIndexOfIcon);
        _item.name = _cursor.getString(_cursorIndexOfName_1);
        _item.icon = _cursor.getString(_cursorIndexOfIcon_1);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Pages back from a message: at most 10 rows with sid strictly below the given sid, ordered by
   * ts descending. The anchor row itself is excluded, so passing a page's smallest sid fetches
   * rows before it.
   */
  @Override
  public Single<List<Message>> getPrevious(long sessionId, long sid) {
    // Rows are filtered by sid but ordered by ts, so when the two disagree, the 10 rows kept are
    // the 10 latest by ts among those below the sid.
    final String _sql = "select message.*, user.name, user.icon from message left join user on message.from_id = user.uid where session_id=? and sid<? order by ts desc limit 10";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sid);
    return Single.fromCallable(new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        // Same row mapping as getMostRecent; only the filter and ordering in the SQL differ.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
          final int _cursorIndexOfFromId = _cursor.getColumnIndexOrThrow("from_id");
          final int _cursorIndexOfToId = _cursor.getColumnIndexOrThrow("to_id");
          final int _cursorIndexOfCid = _cursor.getColumnIndexOrThrow("cid");
          final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
          final int _cursorIndexOfSeq = _cursor.getColumnIndexOrThrow("seq");
          final int _cursorIndexOfCtype = _cursor.getColumnIndexOrThrow("ctype");
          final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("body");
          final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("ts");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
          final int _cursorIndexOfName_1 = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfIcon_1 = _cursor.getColumnIndexOrThrow("icon");
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Message _item;
            _item = new Message();
            _item.sessionId = _cursor.getLong(_cursorIndexOfSessionId);
            _item.fromId = _cursor.getLong(_cursorIndexOfFromId);
            _item.toId = _cursor.getLong(_cursorIndexOfToId);
            _item.cid = _cursor.getLong(_cursorIndexOfCid);
            _item.sid = _cursor.getLong(_cursorIndexOfSid);
            _item.seq = _cursor.getLong(_cursorIndexOfSeq);
            _item.ctype = _cursor.getInt(_cursorIndexOfCtype);
            _item.body = _cursor.getString(_cursorIndexOfBody);
            _item.time = _cursor.getLong(_cursorIndexOfTime);
            _item.state = _cursor.getInt(_cursorIndexOfState);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.icon = _cursor.getString(_cursorIndexOfIcon);
            _item.name = _cursor.getString(_cursorIndexOfName_1);
            _item.icon = _cursor.getString(_cursorIndexOfIcon_1);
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

  /**
   * Unlike getPrevious, this uses sid <= so the anchor row is included, and it orders by sid
   * rather than ts. Example: with sids 1 to 30 in the session, sid 25 gives rows 25 down to 16.
   */
  @Override
  public Single<List<Message>> getTalks2(long sessionId, long sid) {
    final String _sql = "select message.*, user.name, user.icon from message left join user on message.from_id = user.uid where session_id=? and sid<=? order by sid desc limit 10";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sid);
    return Single.fromCallable(new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        // Column lookup and row mapping repeat getMostRecent's; the query runs anew on each
        // subscription.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
          final int _cursorIndexOfFromId = _cursor.getColumnIndexOrThrow("from_id");
          final int _cursorIndexOfToId = _cursor.getColumnIndexOrThrow("to_id");
          final int _cursorIndexOfCid = _cursor.getColumnIndexOrThrow("cid");
          final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
          final int _cursorIndexOfSeq = _cursor.getColumnIndexOrThrow("seq");
          final int _cursorIndexOfCtype = _cursor.getColumnIndexOrThrow("ctype");
          final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("body");
          final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("ts");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
          final int _cursorIndexOfName_1 = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfIcon_1 = _cursor.getColumnIndexOrThrow("icon");
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Message _item;
            _item = new Message();
            _item.sessionId = _cursor.getLong(_cursorIndexOfSessionId);
            _item.fromId = _cursor.getLong(_cursorIndexOfFromId);
            _item.toId = _cursor.getLong(_cursorIndexOfToId);
            _item.cid = _cursor.getLong(_cursorIndexOfCid);
            _item.sid = _cursor.getLong(_cursorIndexOfSid);
            _item.seq = _cursor.getLong(_cursorIndexOfSeq);
            _item.ctype = _cursor.getInt(_cursorIndexOfCtype);
            _item.body = _cursor.getString(_cursorIndexOfBody);
            _item.time = _cursor.getLong(_cursorIndexOfTime);
            _item.state = _cursor.getInt(_cursorIndexOfState);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.icon = _cursor.getString(_cursorIndexOfIcon);
            _item.name = _cursor.getString(_cursorIndexOfName_1);
            _item.icon = _cursor.getString(_cursorIndexOfIcon_1);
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

  /**
   * Reads name and icon from the message row's own columns, since there is no join here. Only the
   * first matching row is used, and null is returned when none match.
   */
  @Override
  public Message get(long sid, long fromid) {
    final String _sql = "select * from message WHERE sid=? and from_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, fromid);
    // Runs synchronously on the calling thread, like getMostRecentTalksDirect.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      final int _cursorIndexOfFromId = _cursor.getColumnIndexOrThrow("from_id");
      final int _cursorIndexOfToId = _cursor.getColumnIndexOrThrow("to_id");
      final int _cursorIndexOfCid = _cursor.getColumnIndexOrThrow("cid");
      final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
      final int _cursorIndexOfSeq = _cursor.getColumnIndexOrThrow("seq");
      final int _cursorIndexOfCtype = _cursor.getColumnIndexOrThrow("ctype");
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("body");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("ts");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final Message _result;
      // moveToFirst is false on an empty cursor, which leads to the null result.
      if(_cursor.moveToFirst()) {
        _result = new Message();
        _result.sessionId = _cursor.getLong(_cursorIndexOfSessionId);
        _result.fromId = _cursor.getLong(_cursorIndexOfFromId);
        _result.toId = _cursor.getLong(_cursorIndexOfToId);
        _result.cid = _cursor.getLong(_cursorIndexOfCid);
        _result.sid = _cursor.getLong(_cursorIndexOfSid);
        _result.seq = _cursor.getLong(_cursorIndexOfSeq);
        _result.ctype = _cursor.getInt(_cursorIndexOfCtype);
        _result.body = _cursor.getString(_cursorIndexOfBody);
        _result.time = _cursor.getLong(_cursorIndexOfTime);
        _result.state = _cursor.getInt(_cursorIndexOfState);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.icon = _cursor.getString(_cursorIndexOfIcon);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, on both normal return and
      // exception.
      _cursor.close();
      _statement.release();
    }
  }
}
