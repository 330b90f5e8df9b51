package fellow.gochat.service;

import fellow.gochat.model.UDPMsg;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Acknowledged delivery of UDPMsg over one UDP socket. A request waits for the response with the
 * same cid and is resent every RETRY_TIMEOUT_MS, at most UDPMsg.MAX_RETRY times, before it is
 * reported as SEND_FAILED; its response is reported as SEND_SUCCESS. An incoming request is
 * answered with its confirm and reported as RECEIVE. One instance per process.
 */
public class QosUdpSocket {
    static final long RETRY_TIMEOUT_MS = 3000;

    private static QosUdpSocket instance;

    private final String host;
    private final int port;
    private final PublishSubject<MsgEvent> msgEvent = PublishSubject.create();
    private final ConcurrentHashMap<Long, UDPMsg> pending = new ConcurrentHashMap<>();
    private volatile DatagramSocket socket;
    private volatile boolean stopped;

    private QosUdpSocket(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The same instance until it is stopped or another host or port is asked for.
     */
    public static synchronized QosUdpSocket getInstance(String host, int port) {
        if (instance == null || instance.stopped || !instance.host.equals(host) || instance.port != port) {
            if (instance != null) {
                instance.stop();
            }
            instance = new QosUdpSocket(host, port);
        }
        return instance;
    }

    public Observable<MsgEvent> getMsgEvent() {
        return msgEvent;
    }

    /**
     * Opens the socket and its receive thread, unless already open. A failure is logged only: the
     * requests sent meanwhile time out and are reported as SEND_FAILED.
     */
    public synchronized void connect() {
        if (stopped || socket != null) {
            return;
        }
        try {
            DatagramSocket s = new DatagramSocket();
            s.connect(new InetSocketAddress(host, port));
            socket = s;
            Thread receiver = new Thread(() -> receiveLoop(s), "QosUdpSocket-receive");
            receiver.setDaemon(true);
            receiver.start();
        } catch (IOException e) {
            Timber.e(e, "udp connect to %s:%s failed", host, port);
        }
    }

    /**
     * A request (direction 0) is kept until its response arrives; a response is sent once.
     */
    public void send(UDPMsg msg) {
        if (stopped) {
            return;
        }
        if (!msg.isResponse()) {
            msg.retries = 0;
            pending.put(msg.cid, msg);
            scheduleRetry(msg);
        }
        write(msg);
    }

    public void stop() {
        stopped = true;
        pending.clear();
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    private void scheduleRetry(UDPMsg msg) {
        Schedulers.io().scheduleDirect(() -> {
            if (stopped || pending.get(msg.cid) != msg) {
                return;
            }
            if (msg.retries < UDPMsg.MAX_RETRY) {
                msg.retries++;
                scheduleRetry(msg);
                write(msg);
            } else if (pending.remove(msg.cid, msg)) {
                emit(new MsgEvent(msg, MsgEvent.EventType.SEND_FAILED));
            }
        }, RETRY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void write(UDPMsg msg) {
        DatagramSocket s = socket;
        if (s == null || s.isClosed()) {
            return;
        }
        try {
            byte[] bytes = msg.getBytes();
            msg.sendAt = System.currentTimeMillis();
            s.send(new DatagramPacket(bytes, bytes.length));
        } catch (IOException e) {
            Timber.w(e, "udp send failed: %s", msg.toShortString());
        }
    }

    private void receiveLoop(DatagramSocket s) {
        byte[] buf = new byte[65536];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                // Closed by stop(), or an ICMP error while nothing listens at the server address.
                continue;
            }
            UDPMsg msg = UDPMsg.parse(packet);
            if (msg != null) {
                onPacket(msg);
            }
        }
    }

    private void onPacket(UDPMsg msg) {
        if (msg.isResponse()) {
            UDPMsg req = pending.remove(msg.cid);
            if (req == null) {
                // A late duplicate of a response already handled.
                return;
            }
            // The request goes back with the response's code, server sid and seq; its own sid
            // stays, as the mock sid that the local row is found by.
            req.protocal = msg.protocal;
            req.lostFlag = msg.lostFlag;
            req.confirmedSid = msg.sid;
            req.seq = msg.seq;
            req.confirmed = true;
            emit(new MsgEvent(req, MsgEvent.EventType.SEND_SUCCESS));
        } else {
            write(msg.buildConfirm());
            emit(new MsgEvent(msg, MsgEvent.EventType.RECEIVE));
        }
    }

    /**
     * Events come from the receive thread and the retry timers; they reach the subscriber one at
     * a time. A failing subscriber must not end the receive thread or a timer.
     */
    private void emit(MsgEvent event) {
        synchronized (msgEvent) {
            try {
                msgEvent.onNext(event);
            } catch (RuntimeException e) {
                Timber.e(e, "MsgEvent handler failed");
            }
        }
    }
}
