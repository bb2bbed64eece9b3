package common;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.yw.acsh.broadcastreceiver.NetBroadcastReceiver;

/**
 * 应用启动时的一次性初始化
 * Current Android delivers connectivity changes only to receivers registered at run time, so the
 * network receiver is registered here, once per process, with the application context.
 */
public class AppBootstrap {
    private static AppBootstrap instance;

    /**
     * Synchronized so that threads racing on the first call all get the same instance.
     */
    public static synchronized AppBootstrap getInstance() {
        if (instance == null) {
            instance = new AppBootstrap();
        }
        return instance;
    }

    /**
     * Each call registers another receiver and none is ever unregistered, so call this once per
     * process.
     */
    public void init(Context context) {
        context.registerReceiver(new NetBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
