/*
 * Listens for connectivity-change broadcasts and starts LongService when NetworkUtil reports a
 * connection and LongService has not finished its handshake, at most once every five seconds.
 * lastStartAt is static, so the throttle holds across receiver instances in the same process.
 */
package fellow.gochat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fellow.gochat.helper.NetworkUtil;
import fellow.gochat.service.LongService;

public class LiveReceiver extends BroadcastReceiver {

    static long lastStartAt = 0;
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        if (intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
            int status = NetworkUtil.getConnectivityStatus(context);

            // A status above zero counts as connected; zero or below does nothing.
            if (status > 0) {
                // 尝试启动服务
                if (!LongService.isInitialized()
                        && System.currentTimeMillis() - lastStartAt >= 5000) {
                    lastStartAt = System.currentTimeMillis();
                    Intent socketServiceIntent = new Intent();
                    socketServiceIntent.setClass(context, LongService.class);
                    context.startService(socketServiceIntent);
                }
            }
        }
    }
}
