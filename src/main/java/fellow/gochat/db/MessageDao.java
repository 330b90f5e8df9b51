/*
 * Room data-access interface for the message table. It offers batch and single inserts with
 * different conflict handling, plus updates that turn a locally assigned mock sid into the
 * server-confirmed one after a send. It also has reads that left-join user to add sender name and
 * icon, some as RxJava Single and some as blocking calls. The send-result updates match rows by
 * mock sid, cid and sender, so the row must first be inserted under that mock sid.
 */
package fellow.gochat.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import fellow.gochat.model.Message;

import io.reactivex.Single;

import java.util.List;

@Dao
public interface MessageDao {

    /**
     * With IGNORE, rows whose key already exists are skipped, and Room puts -1 at that position in
     * the returned id array.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long[] insertSyncedMessageDupIgnore(List<Message> messages);

    /**
     * Returns -1 instead of a row id when the key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    Long insertSingleMessage(Message message);

    /**
     * FAIL makes a key conflict throw a constraint exception instead of returning -1, so a
     * duplicate fresh message cannot pass silently.
     */
    @Insert(onConflict = OnConflictStrategy.FAIL)
    long insertFreshMessage(Message message);

    /**
     * Matching on mock sid plus cid and sender rewrites only this sender's pending row, and sets
     * the confirmed sid, seq and server time.
     */
    @Query("UPDATE message set state=0, seq=:seq, sid=:confirmedSid, ts=:time where sid=:mockSid and cid=:cid and from_id=:fromMySelfId")
    long onSendSuccessUpdateSid(long mockSid, long confirmedSid, long seq, long fromMySelfId, long cid, long time);

    /**
     * Same confirmation as onSendSuccessUpdateSid, but it also overwrites body with the given
     * text.
     */
    @Query("UPDATE message set state=0, seq=:seq, sid=:confirmedSid, ts=:time, body=:body where sid=:mockSid and cid=:cid and from_id=:fromMySelfId")
    long onSendSuccessUpdateSidBody(long mockSid, long confirmedSid, long seq, long fromMySelfId, long cid, long time, String body);

    /**
     * Matches the same three keys as the success updates, so a failed send leaves other rows
     * untouched.
     */
    @Query("UPDATE message set state=4 where sid=:mocksid and cid=:cid and from_id=:fromMySelfId")
    long onSendFailed(long mocksid, long cid, long fromMySelfId);

    //for given cid
    @Query("UPDATE message SET state=5 WHERE cid=:cid and from_id=:fromid")
    int sendFailed(long cid, long fromid);

    //for given sid
    @Query("UPDATE message SET state=0 WHERE sid=:sid and from_id=:fromid")
    int finish(long sid, long fromid);

    /**
     * A row is found by sid together with from_id, and Room returns null when no row matches.
     */
    @Query("select * from message WHERE sid=:sid and from_id=:fromid")
    Message get(long sid, long fromid);

    //为了多两个字段 获得单聊的 name/icon
    @Query("select message.*, user.name AS name, user.icon AS icon from message left join user on message.from_id = user.uid where session_id=:sessionId order by ts desc limit :amount")
    Single<List<Message>> getMostRecent(long sessionId, int amount);

    //为了多两个字段 获得单聊的 name/icon
    @Query("select message.*, user.name AS name, user.icon AS icon from message left join user on message.from_id = user.uid where session_id=:sessionId order by ts desc limit 10")
    List<Message> getMostRecentTalksDirect(long sessionId);

    // pull previous: up to 10 messages older than sid
    @Query("select message.*, user.name, user.icon from message left join user on message.from_id = user.uid where session_id=:sessionId and sid<:sid order by ts desc limit 10")
    Single<List<Message>> getPrevious(long sessionId, long sid);

    // up to 10 messages with sid <= the given one, highest sid first
    @Query("select message.*, user.name, user.icon from message left join user on message.from_id = user.uid where session_id=:sessionId and sid<=:sid order by sid desc limit 10")
    Single<List<Message>> getTalks2(long sessionId, long sid);

}
