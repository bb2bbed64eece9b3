/*
 * Checks start-up and network handling without the test server: the launcher entry, Loading's
 * timed move to the login mode screen, and how a connectivity broadcast reaches the app's
 * receiver. Network states are set on Robolectric's connectivity shadow before a connectivity
 * broadcast is sent. The main looper is then idled so the registered receiver runs before the
 * asserts.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.yw.acsh.broadcastreceiver.NetBroadcastReceiver;
import com.yw.acsh2.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsLoadingThenLoginModeWithAutoLoginOff() {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent proves Loading is the launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Loading.class.getName(), launch.getComponent().getClassName());
        Loading loading = Robolectric.buildActivity(Loading.class, launch).setup().get();
        // At 1400 ms Loading has not moved on; 100 ms more, 1500 ms in all, and it has started the
        // login mode screen, so its delay falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(loading).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(LoginMode.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectivityChangeReachesTheListenersThroughTheRegisteredReceiver() {
        // An array so the lambda can count its calls.
        int[] calls = {0};
        NetBroadcastReceiver.NetworkChangeListener listener = () -> calls[0]++;
        // The listener list is static, so the finally block removes this listener to keep it out
        // of other tests.
        NetBroadcastReceiver.listeners.add(listener);
        try {
            // Sent to the whole application with no receiver registered by the test, so reaching
            // the listener shows the app registers one itself.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, calls[0]);
        } finally {
            NetBroadcastReceiver.listeners.remove(listener);
        }
    }

    @Test
    public void wifiOnlyDeviceWithWifiOffHasNoNetwork() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is present but disconnected and mobile is removed, as on a Wi-Fi-only device.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver stores its result in App.networkType, and this case must yield 3.
        assertEquals(3, App.networkType);
    }

    @Test
    public void losingTheNetworkOnTheLoadingScreenWithAutoLoginOffIsTold() {
        Context app = RuntimeEnvironment.getApplication();
        // Loading is built with no saved auto login, and it must be on screen to tell the loss.
        Robolectric.buildActivity(Loading.class).setup();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected, so no network remains.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                    true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Loading tells the loss of the network with a toast.
        assertEquals(app.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
    }
}
