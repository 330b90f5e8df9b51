/*
 * Models one chat message as a Room row keyed by session, sender and cid, and converts it between
 * the UDPMsg wire form, JSON and database rows. Static factories build messages from received,
 * confirmed or failed UDPMsg packets and from locally composed text, audio or image content.
 * getInner decodes the typed body into a content object on demand. Incoming messages go through
 * recordMessageAndUpdateSession, which refreshes the session preview with toTip. onSendSuccess
 * needs the mocksid that fromConfirmEvent fills, and swaps the provisional sid for the confirmed
 * one in both the message and session tables.
 */
package fellow.gochat.model;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fellow.gochat.GoChat;
import fellow.gochat.service.MsgEvent;

import io.reactivex.Observer;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import timber.log.Timber;

/**
 * A chat message as stored in the local database and encoded with GSON.
 *
 * The type specific content of a Message lives in ctype and body, where body is a JSON document.
 * Use {@link #getInner()} to decode it into the matching Content class.
 */

@SuppressWarnings("unused")
@Entity(primaryKeys = {"session_id", "from_id", "cid"})
public class Message implements Serializable{

    // STATE_NORMAL shares the value 0 with STATE_FINISH, so the state column cannot tell the two
    // apart.
    public static final int STATE_UNREAD = -1;
    public static final int STATE_NORMAL = 0;
    // createText, createAudio and createImg set this state on newly composed messages.
    public static final int STATE_UNCONFIRM = 1;

    /**
     * doneSending
     */
    public static final int STATE_FINISH = 0;
    /**
     * 发送失败
     */
    public static final int STATE_FAILED = 4;


    // Reads and writes only fields marked @Expose, so sessionId, state, name, icon and mocksid
    // never appear in toJSONString or getJSON output. It also encodes and decodes the body content
    // objects.
    public static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    public static final String DT_USER = "user";
    public static final String DT_GROUP = "group";

    // getInner hands the decoded content the message cid through setCid.
    public interface Inner {
        /**
         * 是否已经准备好
         */
        boolean ready();

        void prepare(Observer<Integer> obs);

        List<MultipartBody.Part> getMultiparts();

        String getLocalPath();

        /**
         * 把DB的主键返给对象
         */
        void setCid(long localKey);
    }

    @ColumnInfo(name = "session_id")
    @SerializedName("session_id")
    public long sessionId;

    @ColumnInfo(name = "seq")
    @Expose
    @SerializedName("seq")
    public long seq;

    @ColumnInfo(name = "sid")
    @Expose
    public long sid;

    @ColumnInfo(name = "from_id")
    @Expose
    @SerializedName("from_id")
    public long fromId;

    @ColumnInfo(name = "to_id")
    @Expose
    @SerializedName("to_id")
    public long toId;

    @ColumnInfo(name = "ctype")
    @Expose
    @SerializedName("c_t")
    public int ctype;

    // Part of the primary key. createText fills it from the current epoch milliseconds and copies
    // the same value into time.
    @ColumnInfo(name = "cid")
    @Expose
    public long cid;

    /** Body combined by inner type(ctype) and original payload. **/
    @ColumnInfo(name = "body")
    @Expose
    @SerializedName("body")
    public String body;

    /** Send/receive progress or other states. **/
    @ColumnInfo(name = "state")
    public int state;

    @ColumnInfo(name = "ts")
    @Expose
    @SerializedName("time")
    public long time;


    // Among the shown factories, only fromConfirmEvent sets this, to the event the message was
    // built from.
    @Ignore
    @Expose
    public MsgEvent udpEvent;

    /**
     * Content decoded from body, created lazily by getInner().
     */
    @Ignore
    @Expose
    private Inner inner;

    /**
     * Only used to notify data source some special business logic event.
     */
    @Ignore
    public int indicatorType = 0;

    // The provisional sid the message was sent with. fromConfirmEvent fills it and onSendSuccess
    // rejects zero. It is not stored.
    @Ignore
    public long mocksid;

    // Holds DT_USER or DT_GROUP, set by fromReceivedUdpMsg or Session.fillTip. toTip reads it to
    // decide whether to add the sender prefix. It is not stored.
    @SerializedName("data_type")
    @Ignore
    @Expose
    public String dataType;

    // Message.gson skips this field because it has no @Expose. Without @Ignore, Room still keeps
    // it as a column.
    @SerializedName("name")
    public String name;

    @SerializedName("icon_url")
    public String icon;

    // For voice, image and both red ctypes, decodes body once, caches the result in inner and
    // stamps it with cid; the two red ctypes share Hong. Later calls return the cached object even
    // if body has since changed. Any other ctype decodes nothing, so the result is null unless a
    // create factory set inner.
    public Inner getInner() {
        if (ctype == UDPMsg.CT_VOICE_03) {
            if (inner == null) {
                inner = gson.fromJson(body, AudioContent.class);
                inner.setCid(cid);
            }
        } else if (ctype == UDPMsg.CT_IMAGE_02) {
            if (inner == null) {
                inner = gson.fromJson(body, ImageContent.class);
                inner.setCid(cid);
            }
        } else if (ctype == UDPMsg.CT_DIST_RED_10) {
            if (inner == null) {
                inner = gson.fromJson(body, Hong.class);
                inner.setCid(cid);
            }
        }
        else if (ctype == UDPMsg.CT_UNSEAL_RED_11)
        {
            if (inner == null) {
                inner = gson.fromJson(body, Hong.class);
                inner.setCid(cid);
            }
        }
        return inner;
    }

