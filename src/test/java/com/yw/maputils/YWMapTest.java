/*
 * Hosts the map fragment in a bare FragmentActivity and drives it with taps and a simulated phone
 * location. Listeners are set before the fragment is added so they receive its callbacks. The
 * create callback places a device marker and moves the camera to it. Marker taps are logged with
 * whether their info window was showing, and location fixes are logged as "me lat,lng". One events
 * list keeps taps and location reports in arrival order, and the asserts compare it as a string.
 */
package com.yw.maputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.yw.acsh2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YWMapTest {

    @Test
    public void markerClickShowsInfoWindowAndPhoneLocationIsReported() {
        // Fine location is granted up front so the fragment may ask for the phone's location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A plain Application is configured, so the map runs without the app's own start-up.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final YWMap map = new YWMap();
        final List<String> events = new ArrayList<String>();
        final TextView info = new TextView(activity);
        map.setOnMapCreateListener(new YWMap.OnMapCreateListener() {
            @Override
            public void onCreate() {
                // Runs once the map is ready: adds the device marker with id "7" and moves the
                // camera to its point.
                map.addDeviceMarker(22.5, 114.0, R.drawable.m_sport_n, "7", false);
                map.moveCamera(22.5, 114.0, true);
            }
        });
        map.setOnMarkerClickListener(new YWMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(String id, boolean infoWindowShown) {
                events.add("click " + id + " " + infoWindowShown);
                // Returns the negation of whether the window was shown; with it the first tap
                // shows the window and the second hides it, as the asserts check.
                return !infoWindowShown;
            }
        });
        map.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(String id) {
                // The same TextView is returned each time, so its parent tells whether the window
                // is on the map.
                return info;
            }
        });
        map.setOnLocationListener(new YWMap.OnLocationListener() {
            @Override
            public void onLocation(double lat, double lng) {
                events.add("me " + lat + "," + lng);
            }
        });
        // Attached only after all listeners are set, so the create callback is in place when the
        // map is ready.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, map).commit();
        shadowOf(Looper.getMainLooper()).idle();

        MapView view = (MapView) map.getView();
        // Gives the map view a size so its projection can turn points into screen positions.
        view.layout(0, 0, 480, 800);
        assertEquals(22.5, map.getCenterLatitude(), 1e-9);
        // The camera move in the create callback left the centre on the marker at zoom 16.
        assertEquals(16f, map.getZoomLevel(), 0.001f);
        // tap just above the marker's point, on its icon (anchored at its bottom)
        Point p = view.getMap().getProjection().toScreenLocation(new LatLng(22.5, 114.0));
        // Taps 5 pixels above the marker's point, which lands on its icon.
        tap(view, p.x, p.y - 5);
        assertEquals(view, info.getParent());
        tap(view, p.x, p.y - 5);
        // The first tap came with the window hidden, the second with it shown.
        assertEquals("[click 7 false, click 7 true]", events.toString());
        assertEquals(null, info.getParent());
        // the phone's own marker keeps its tap: it shows its title and the screen is not told
        map.addMyLocationMarker(22.501, 114.0, R.drawable.m_sport_n, "My location", false);
        // The screen point of the phone's own marker, tapped the same way as the device marker.
        Point me = view.getMap().getProjection().toScreenLocation(new LatLng(22.501, 114.0));
        tap(view, me.x, me.y - 5);
        assertEquals("My location", ShadowToast.getTextOfLatestToast());
        assertEquals("[click 7 false, click 7 true]", events.toString());

        // Time and elapsed realtime are set as a real fix has them, giving a complete Location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.6);
        fix.setLongitude(114.1);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Robolectric's location manager shadow hands the fix to the listeners registered with it.
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The whole event list is the message, so a failure shows what did arrive.
        assertTrue(events.toString(), events.contains("me 22.6,114.1"));
    }

    /**
     * A down and an up at the same point and time make a tap with no movement, sent straight to
     * the map view's touch handling.
     */
    private static void tap(MapView view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
