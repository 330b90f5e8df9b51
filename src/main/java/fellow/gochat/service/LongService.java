/*
 * Keeps a UDP chat link to the server alive as a sticky started service. onStartCommand loads the
 * signed-in token, and startSocket subscribes to the QosUdpSocket event stream before handShake
 * sends the init message. The three handlers consume those events: the init ack sets the static
 * initialized flag and moves the service to the foreground, and received packets and most acks
 * push back a one-shot heartbeat. Repeated send failures close the socket and restart it after a
 * delay, and messages reach the UI through uiSubject or a notification.
 */
package fellow.gochat.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fellow.gochat.GoChat;
import fellow.gochat.R;
import fellow.gochat.model.Message;
import fellow.gochat.model.Session;
import fellow.gochat.model.SignedInUser;
import fellow.gochat.model.UDPMsg;
import fellow.gochat.model.User;
import fellow.gochat.ui.activity.MainActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class LongService extends Service {
    /**
     * A PublishSubject keeps nothing, so a message emitted with no subscriber is lost;
     * handleReceive checks hasObservers and falls back to a notification, while send results are
     * emitted without that check.
     */
    public static PublishSubject<Message> uiSubject = PublishSubject.create();

    static final String TAG = String.format("%s-%s", QosUdpSocket.class.getSimpleName(), "service");
    public final static int MSG_REGISTER_CLIENT = 100;
    public final static int MSG_RECEIVE_MSG = 0;
    /**
     * Ordinal of SEND_FAILED, which is 1 with the enum order RECEIVE, SEND_FAILED, SEND_SUCCESS;
     * reordering that enum changes this value.
     */
    public final static int MSG_SEND_FAILED = MsgEvent.EventType.SEND_FAILED.ordinal();

    static final int DEF_HEARTBEAT_INTERVAL_SEC = 10;
    private static long lastSuccessTime = 0;
    /**
     * Consecutive send failures, counted in handleSendFailed and reset to 0 by startSocket and by
     * every send confirmation. Starting from 0, failures one to six raise it to 6, and the seventh
     * finds it above 5 and resets the link.
     */
    private static int continuousFailedCount = 0;

    Gson gson;
    public static QosUdpSocket udpSocket;
    PowerManager.WakeLock wakeLock;
    /**
     * The single pending heartbeat timer; schedualHeartbeat disposes it before starting another,
     * and a PT_NEED_INIT reply disposes it before redoing the handshake.
     */
    Disposable heartbeatDisposable;
    /**
     * Subscription to the socket's event stream, captured in onSubscribe; onStartCommand treats
     * null or disposed as a sign that the socket must be started again.
     */
    Disposable udpDisposable;
    static long heartbeatSeq = 0;

    private String signedUserToken;
    /**
     * Holds the event subscription and the heartbeat and retry timers, so closeUdpSocket can
     * cancel them all with clear() and still add new ones afterwards.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Static. Set only when the handshake ack arrives (SYS_MSG, PT_INIT_RES_OK) and cleared by
     * closeUdpSocket. LiveReceiver reads it to decide whether to start the service.
     */
    static boolean initialized = false;
    private IConversation main;
    private long sessionId;
    private IConversation conversation;

    public LongService() {
    }

    HashMap<Long, User> userCache = new HashMap<>();
    HashMap<Long, Session> sessionCache = new HashMap<>();

    @Override
    public void onCreate() {
        gson = new GsonBuilder().create();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("Service onBind called: %s", intent.getExtras().getString("role"));
        // Returns a new binder on each bind, which hands same-process clients this instance so
        // they can call activeConversation directly. The log reads the intent's "role" extra.
        return new LongServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.d("Service onUnbind called: %s", intent.getExtras().getString("role"));
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 初始化标志，避免多个Activity启动多个Socket连接
        if (!initialized) {
            // A missing user or an empty token raises NoSignedInUserException, which stops the
            // service instead of opening a socket.
            try {
                getSignedUserToken();
                // 双重检查锁
                if (udpDisposable == null
                        || udpDisposable.isDisposed()
                        || udpSocket == null) {
                    // Rechecked under the class lock so that two callers passing the first test
                    // cannot both call startSocket. While a handshake is pending, the live
                    // subscription and socket make later start commands do nothing.
                    synchronized (LongService.class) {
                        if (udpDisposable == null
                                || udpDisposable.isDisposed()
                                || udpSocket == null) {
                            startSocket();
                        }
                    }
                }
            } catch (NoSignedInUserException e) {
                e.printStackTrace();
                stopSelf();
            }
        }
        // START_STICKY has the system recreate the service after it is killed and call this again
        // with a null intent, which this method does not read.
        return START_STICKY;
    }

    private void startSocket() {
        // Below API 21 a partial wake lock keeps the CPU up for the socket. It is taken once per
        // service, so a reconnect keeps it, and released only in onDestroy.
        if (Build.VERSION.SDK_INT < 21 && wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "udpSocket");
            wakeLock.acquire();
        }
        continuousFailedCount = 0;
        udpSocket = QosUdpSocket.getInstance(GoChat.udpHost(), GoChat.udpPort());
        udpSocket.getMsgEvent().subscribe(new Observer<MsgEvent>() {

            @Override
            public void onSubscribe(Disposable d) {
                LongService.this.udpDisposable = d;
                LongService.this.disposables.add(d);
            }

            @Override
            public void onNext(MsgEvent event) {
                switch (event.type) {
                    case RECEIVE:
                        LongService.this.handleReceive(event);
                        break;
                    case SEND_SUCCESS:
                        handleSendSuccess(event);
                        break;
                    case SEND_FAILED:
                        handleSendFailed(event);
                        break;
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
        // After subscribing, so the handshake's answer cannot arrive unheard.
        handShake();
    }

    private void handShake() {
        Timber.d("\u6211\u662f-\u63e1\u624b\u521d\u59cb\u5316");
        // The init message carries the signed-in token, and the socket connects and sends on an io
        // thread rather than the caller's. The Single's subscription is not kept, so
        // closeUdpSocket cannot cancel a handshake already under way.
        UDPMsg init = UDPMsg.obtainInit(signedUserToken);
        Single.just(init).subscribeOn(Schedulers.io()).subscribe(new Consumer<UDPMsg>() {
            @Override
            public void accept(UDPMsg msg) throws Exception {
                udpSocket.connect();
                udpSocket.send(msg);
            }
        });
    }

    private void getSignedUserToken() throws NoSignedInUserException {
        SignedInUser u = SignedInUser.localLoad(this);
        if (u == null) {
            throw new NoSignedInUserException("There is no signed in user");
        }
        else {
            if (u.token == null || u.token.length() == 0) {
                throw new NoSignedInUserException("There is no signed in user");
            }
            signedUserToken = u.token;
        }
    }

    private void handleReceive(MsgEvent event) {
        UDPMsg udpMsg = event.message;
        // Any inbound packet shows the link works, so the next heartbeat is pushed back a full ten
        // seconds, and again with each packet that follows.
        lastSuccessTime = System.currentTimeMillis();
        schedualHeartbeat(DEF_HEARTBEAT_INTERVAL_SEC);
        if (udpMsg.isSys()) {
            Timber.i("Received SYS COMMAND! => " + udpMsg.toShortString());
            // The server asks for a new handshake: the heartbeat just scheduled is cancelled, and
            // none runs until a later ack or received packet reschedules it.
            if (udpMsg.protocal == UDPMsg.PT_NEED_INIT) {
                heartbeatDisposable.dispose();
                handShake();
            }
        }
        else {
            Timber.d("Received Data MSG =>" + udpMsg.toShortString());
            Message txt = Message.fromReceivedUdpMsg(udpMsg);
            txt.udpEvent = event;

            // Looks up the session and the sender together. all() is true only if every emitted
            // list is non-empty, and it copies the sender's name and icon when a list starts with
            // a User. The message is recorded whatever all() returns, and when a lookup fails.
            Single.merge(Session.fetchSessionAndUpdateCache(txt.sessionId, sessionCache),
                    User.fetchUserAndUpdateCache(txt.fromId, userCache))
                .all(list -> {
                    if (list.size() > 0) {
                        Object obj = list.get(0);
                        if (obj instanceof User) {
                            txt.name = ((User) obj).name;
                            txt.icon = ((User) obj).icon;
                        }
                    }
                    return list.size() > 0;
                })
                .onErrorReturnItem(false)
                .subscribe(
                    bool -> {
                        // Inner content is prepared and the message delivered only when
                        // recordMessageAndUpdateSession returns a positive value; an inner part
                        // that is not ready is prepared before the UI or notification sees it.
                        if (txt.recordMessageAndUpdateSession() > 0) {

                            if (txt.getInner() != null && !txt.getInner().ready()) {
                                txt.getInner().prepare(null);
                            }

                            if (uiSubject.hasObservers()) {
                                LongService.uiSubject.onNext(txt);
                            } else {
                                notification(txt);
                            }
                        }
                    },
                    err -> {

                    });
        }
    }

    /**
     * 这里可能有两种情况，一是消息送达，二是ACK到达(非系统消息)
     * @param event
     */
    synchronized private void handleSendSuccess(MsgEvent event) {
        UDPMsg udpMsg = event.message;
        lastSuccessTime = System.currentTimeMillis();
        // The counter is static, so it is reset under the class lock rather than only under the
        // instance lock this method holds.
        synchronized (LongService.class) {
            continuousFailedCount = 0;
        }
        // A token rejected at init or keep-alive ends the service and resets the app through
        // GoChat.i.reset; returning early also skips the heartbeat reschedule.
        if (udpMsg.protocal == UDPMsg.PT_INIT_TOKEN_ERR ||
                udpMsg.protocal == UDPMsg.PT_KEEP_TOKEN_ERR) {
            Timber.w("\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01token\u5f02\u5e38\uff0c\u7ec8\u6b62\u670d\u52a1\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
            stopSelf();
            GoChat.i.reset();
            return;
        }

        if (udpMsg.isLostSet()) {
            Timber.i("********************************");
            Timber.i("******* FOUND LOST FLAG! *******");
            Timber.i("********************************");
        }

        boolean needReschedualbeat = true;

        // SYS_MSG marks system acks. Any other ack confirms a user message, which is passed to
        // the UI.
        if (udpMsg.sysFlag == UDPMsg.SYS_MSG) {
            if (udpMsg.protocal == UDPMsg.PT_INIT_RES_OK) {
                Timber.d("INITIALIZED OK!!!!!!!!!!!!");
                // Handshake complete: isInitialized now returns true, so LiveReceiver and
                // onStartCommand stop starting the socket. The service goes foreground under
                // notification id 118, with a tap leading back into MainActivity.
                initialized = true;
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                Notification.Builder builder = new Notification.Builder(getApplicationContext());
                builder
                        .setContentIntent(
                                PendingIntent.getActivity(this, 0, notificationIntent, 0))
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(getString(R.string.app_name))
                        .setSmallIcon(R.drawable.ic_launcher_tm)
                        .setContentText("\u72b6\u6001\u6b63\u5e38\uff0c\u60a8\u4e0d\u4f1a\u9057\u6f0f\u6d88\u606f")
                        .setWhen(System.currentTimeMillis());

                // getNotification is the older name for build on Notification.Builder.
                Notification notification = builder.getNotification();
                startForeground(118, notification);
                
            } else if (udpMsg.protocal == UDPMsg.PT_INIT_RES_ERR) {
                needReschedualbeat = false;
                handShake();
            }
        } else {
            // Emitted without the hasObservers check used in handleReceive, so the confirmation is
            // dropped when no screen is listening.
            Message mesg = Message.fromConfirmEvent(event);
            mesg.onSendSuccess();
            LongService.uiSubject.onNext(mesg);
        }

        if (needReschedualbeat) {
            schedualHeartbeat(DEF_HEARTBEAT_INTERVAL_SEC);
        }
    }

    synchronized private void handleSendFailed(MsgEvent event) {
        UDPMsg udpMsg = event.message;
        Timber.w("\u6d88\u606f\u6295\u9012\u5931\u8d25 => " + udpMsg.toShortString());
        // A failed init request retries the handshake after five seconds; other failed system
        // messages only count toward the failure limit below.
        if (udpMsg.sysFlag == UDPMsg.SYS_MSG) {
            if (udpMsg.protocal == UDPMsg.PT_INIT_REQ) {
                disposables.add(Observable.timer(5, TimeUnit.SECONDS)
                        .subscribe(l -> {
                            handShake();
                        }));
            }
        } else {
            // A failed user message is marked failed in the database by sid, cid and sender, then
            // emitted to the UI.
            Message mesg = Message.fromSendFailedUdpMsg(event.message);
            mesg.udpEvent = event;
            GoChat.i.getDb().messageDao()
                    .onSendFailed(event.message.sid, mesg.cid, mesg.fromId);
            LongService.uiSubject.onNext(mesg);
        }

        // On the seventh consecutive failure the socket is closed and restarted, after 2 s when
        // logged in or 5 s before login. closeUdpSocket clears disposables first, so a handshake
        // retry queued above in the same call is dropped, and the restart handshakes instead.
        if (initialized && continuousFailedCount > 5) {
            Timber.w("\u767b\u5f55\u540e\uff0c\u5931\u8d25\u6d88\u606f\u8fc7\u591a[%s]\uff0c\u590d\u4f4d\u5230\u670d\u52a1\u5668\u94fe\u63a5\uff01\uff01\uff01\uff01", continuousFailedCount);
            closeUdpSocket();
            // In disposables, so a service stopped meanwhile does not reconnect.
            disposables.add(Observable.timer(2, TimeUnit.SECONDS)
                    .subscribe(l -> startSocket()));
        }
        else if (!initialized && continuousFailedCount > 5) {
            Timber.w("\u672a\u5b8c\u6210\u767b\u5f55\uff0c\u5931\u8d25\u6d88\u606f\u8fc7\u591a[%s]\uff0c\u590d\u4f4d\u5230\u670d\u52a1\u5668\u94fe\u63a5\uff01\uff01\uff01\uff01", continuousFailedCount);
            closeUdpSocket();
            disposables.add(Observable.timer(5, TimeUnit.SECONDS)
                    .subscribe(l -> startSocket()));
        }
        else {
            // Below the limit the failure is counted, and once logged in a heartbeat is sent after
            // 1 s to probe the link sooner than the usual 10 s.
            continuousFailedCount += 1;
            if (initialized) {
                schedualHeartbeat(1);
            }
        }
    }

    private void schedualHeartbeat(int delay) {
        if (heartbeatDisposable != null && !heartbeatDisposable.isDisposed()) {
            heartbeatDisposable.dispose();
        }

        // The timer fires once, on RxJava's default computation scheduler, and sends one
        // heartbeat. The next heartbeat is scheduled only by a later receive, ack or failure.
        Observable.timer(delay, TimeUnit.SECONDS)
            .subscribe(new Observer<Long>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LongService.this.heartbeatDisposable = d;
                    LongService.this.disposables.add(d);
                }

                @Override
                public void onNext(Long aLong) {
                    UDPMsg heartbeat = UDPMsg.obtainHeartbeat(heartbeatSeq++);
                    udpSocket.send(heartbeat);
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
    }

    private void closeUdpSocket() {
        // Resetting initialized lets onStartCommand and LiveReceiver start a new connection.
        // Disposing udpDisposable makes onStartCommand's check pass even though udpSocket stays
        // non-null, and clear() cancels heartbeats and pending retries.
        initialized = false;   // 握手未完成
        if (udpSocket != null) {
            udpSocket.stop();   // 断开当前
        }
        if (udpDisposable != null) {
            udpDisposable.dispose();
        }
        disposables.clear();
    }

    @Override
    public void onDestroy() {
        // The wake lock is released only here, matching its single acquire in startSocket.
        signedUserToken = null;
        closeUdpSocket();
        if (wakeLock != null) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Session id 0 fills the main slot; any other id replaces the single active conversation and
     * its id.
     */
    public void activeConversation(long sessionId, IConversation conversation) {
        if (sessionId == 0) {
            main = conversation;
        } else {
            this.sessionId = sessionId;
            this.conversation = conversation;
        }
    }

    /**
     * The passed conversation is not compared, and only the ids decide. Since sessionId starts at
     * 0, deActiveConversation(0, …) also clears conversation when no other session was ever
     * activated.
     */
    public void deActiveConversation(long sessionId, IConversation conversation) {
        if (sessionId == 0) {
            main = null;
        }
        if (this.sessionId == sessionId) {
            this.conversation = null;
        }
    }

    public void sendSaid() {

    }

    public void registerNetworkStatusMonitor() {
        // Runs only on API 22 and above, because the test is strictly greater than 21; the
        // callback only defers to the base onAvailable.
        if (Build.VERSION.SDK_INT > 21) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.requestNetwork(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                }


            });
        }
    }

    public void notification(Message mesg) {
        Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.ic_launcher);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_launcher_tm);  // required
        mBuilder.setLargeIcon(bitmap);
        mBuilder.setContentTitle(mesg.name);
        mBuilder.setContentText(mesg.toTip());
        mBuilder.setAutoCancel(true);
        mBuilder.setNumber(1);
        mBuilder.setTicker(String.format("\u6536\u5230%s\u53d1\u7684\u6d88\u606f", mesg.name));
        mBuilder.setPriority(Notification.PRIORITY_MAX);
        mBuilder.setWhen(System.currentTimeMillis() - 1000);
        mBuilder.setOngoing(false);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mBuilder.setContentIntent(pIntent);
        NotificationManager mNotificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The session id, cast to int, is the notification id, so a newer message in the same
        // session replaces the previous one. The cast keeps the low 32 bits: for example,
        // 4294967297 becomes 1.
        mNotificationManager.notify((int)mesg.sessionId, mBuilder.build());

    }

    public class LongServiceBinder extends Binder {
        public LongService getLongService() {
            return LongService.this;
        }
    }

    public interface IConversation {
        void said(Message mesg);
    }

    public static class NoSignedInUserException extends Exception {
        public NoSignedInUserException(String message) {
            super(message);
        }
    }
}