    // sid becomes the server's confirmedSid, while the provisional sid moves to mocksid for
    // onSendSuccess to pass to the DAO updates. sessionId is taken from the receiver, and time is
    // taken from confirmedSid.
    public static Message fromConfirmEvent(MsgEvent event) {
        UDPMsg udpMsg = event.message;

        Message message = new Message();
        message.udpEvent = event;

        message.sessionId = udpMsg.to;
        message.fromId = udpMsg.from;
        message.toId = udpMsg.to;
        message.cid = udpMsg.cid;
        message.sid = udpMsg.confirmedSid;
        message.mocksid = udpMsg.sid;
        message.seq = udpMsg.seq;
        message.ctype = udpMsg.ctype;
        message.body = udpMsg.payload;
        message.time = udpMsg.confirmedSid;
        message.state = Message.STATE_FINISH;
        return message;
    }

    // Rebuilds a failed outgoing message. time falls back to cid and the state is marked failed.
    public static Message fromSendFailedUdpMsg(UDPMsg udpMsg) {
        Message message = new Message();

        message.sessionId = udpMsg.to;
        message.fromId = udpMsg.from;
        message.toId = udpMsg.to;
        message.cid = udpMsg.cid;
        message.sid = udpMsg.sid;
        message.ctype = udpMsg.ctype;
        message.body = udpMsg.payload;
        message.time = udpMsg.cid;
        message.state = Message.STATE_FAILED;
        return message;
    }

    // Makes a display-only entry: indicatorType -2 flags it and body carries the text, while keys
    // and ctype stay zero.
    public static Message timeIndicator(String body) {
        Message mesg = new Message();
        mesg.indicatorType = -2;
        mesg.body = body;
        return mesg;
    }

    public static Message fromReceivedUdpMsg(UDPMsg udpMsg) {
        // Packets whose sender equals UDPMsg.myFrom are outgoing and are rejected with a
        // RuntimeException.
        if (udpMsg.from == UDPMsg.myFrom) {
            throw new RuntimeException("UDPMsg is not a incoming message!");
        }

        // In a direct chat the session is the peer, which is the sender; a group packet uses the
        // receiver, the group. Example: a group packet from 7 to 900 gets sessionId 900, while a
        // direct packet from 7 to 1 gets 7.
        long sessionId = udpMsg.from;
        Message message = new Message();

        if (udpMsg.isGroup()) {
            sessionId = udpMsg.to;
            message.dataType = DT_GROUP;
        } else {
            message.dataType = DT_USER;
        }


        message.sessionId = sessionId;
        message.fromId = udpMsg.from;
        message.toId = udpMsg.to;
        message.cid = udpMsg.cid;
        message.sid = udpMsg.sid;
        message.ctype = udpMsg.ctype;
        message.body = udpMsg.payload;
        // For received messages, the display time comes from the server sid.
        message.time = udpMsg.sid;
        message.seq = udpMsg.seq;
        message.state = Message.STATE_UNREAD;
        return message;
    }

    public String toJSONString() {
        return gson.toJson(this);
    }

    public String toShortString() {
        return String.format("sid:%s - cid:%s - from:%s - to:%s - time:%s - state:%s - %s",
                sid, cid, fromId, toId, time, state, body);
    }

    // Builds the session preview. Text is cut to its first 15 characters, so a 20-character text
    // keeps characters 0 to 14. Voice and red-packet distribution get fixed labels, and every
    // other ctype falls through to the last label. Group messages get the sender name and a
    // full-width colon in front.
    public String toTip() {
        String res;
        if (ctype == UDPMsg.CT_TEXT_01) {
            if (body.length() > 15) {
                res = body.substring(0, 15);
            } else {
                res = body;
            }
        } else if (ctype == UDPMsg.CT_VOICE_03) {
            res = "[语音]";
        } else if (ctype == UDPMsg.CT_DIST_RED_10) {
            res = "[红包]";
        } else {
            res = "[图片]";
        }

        if (DT_GROUP.equals(dataType)) {
            res = String.format("%s：%s", name, res);
        }
        return res;
    }

    public static Message createText(long sessionId, long fromId, long toId, long sid, String content) {
        // The current epoch milliseconds serve both as cid and as the display time.
        long cid = System.currentTimeMillis();

        Message message = new Message();
        message.sessionId = sessionId;
        message.fromId = fromId;
        message.toId = toId;
        message.cid = cid;
        message.sid = sid;
        message.ctype = UDPMsg.CT_TEXT_01;
        message.body = content;
        message.time = cid;
        message.state = STATE_UNCONFIRM;
        return message;
    }

