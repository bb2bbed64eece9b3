package com.yw.acsh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.baidu.mapapi.map.Marker;
import com.yw.acsh2.R;
import com.yw.maputils.YWMap;


import app.common.AppPreferences;
import app.common.WebServiceClient;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.TrackingServer;

/**
 * Runs the screens' tests against the tracking-server stand-in, logged in the way a start with
 * auto login does it (Loading fills the device and user caches), or with only the login saved
 * that the screens' own requests send.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInLogin {
    /**
     * Device 101's serial number, used as the login name in IMEI mode.
     */
    static final String IMEI = "358899050000101";
    protected TrackingServer server;
    protected AppPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; serverPath() then gives the address to store.
        server = TrackingServer.start(0, Path.of("stubs/server/sample-data.json"));
        prefs = AppPreferences.getInstance();
        // Points the app's requests at this server.
        prefs.putString("ServerPath", server.serverPath());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Saves the login of mode 1 (IMEI), 2 (user) or 3 (plate) that the requests send. */
    protected void setLogin(int mode, String name, String password) {
        prefs.putInt("LoginMode", mode);
        prefs.putString("LoginName", name);
        prefs.putString("LoginPwd", password);
    }

    /** Starts Loading with auto login for the mode and lets it finish. */
    protected Loading logIn(int mode, String name, String password) {
        setLogin(mode, name, password);
        prefs.putBoolean("LoginAuto", true);
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        settle();
        return loading;
    }

    /** Waits for the web requests under way and hands their answers to the main looper. */
    protected static void settle() {
        // Up to 50 rounds. Each round joins, for up to 10 s, every thread that has
        // WebServiceClient on its stack, then idles the main looper, because the answers are
        // handled there and may start further requests. Returns after the first round that finds
        // none.
        for (int round = 0; round < 50; round++) {
            boolean busy = false;
            try {
                Thread.sleep(20);
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    for (StackTraceElement e : t.getStackTrace()) {
                        if (e.getClassName().startsWith(WebServiceClient.class.getName())) {
                            busy = true;
                            // break only leaves this thread's frames; the other threads are still
                            // checked.
                            t.join(10000);
                            break;
                        }
                    }
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy) return;
        }
    }

    /** Runs the main looper until the condition holds, as other threads' answers arrive there. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 × 20 ms, about 60 s, then the assertion fails the test instead of hanging.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Drags the list down from its top and lets go, as a pull-to-refresh does. */
    protected static void pull(ListView list) {
        // Every event uses the same down and event time.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Moves to y = 60, 110 … 410, eight steps, 400 px down from the touch at y = 10.
        for (int y = 60; y <= 410; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the header grows at the next frame
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 410, 0));
    }

    /** The stand-in's record of a device (by DeviceId) or a user (by UserID). */
    protected JSONObject record(String list, String key, int id) {
        // Same lock as the tests' own edits. The object returned is the one in the server's data,
        // so changes to it reach the server.
        synchronized (server) {
            for (int i = 0; i < server.data().optJSONArray(list).length(); i++) {
                JSONObject o = server.data().optJSONArray(list).optJSONObject(i);
                if (o.optInt(key) == id) return o;
            }
        }
        return null;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of a view in a list's row, by the row's position in the list (headers counted). */
    protected static String text(ListView list, int row, int id) {
        // getView with no recycled view builds a fresh row; the row index counts headers, because
        // getAdapter() returns the wrapping adapter.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** The text of a view in each row of the list's own adapter (headers and footers left out). */
    protected static List<String> names(ListView list, int id) {
        ListAdapter adapter = list.getAdapter();
        // Unwraps the header adapter, so the row indices start at the list's own first item.
        if (adapter instanceof HeaderViewListAdapter)
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        return names;
    }

    /** The device markers on the screen's map. */
    @SuppressWarnings("unchecked")
    protected static List<Marker> deviceMarkers(FragmentActivity activity) {
        try {
            YWMap map = (YWMap) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // Reads the private field "markers" by reflection, so renaming that field breaks every
            // caller.
            Field markers = YWMap.class.getDeclaredField("markers");
            markers.setAccessible(true);
            return (List<Marker>) markers.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
