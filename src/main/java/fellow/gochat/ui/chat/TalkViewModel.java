package fellow.gochat.ui.chat;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import fellow.gochat.Api;
import fellow.gochat.GoChat;
import fellow.gochat.model.Message;
import fellow.gochat.model.SyncResponse;
import fellow.gochat.model.UDPMsg;
import fellow.gochat.model.User;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;

/**
 * Loads a conversation's messages, newest first, from the database and the server. An empty
 * batch is never posted.
 */
public class TalkViewModel extends ViewModel {
    private final MutableLiveData<List<Message>> talkMessages = new MutableLiveData<>();

    public MutableLiveData<List<Message>> getTalkMessages() {
        return talkMessages;
    }

    /**
     * Up to 10 stored messages at or below sid.
     */
    public void loadFrom(long sessionId, long sid) {
        post(GoChat.i.getDb().messageDao().getTalks2(sessionId, sid));
    }

    /**
     * The page of stored messages before sid.
     */
    public void loadPrevious(long sessionId, long sid) {
        post(GoChat.i.getDb().messageDao().getPrevious(sessionId, sid));
    }

    /**
     * Fetches the messages after sid from the server, stores them with their senders, moves the
     * session's resume point to the newest one and posts the most recent messages.
     */
    public void syncAndLoad(long sessionId, long sid, String token) {
        HashMap<String, Long> params = new HashMap<>();
        params.put("session_id", sessionId);
        params.put("sid", sid);
        post(GoChat.i.api.sync(token, params)
                .map(http -> {
                    if (http.header.status != 200) {
                        throw new Api.RemoteException(http.header.status, http.header.comment);
                    }
                    SyncResponse res = http.body;
                    if (res.users != null) {
                        for (User u : res.users) {
                            GoChat.i.getDb().userDao().insert(u);
                        }
                    }
                    if (res.msgs != null && res.msgs.size() > 0) {
                        Message last = res.msgs.get(0);
                        for (Message m : res.msgs) {
                            m.sessionId = sessionId;
                            m.state = m.fromId == UDPMsg.myFrom ? Message.STATE_NORMAL : Message.STATE_UNREAD;
                            if (m.sid > last.sid) last = m;
                        }
                        GoChat.i.getDb().messageDao().insertSyncedMessageDupIgnore(res.msgs);
                        GoChat.i.getDb().sessionDao().advanceLastOpenSid(sessionId, last.sid, last.seq);
                    }
                    return sessionId;
                })
                .flatMap(id -> GoChat.i.getDb().messageDao().getMostRecent(id, 10)));
    }

    private void post(Single<List<Message>> source) {
        source.subscribeOn(Schedulers.io())
                .subscribe(list -> {
                    if (list.size() > 0) {
                        talkMessages.postValue(list);
                    }
                }, err -> err.printStackTrace());
    }
}