    // inner is set directly and body is its JSON, so getInner returns this same AudioContent
    // without decoding. time mirrors the caller's cid.
    public static Message createAudio(long sessionId, long fromId, long toId, long cid, long sid, HashMap<String, Object> attrs) {
        Message message = new Message();
        message.sessionId = sessionId;
        message.fromId = fromId;
        message.toId = toId;
        message.cid = cid;
        message.sid = sid;
        message.ctype = UDPMsg.CT_VOICE_03;
        AudioContent ac = new AudioContent(cid, attrs);
        message.inner = ac;
        message.body = gson.toJson(ac);
        message.time = cid;
        message.state = STATE_UNCONFIRM;
        return message;
    }

    // Works like createAudio, but with ImageContent and the image ctype.
    public static Message createImg(long sessionId, long fromId, long toId, long cid, long sid, HashMap<String, Object> attrs) {
        Message message = new Message();
        message.sessionId = sessionId;
        message.fromId = fromId;
        message.toId = toId;
        message.cid = cid;
        message.sid = sid;
        message.ctype = UDPMsg.CT_IMAGE_02;
        ImageContent ac = new ImageContent(cid, attrs);
        message.inner = ac;
        message.body = gson.toJson(ac);
        message.time = cid;
        message.state = STATE_UNCONFIRM;
        return message;
    }

    // Returns the DAO insert result. A positive result also refreshes the session's seq, sid, time
    // and preview, except for notifications. A result of zero or less is logged as a duplicate and
    // leaves the session unchanged.
    public long recordMessageAndUpdateSession() {
        long res = GoChat.i.getDb().messageDao().insertSingleMessage(this);
        if (res > 0) {
            if(!isNotification()) {
                GoChat.i.getDb().sessionDao().updateOnReceiveMessage(sessionId, seq, sid, time, toTip());
            }
        } else {
            Timber.w("THIS IS A DUPLICATED MSG");
        }
        return res;
    }

    // Only unseal red-packet messages count as notifications. They are stored but never change the
    // session summary.
    private boolean isNotification() {
        return ctype == UDPMsg.CT_UNSEAL_RED_11;
    }

    /**
     * Saves an outgoing message locally and updates its session.
     */
    public void saveSendMessage() {
        GoChat.i.getDb().messageDao().insertSingleMessage(this);
        // Notifications are inserted without touching the session table.
        if (!isNotification()) {
            // Create session
            Session se = new Session();

        // seq fills both seq and cseq, and sid fills sid, lastOpenSid and time. unread is reset to
        // zero and dataType is emptied before the upsert.
        se.sessionId = sessionId;
        se.dataType = "";
        se.name = name;
        se.icon = icon;
        se.cseq = seq;
        se.seq = seq;
        se.lastOpenSid = sid;
        se.sid = sid;
        se.time = sid;
        se.unread = 0;
            se.lastTip = toTip();

        GoChat.i.getDb().sessionDao().upsert(se);
    }
    }

    /**
     * Replaces the mock sid with the confirmed one in the message and session tables.
     */
    public void onSendSuccess() {
        // Requires the mocksid that fromConfirmEvent fills; zero throws.
        if (mocksid == 0) {
            throw new RuntimeException("没有提供mocksid，异常！");
        }

        // Text rows keep their stored body. Other ctypes also overwrite body with this message's
        // body.
        if (ctype == UDPMsg.CT_TEXT_01) {
            GoChat.i.getDb().messageDao().onSendSuccessUpdateSid(mocksid, sid, seq, fromId, cid, time);
        } else {
            GoChat.i.getDb().messageDao().onSendSuccessUpdateSidBody(mocksid, sid, seq, fromId, cid, time, body);
        }


        // Both session updates receive the same session, mock sid, sid and seq, in this order.
        GoChat.i.getDb().sessionDao().updateMockSid1(sessionId, mocksid, sid, seq);
        GoChat.i.getDb().sessionDao().updateMockSid2(sessionId, mocksid, sid, seq);
    }

    public String toDebugString() {
        return String.format("see:%s - seq:%s - sid:%s - cid:%s - from:%s - to:%s - ctype:%s - state:%s",
                sessionId, seq, sid, cid, fromId, toId, ctype, state);
    }

    // Wraps toJSONString in a form-typed request body, so only @Expose fields are sent.
    public RequestBody getJSON() {
        return RequestBody.create(MultipartBody.FORM, this.toJSONString());
    }

    /**
     * 文件上传，PART模式
     */
    @NonNull
    public static MultipartBody.Part prepareFilePart(String partName, String path, String mime) {

        // The part's file name is the last path segment, e.g. a path ending in a.amr sends a.amr.
        File file = new File(path);



        // create RequestBody instance from file
        RequestBody requestFile =
                RequestBody.create(
                        MediaType.parse(mime),
                        file
                );




        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    // Formats ts as an eight-digit year, month and day folder name in the default time zone, then
    // asks GoChat for the asset path of that day and type.
    public static File getAssetsFolder(long ts, int type) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");


        return GoChat.i.getAssetPath(type, df.format(cal.getTime()));
    }

    public static String getAssetsFolderPath(long ts, int type) {
        return getAssetsFolder(ts, type).getAbsolutePath();
    }

}
