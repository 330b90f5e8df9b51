/*
 * Keeps one row per conversation, holding only a summary of its last message, and looks sessions
 * up in memory, the local database or on the server. fetchSessionAndUpdateCache chains those three
 * sources and stops at the first that yields a session. The remote step accepts exactly one
 * session, computes its preview with fillTip, copies the server cseq, and can write the result to
 * the cache and the database. Fields marked @Ignore, such as last and cseqAtServer, come only from
 * server JSON and are never stored.
 */
package fellow.gochat.model;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

import fellow.gochat.Api;
import fellow.gochat.GoChat;
import fellow.gochat.db.SessionDao;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * 1个session只保存最后一条消息的摘要，更多的消息还是通过Message点对点查询
 * a session to talk with someone.
 */
@Entity()
public class Session implements Serializable{

    // 即session_id
    @SerializedName("session_id")
    @ColumnInfo(name = "session_id")
    @PrimaryKey(autoGenerate = false)
    public long sessionId;


    @SerializedName("seq")
    @ColumnInfo(name = "seq")
    public long seq;

    @ColumnInfo(name = "cseq")
    public long cseq;

    /**
     * Filled from the server's c_seq; remoteQuerySession copies it into cseq before saving.
     */
    @SerializedName("c_seq")
    @Ignore
    public long cseqAtServer;


    @SerializedName("data_type")
    @ColumnInfo(name = "data_type")
    @Deprecated
    public String dataType;

    @SerializedName("name")
    public String name;

    @SerializedName("sid")
    @ColumnInfo(name = "sid")
    public long sid;

    @SerializedName("icon_url")
    @ColumnInfo(name = "icon")
    public String icon;

    /**
     * The server's cnt becomes the stored unread count.
     */
    @SerializedName("cnt")
    @ColumnInfo(name = "unread")
    public int unread;

    @Deprecated
    @ColumnInfo(name = "last_open_sid")
    public long lastOpenSid;

    @SerializedName("time")
    @ColumnInfo(name = "time")
    public long time;

    /**
     * The latest message from server JSON; fillTip needs it to be non-null.
     */
    @SerializedName("latest")
    @Ignore
    public Message last;

    /**
     * 提前算好的最后一条消息的摘要
     */
    @ColumnInfo(name = "last_tip")
    public String lastTip;

    @Ignore
    @SerializedName("relation")
    public int relation;

    /**
     * Copies the session's dataType onto the last message first, so toTip adds the sender-name
     * prefix for group sessions.
     */
    public void fillTip() {
        last.dataType = dataType;
        lastTip = last.toTip();
    }

    /**
     * concat subscribes to the cache, database and remote Singles one after another. filter drops
     * empty lists and first takes the first survivor, which stops the chain before later sources
     * run, so the server is queried only when the cache and the database both give nothing. A
     * remote error reaches the subscriber, and cached must be non-null.
     */
    public static Single<List<Session>> fetchSessionAndUpdateCache(long sessionId, HashMap<Long, Session> cached) {

        return
                Single
                        .concat(Single.create(em -> {
                                    // Runs at subscription time, so it sees the cache as it is
                                    // then.
                                    List<Session> cal = new ArrayList<>();
                                    if(cached.containsKey(sessionId)) {
                                        cal.add(cached.get(sessionId));
                                    }
                                    em.onSuccess(cal);
                                }),
                                GoChat.i.getDb().sessionDao().get(sessionId),
                                Session.remoteQuerySession(sessionId, true, cached))
                        .filter(list -> list.size() > 0).first(new ArrayList<>());
    }

    public static Single<List<Session>> remoteQuerySession(long sessionId, boolean saveAfterFetch, HashMap<Long, Session> cached) {
        HashMap<String, Long> params = new HashMap<>();
        params.put("session_id", sessionId);
        return GoChat.i.api
                .querySingleSession(GoChat.i.getCurrentUser().token, params)
                .map(http -> {
                    // Any status other than 200 becomes a RemoteException carrying the server's
                    // status and comment.
                    if(http.header.status != 200) {
                        throw new Api.RemoteException(http.header.status, http.header.comment);
                    }

                    // The body must hold exactly one session; an empty or longer list is also an
                    // error.
                    if (http.body.size() != 1) {
                        throw new Api.RemoteException(http.header.status, "未找到相应的数据");
                    }

                    Session se = http.body.get(0);
                    se.fillTip();
                    se.cseq = se.cseqAtServer;
                    // cached may be null here, unlike in fetchSessionAndUpdateCache.
                    if(cached != null) {
                        cached.put(sessionId, se);
                    }
                    if(saveAfterFetch) {
                        GoChat.i.getDb().sessionDao().insert(se);
                    }
                    return http.body;
                });
    }

    @Deprecated
    public static Single<List<Session>> queryUnread(String token) {
        Single<Api.Response<List<Session>>> http = GoChat.i.api.query(token);
        // Both the request and the mapping run on the io scheduler.
        return http.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(res -> {
                    if(res.header.status != 200) {
                        throw new Api.RemoteException(res.header.status, res.header.comment);
                    }

                    for (Session se:res.body) {
                        se.fillTip();
                        Timber.d("se.lastTip => %s", se.lastTip);
                    }

                    return res.body;
                });
    }

    @Deprecated
    public static Session prepareToChat(Identity u, SessionDao dao) {
        // Returns the stored session for the identity's uid if one exists. Otherwise it inserts a
        // new row keyed by that uid, with the identity's type, name and icon and the current time.
        Session se = dao.getOneDirect(u.getUid());
        if(se == null) {
            se = new Session();
            se.sessionId = u.getUid();
            se.dataType = u.getType();
            se.name = u.getName();
            se.icon = u.getIcon();
            se.time = System.currentTimeMillis();
            dao.insert(se);
        }
        return se;
    }
}
