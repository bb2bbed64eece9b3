/*
 * Opens the panorama screen for device 103 at a given point. It checks that the map below is
 * centred there, that the frame holds a PanoramaView and that the no-panorama notice appears.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.yw.acsh2.R;
import com.yw.maputils.YWMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PanoViewNewTest extends StandInLogin {

    @Test
    public void opensAtTheDeviceWithTheMapBelowAndTellsNoPanorama() throws Exception {
        setLogin(1, "358899050000103", "103103");
        prefs.putString("MapType", "Baidu");
        prefs.putInt("MapTypeInt", 2);
        prefs.putInt("SelectDeviceID", 103);
        // The lat and lng extras give the point, which the map's centre must match to within 1e-9.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoViewNew.class)
                .putExtra("lat", 22.533).putExtra("lng", 113.93);
        PanoViewNew activity = Robolectric.buildActivity(PanoViewNew.class, intent).setup().get();
        View frame = activity.findViewById(R.id.panorama_frame);
        // The frame only becomes visible some time after setup, so it is awaited.
        await(() -> frame.getVisibility() == View.VISIBLE);
        YWMap map = (YWMap) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(22.533, map.getCenterLatitude(), 1e-9);
        assertEquals(113.93, map.getCenterLongitude(), 1e-9);
        assertEquals(PanoramaView.class, frame.findViewById(R.id.panorama).getClass());
        // The notice is awaited as well, since it appears only after the panorama lookup answers.
        await(() -> activity.findViewById(R.id.tv_no_panorama).getVisibility() == View.VISIBLE);
    }
}
