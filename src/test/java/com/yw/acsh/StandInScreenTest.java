package com.yw.acsh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.AppPreferences;
import stubs.server.TrackingServer;

/** Starts the tracking-server stand-in for a screen test and logs in to it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInScreenTest {
    protected TrackingServer server;

    @Before
    public void startServer() throws Exception {
        server = TrackingServer.start(0, Path.of("stubs/server/sample-data.json"));
        AppPreferences.getInstance().putString2("ServerPath", server.serverPath());
        AppPreferences.getInstance().putString2("MapType", "Baidu");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void login(int mode, String name, String password) {
        AppPreferences.getInstance().putInt2("LoginMode", mode);
        AppPreferences.getInstance().putString2("LoginName", name);
        AppPreferences.getInstance().putString2("LoginPwd", password);
    }

    /** Runs the main looper until the condition holds, as WebServiceClient replies arrive there. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
