package com.yw.acsh;

import static com.yw.acsh.MainDeviceTest.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.yw.acsh2.R;
import com.yw.maputils.YWMap;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.AppPreferences;
import stubs.server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class PanoViewNewTest {

    @Test
    public void opensAtTheDeviceWithTheMapBelowAndTellsNoPanorama() throws Exception {
        TrackingServer server = TrackingServer.start(0, Path.of("stubs/server/sample-data.json"));
        try {
            AppPreferences prefs = AppPreferences.getInstance();
            prefs.putString2("ServerPath", server.serverPath());
            prefs.putString2("LoginName", "358899050000103");
            prefs.putString2("LoginPwd", "103103");
            prefs.putInt2("LoginMode", 1);
            prefs.putString2("MapType", "Baidu");
            prefs.putInt2("MapTypeInt", 2);
            prefs.putInt2("SelectDeviceID", 103);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoViewNew.class)
                    .putExtra("lat", 22.533).putExtra("lng", 113.93);
            PanoViewNew activity = Robolectric.buildActivity(PanoViewNew.class, intent).setup().get();
            View frame = activity.findViewById(R.id.panorama_frame);
            waitUntil(() -> frame.getVisibility() == View.VISIBLE);
            YWMap map = (YWMap) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(22.533, map.getCenterLatitude(), 1e-9);
            assertEquals(113.93, map.getCenterLongitude(), 1e-9);
            assertEquals(PanoramaView.class, frame.findViewById(R.id.panorama).getClass());
            waitUntil(() -> activity.findViewById(R.id.tv_no_panorama).getVisibility() == View.VISIBLE);
        } finally {
            server.stop();
        }
    }
}
