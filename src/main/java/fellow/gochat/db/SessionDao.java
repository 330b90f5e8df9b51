/*
 * Room data-access interface for session rows keyed by session_id. Each row tracks the latest sid,
 * seq, time and last_tip, along with a read marker made of last_open_sid and cseq. The update
 * methods move these markers in different combinations as messages are received, sent, read,
 * queried or synced. The mock-sid updates are guarded on the old value, so they only act while
 * that mock is still stored.
 */
package fellow.gochat.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import fellow.gochat.model.Session;

import io.reactivex.Single;

import java.util.List;

@Dao
public interface SessionDao {

    /**
     * REPLACE removes a conflicting row and inserts the given object whole, so stored columns take
     * the object's values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long upsert(Session session);

    /**
     * Keeps an existing row unchanged and returns -1 in that case.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    Long insert(Session session);

    /**
     * Setting both markers to the same sid marks the session as read up to its latest message.
     */
    @Query("update session set last_open_sid=:lastSid, sid=:lastSid where session_id=:sessionId")
    int synced(long sessionId, long lastSid);

    /**
     * Returns an empty list when the session is missing, whereas getSingle signals an error and
     * getOneDirect returns null.
     */
    @Query("select * from session where session_id=:sessionId")
    Single<List<Session>> get(long sessionId);

    @Query("select * from session where session_id=:sessionId")
    Session getOneDirect(long sessionId);

    @Query("select * from session where session_id=:sessionId")
    Single<Session> getSingle(long sessionId);

    /**
     * The inner join leaves out sessions that have no matching user row, and results are ordered
     * by latest sid, newest first.
     */
    @Query("select session_id, user.name, user.icon, user.data_type," +
            " sid, time, last_open_sid, last_tip, unread, seq, cseq " +
            "from session inner join user on session.session_id=user.uid order by sid desc")
    Single<List<Session>> getSessions();

    @Query("update session set last_open_sid=:sid, cseq=:seq where session_id=:sessionId")
    int advanceLastOpenSid(long sessionId, long sid, long seq);

    @Query("update session set sid=:sid, seq=:seq, time=:time, last_tip=:tip where session_id=:sessionId")
    int updateOnReceiveMessage(long sessionId, long seq, long sid, long time, String tip);

    /**
     * A sent message moves both the latest sid and the read marker.
     */
    @Query("update session set sid=:sid, last_open_sid=:sid where session_id=:sessionId")
    int updateOnSendNotification(long sessionId, long sid);

    /**
     * Unlike the send case, only sid moves here, so last_open_sid falls behind and the gap shows
     * as unread.
     */
    @Query("update session set sid=:sid where session_id=:sessionId")
    int updateOnReceiveNotification(long sessionId, long sid);

    @Query("update session set seq=:seq, sid=:sid, time=:time, last_tip=:tip where session_id=:sessionId")
    int updateOnQuery(long sessionId, long seq, long sid, long time, String tip);

    // replace a locally mocked sid with the confirmed one
    @Query("update session set last_open_sid=:realsid, cseq=:seq where session_id=:sessionId and last_open_sid=:mocksid")
    int updateMockSid1(long sessionId, long mocksid, long realsid, long seq);

    /**
     * The sid=mocksid guard returns 0 rows if a newer sid has already replaced the mock.
     */
    @Query("update session set sid=:realsid, seq=:seq where session_id=:sessionId and sid=:mocksid")
    int updateMockSid2(long sessionId, long mocksid, long realsid, long seq);

}
