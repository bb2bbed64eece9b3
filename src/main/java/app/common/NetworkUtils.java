/*
 * Classifies the current connection as 1 for Wi-Fi, 2 for mobile data or 3 for none. Wi-Fi is
 * checked first, so a device with both connections reports 1.
 */
package app.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取wifi连接状态
        NetworkInfo.State wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        // CONNECTING counts as connected, so a link still coming up already reports as Wi-Fi.
        if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
            return 1;    //wifi
        }
        //获取移动数据连接状态
        // A device without a cellular radio has no mobile network info.
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A null state matches neither CONNECTED nor CONNECTING, so such a device falls through to
        // 3.
        NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
        if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
            return 2;    //mobile
        }
        return 3;//无网络
    }
}
