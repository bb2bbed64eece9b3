package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;
import com.yw.acsh2.R;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dao.ConnectionClient;
import model.Device;
import widget.ConfirmDialog;

public class MainDeviceTest extends StandInLogin {
    /**
     * The default locale is JVM-wide and outlives a test, so it is kept here and put back after.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void chineseLocale() {
        // the share buttons and the server's address lookup are for a Chinese locale
        Locale.setDefault(Locale.CHINA);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void deviceLoginShowsTheDeviceWithItsStateIconAndAddress() throws Exception {
        MainDevice activity = open(101, IMEI, "101101");
        Marker marker = deviceMarker(activity);
        // the last report of 101 in the sample data: moving west into the depot
        assertEquals(22.5431, marker.getPosition().latitude, 1e-9);
        assertEquals(114.0579, marker.getPosition().longitude, 1e-9);
        // sameAs compares pixels, so the expected icon is decoded from the drawable itself.
        assertTrue(marker.getIcon().sameAs(icon(R.drawable.m_sport_w)));
        await(() -> text(activity, R.id.tv_content).endsWith("Depot, Futian"));
        // no status description in the data: the time follows the state line
        assertTrue(text(activity, R.id.tv_content).split("\n")[2].startsWith(activity.getString(R.string.time)));
    }

    @Test
    public void iconFollowsStateAndHeading() throws Exception {
        // 104 is offline, its last move went northeast
        MainDevice activity = open(104, "358899050000104", "104104");
        assertTrue(deviceMarker(activity).getIcon().sameAs(icon(R.drawable.m_offline_ne)));
    }

    @Test
    public void countdownReloadsThePosition() throws Exception {
        MainDevice activity = open(101, IMEI, "101101");
        // Pending work runs out first, so the two timer readings differ only by the 5 seconds
        // idled.
        settle();
        TextView timer = activity.findViewById(R.id.tv_timer);
        int secondsLeft = Integer.parseInt(timer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(secondsLeft - 5, Integer.parseInt(timer.getText().toString()));
        synchronized (server) {
            record("devices", "DeviceId", 101).put("CarNowStatus", "Offline");
        }
        // More time passes so a reload fetches the Offline status; the icon keeps its west
        // heading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> deviceMarker(activity).getIcon().sameAs(icon(R.drawable.m_offline_w)));
    }

    @Test
    public void distanceToThePhoneInMetresThenKilometres() throws Exception {
        MainDevice activity = open(101, IMEI, "101101");
        TextView distance = activity.findViewById(R.id.tv_distance);
        phoneAt(activity, 22.5431, 114.0529);
        activity.findViewById(R.id.btn_location_md).performClick();
        // 0.005° of longitude at 22.54° N is about 111,320 m × cos 22.54° × 0.005 ≈ 514 m.
        assertEquals("Distance: 514m", distance.getText().toString());
        phoneAt(activity, 22.5431, 113.9579);
        // 0.1° west is about 10.3 km, shown in whole kilometres.
        assertEquals("Distance: 10km", distance.getText().toString());
    }

    @Test
    public void shareForAChosenTermThenClearIt() throws Exception {
        server.serveFixedAddresses();
        MainDevice activity = open(101, IMEI, "101101");
        activity.findViewById(R.id.btn_share_a).performClick();
        ((RadioButton) activity.shareDialog.findViewById(R.id.rbtn_d3)).setChecked(true);
        activity.shareDialog.findViewById(R.id.btn_b).performClick();
        // The chooser starts only after the server has answered the share request.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        synchronized (server) {
            // The chosen term reaches the server as text.
            assertEquals("72", server.share(101, 0).getString("Term"));
        }
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        assertEquals("Position of Delivery van " + activity.shareUrl, share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.btn_share_a).performClick();
        activity.shareDialog.findViewById(R.id.tv_clear).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        // Clearing asks for confirmation; only the confirm button deletes, and the toast then
        // reads Deleted.
        await(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server) {
            assertNull(server.share(101, 0));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures the buttons' texts, as a device does
    public void titleBarButtonsKeepTheirTapsWithTheUnreadBadgeShown() throws Exception {
        // the unread count is kept per login mode
        setLogin(1, IMEI, "101101");
        // Seven unread messages make the badge show in the title bar.
        prefs.putLoginInt("UnReadMsg", 101, 7);
        MainDevice activity = open(101, IMEI, "101101");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_unread_msg).getVisibility());
        // The touch goes through the decor view, so a view drawn over the button, such as the
        // badge, would take it; performClick would bypass that.
        tapCentre(activity, R.id.btn_left);
        assertEquals(Setting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tapCentre(activity, R.id.btn_right);
        assertEquals(MsgCenter.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void tapCentre(MainDevice activity, int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates, where dispatchTouchEvent on the decor view expects
        // them.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows the down by 50 ms, well short of a long press.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The click is posted on the up, so the main looper runs it before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainDevice open(int deviceId, String imei, String password) throws Exception {
        // the person allowed the location permissions
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        setLogin(1, imei, password);
        // The map is chosen both by name and by number.
        prefs.putString("MapType", "Baidu");
        prefs.putInt("MapTypeInt", 2);
        prefs.putInt("SelectDeviceID", deviceId);
        JSONObject data = record("devices", "DeviceId", deviceId);
        Device device = new Device();
        device.setDeviceId(deviceId);
        device.setDeviceName(data.getString("DeviceName"));
        device.setShowDW(data.optInt("ShowDW"));
        // The device is cached locally as a login would leave it; the screen starts from this row.
        new ConnectionClient().insert(device);
        MainDevice activity = Robolectric.buildActivity(MainDevice.class).setup().get();
        await(() -> activity.findViewById(R.id.tv_content) != null);
        return activity;
    }

    private static void phoneAt(MainDevice activity, double lat, double lng) {
        // the map asks for a fix every 5 seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix reaches listeners through the shadow manager; idling delivers it.
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Marker deviceMarker(MainDevice activity) {
        List<Marker> list = deviceMarkers(activity);
        // A device login shows exactly one marker.
        assertEquals(1, list.size());
        return list.get(0);
    }

    private static android.graphics.Bitmap icon(int id) {
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id);
    }
}
