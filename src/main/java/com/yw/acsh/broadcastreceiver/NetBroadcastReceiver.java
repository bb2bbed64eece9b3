/*
 * Receives connectivity-change broadcasts, stores the current network type in App.networkType,
 * then calls onNetworkChanged on each listener in the shared static list, in list order.
 */
package com.yw.acsh.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yw.acsh.App;

import java.util.ArrayList;

import app.common.NetworkUtils;

public class NetBroadcastReceiver extends BroadcastReceiver {
    private static String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Process-wide list that callers add to and remove from directly; each connectivity broadcast
     * notifies every entry.
     */
    public static ArrayList<NetworkChangeListener> listeners = new ArrayList<>();

    public interface NetworkChangeListener {
        void onNetworkChanged();
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the connectivity action is handled; any other action is ignored.
        if (intent.getAction().equals(connectivityAction)) {
            int type = NetworkUtils.getNetworkType(context);


            // Stored before the listeners run, so a listener reading App.networkType sees the new
            // value.
            App.networkType = type;

            //网络发生变化执行到这里

            if(listeners.size() > 0) {
                for (NetworkChangeListener listener : listeners) {
                    listener.onNetworkChanged();
                }
            }

        }

    }
}
