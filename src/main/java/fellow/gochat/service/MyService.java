/*
 * Bound service whose onBind starts a background thread when threadRunning is false. onBind
 * returns a binder exposing the instance, so a client can set the listener that receives the
 * thread's counts.
 */
package fellow.gochat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import timber.log.Timber;

public class MyService extends Service {
    boolean threadRunning = false;
    private OnMsgEventListener listener;
    /**
     * The test i++ < 10 checks before incrementing, so after each one-second sleep the listener
     * gets 1, then 2, up to 10. threadRunning is true from the first tick until the loop ends.
     */
    Thread th = new Thread(new Runnable() {
        @Override
        public void run() {
            int i = 0;
            while(i++ < 10) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                threadRunning = true;
                if (listener != null) {
                    listener.onMsgEvent(i);
                }
            }
            threadRunning = false;
        }
    });

    public void setListener(OnMsgEventListener listener) {
        this.listener = listener;
    }

    public MyService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("call in onBind");
        if (!threadRunning) {
            th.start();
        }

        return new MsgEventBinder();
    }

    public class MsgEventBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    public interface OnMsgEventListener {
        public void onMsgEvent(int count);
    }

}
