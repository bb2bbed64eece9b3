package com.yw.acsh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.common.AppPreferences;
import app.common.WebServiceClient;

import java.nio.file.Path;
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
    static final String IMEI = "358899050000101";
    protected TrackingServer server;
    protected AppPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = TrackingServer.start(0, Path.of("stubs/server/sample-data.json"));
        prefs = AppPreferences.getInstance();
        prefs.putString2("ServerPath", server.serverPath());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Saves the login of mode 1 (IMEI), 2 (user) or 3 (plate) that the requests send. */
    protected void setLogin(int mode, String name, String password) {
        prefs.putInt2("LoginMode", mode);
        prefs.putString2("LoginName", name);
        prefs.putString2("LoginPwd", password);
    }

    /** Starts Loading with auto login for the mode and lets it finish. */
    protected Loading logIn(int mode, String name, String password) {
        setLogin(mode, name, password);
        prefs.putBoolean2("LoginAuto", true);
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        settle();
        return loading;
    }

    /** Waits for the web requests under way and hands their answers to the main looper. */
    protected static void settle() {
        for (int round = 0; round < 50; round++) {
            boolean busy = false;
            try {
                Thread.sleep(20);
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    for (StackTraceElement e : t.getStackTrace()) {
                        if (e.getClassName().startsWith(WebServiceClient.class.getName())) {
                            busy = true;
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
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The stand-in's record of a device (by DeviceId) or a user (by UserID). */
    protected JSONObject record(String list, String key, int id) {
        synchronized (server) {
            for (int i = 0; i < server.data().optJSONArray(list).length(); i++) {
                JSONObject o = server.data().optJSONArray(list).optJSONObject(i);
                if (o.optInt(key) == id) return o;
            }
        }
        return null;
    }
}
