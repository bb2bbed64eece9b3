/*
 * Exercises the user-mode main screen and the device search after a user login that goes through
 * Loading. logIn clears the stored selections and opens MainUser from the intent Loading starts.
 * tap and tick then drive the drawer list, rows reads it back as displayed and markers reads the
 * map. Selections are checked in two places: the SelectDevices preference, kept per user id, and
 * App.getUserList, whose indices must match the list's rows. settle follows each step that sends a
 * request, so the answers are on screen before the assertions run.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.map.Marker;
import com.yw.acsh2.R;
import com.yw.maputils.YWMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import model.ListItem;
import widget.MessageDialog;

public class MainUserTest extends StandInLogin {

    @Test
    public void userLoginShowsTheTreeAndTickedDevicesOnTheMap() throws Exception {
        MainUser activity = logIn("demo", "demo2025");
        // names cut to the drawer's width; the user's own row takes the title's shorter cut
        assertEquals(List.of("Demo Fle\u2026", "City Deliv\u2026", "Delivery van\u2026", "Service car"), rows(activity));
        // Rows 2 and 3 are devices 101 and 102. Ticking both in that order stores 101,102 for user
        // 1.
        tick(activity, 2);
        tick(activity, 3);
        assertEquals("101,102", prefs.getIdString("SelectDevices", 1));
        Map<String, Marker> markers = markers(activity);
        // The TreeMap sorts titles as strings, so the keys come out 101 then 102 whatever order
        // the markers were added in.
        assertEquals(List.of("101", "102"), new ArrayList<String>(markers.keySet()));
        // the last reports of the sample data: 101 moving into the depot, 102 parked
        assertEquals(22.5431, markers.get("101").getPosition().latitude, 1e-9);
        assertEquals(114.0579, markers.get("101").getPosition().longitude, 1e-9);
        assertEquals(22.548, markers.get("102").getPosition().latitude, 1e-9);
        assertEquals(114.119, markers.get("102").getPosition().longitude, 1e-9);
    }

    @Test
    public void expandingASubUserLoadsItsDevicesOnce() throws Exception {
        MainUser activity = logIn("demo", "demo2025");
        // Row 1 is the sub-user. The first tap fetches its devices and inserts them just below it,
        // which pushes the parent's devices down to rows 4 and 5.
        tap(activity, 1);
        assertEquals(List.of("Demo Fle\u2026", "City Deliv\u2026", "Scooter", "Trailer", "Delivery van\u2026", "Service car"),
                rows(activity));
        // A second tap folds the sub-user back, leaving four rows.
        tap(activity, 1);
        assertEquals(4, rows(activity).size());
        // a second request would now be refused; the devices come from the cache
        prefs.putString("LoginPwd", "wrong");
        // The stored password is now wrong, yet the third tap still shows the same six rows, so
        // they came from the first fetch.
        tap(activity, 1);
        assertEquals(List.of("Demo Fle\u2026", "City Deliv\u2026", "Scooter", "Trailer", "Delivery van\u2026", "Service car"),
                rows(activity));
    }

    @Test
    public void clearingTheSelectionRemovesEveryMarker() throws Exception {
        MainUser activity = logIn("demo", "demo2025");
        tick(activity, 2);
        tick(activity, 3);
        // tv_clear_select empties the selection in the three places checked below: the map
        // markers, the SelectDevices string and each item's selected flag.
        activity.findViewById(R.id.tv_clear_select).performClick();
        assertTrue(markers(activity).isEmpty());
        // What is left for user 1 is an empty string, not a missing value.
        assertEquals("", prefs.getIdString("SelectDevices", 1));
        for (ListItem item : App.getUserList()) assertFalse(item.selected);
    }

    @Test
    public void devicesTickedInQuickSuccessionAreLocatedWithoutACrash() throws Exception {
        MainUser activity = logIn("demo", "demo2025");
        // Map work runs on other threads, so their exceptions are gathered by a default handler
        // rather than failing the JUnit thread. The copy-on-write list accepts adds from any
        // thread.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ListView list = activity.findViewById(R.id.lv);
            // Both items are clicked back to back with no settle, so 102 is selected before 101's
            // request returns.
            list.performItemClick(null, 2, 2);
            list.performItemClick(null, 3, 3);
            // no position has come yet
            activity.findViewById(R.id.btn_location_device).performClick();
            // 101's position comes while 102 is selected, so 101 is not on the map when its address is found
            settle();
            // Waits until no thread has a YWMap frame on its stack, meaning every pending map
            // lookup has ended, before the crashes are judged.
            await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .noneMatch(e -> e.getClassName().startsWith(YWMap.class.getName())));
            // Comparing with an empty list prints any caught exceptions if this fails.
            assertEquals(List.of(), crashes);
        } finally {
            // The earlier handler is put back even when an assertion fails, so later tests run
            // with it.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void devicesTheServerRemovedLeaveTheOtherSelectedIdsWhole() throws Exception {
        MainUser activity = logIn("demo", "demo2025");
        // 10 and 11 are no longer the user's; 102 and 101 begin with 10
        prefs.putIdString("SelectDevices", 1, "102,10,101,11");
        // Expanding the sub-user sends the request after which the stale ids are dropped. 10 and
        // 11 go out whole and 102,101 is left.
        tap(activity, 1);
        assertEquals("102,101", prefs.getIdString("SelectDevices", 1));
    }

    @Test
    public void searchFindsOnlyTheUsersOwnDevices() throws Exception {
        // driver is user 2, the sub-user, whose own devices are 103 and 104.
        logIn("driver", "driver2025");
        SearchDevice search = Robolectric.buildActivity(SearchDevice.class).setup().get();
        // "e" is in all four names; Delivery van and Service car belong to the parent user
        ((EditText) search.findViewById(R.id.et_search)).setText("e");
        search.findViewById(R.id.btn_search).performClick();
        settle();
        ListView list = search.findViewById(R.id.lv);
        // tv_num holds the device numbers. Only the two ending in 103 and 104 are listed, in that
        // order.
        assertEquals(List.of("358899050000103", "358899050000104"), names(list, R.id.tv_num));
    }

    @Test
    public void uncheckingASearchedDeviceLeavesTheOtherSelectedIdsWhole() throws Exception {
        logIn("demo", "demo2025");
        synchronized (server) {
            // Device 104 is renumbered 1010 and given a status, so the search lists an id that
            // begins with 101.
            record("devices", "DeviceId", 104).put("DeviceId", 1010).put("CarNowStatus", "Stop");
        }
        ListView list = search("e").findViewById(R.id.lv);
        // rows: 101, 102, 103, 1010
        for (int row : new int[] {1, 0, 3, 0}) ((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.cb_select)).performClick();
        // The clicks tick 102, 101 and 1010, then untick 101. The result 102,1010 shows that 1010
        // stays whole when 101 is removed.
        assertEquals("102,1010", prefs.getIdString("SelectDevices", 1));
    }

    @Test
    public void theDetailDialogOpensTheDeviceItShowsWhenANewSearchCameMeanwhile() throws Exception {
        logIn("driver", "driver2025");
        // As driver, searching e lists 103 then 104, so row 1 is device 104.
        SearchDevice search = search("e");
        ((EditText) search.findViewById(R.id.et_search)).setText("Scooter");
        // No settle here: the Scooter search is still pending when the row is tapped.
        search.findViewById(R.id.btn_search).performClick();
        ListView list = search.findViewById(R.id.lv);
        // Tapping the name opens a MessageDialog showing row 1, device 104.
        list.getAdapter().getView(1, null, list).findViewById(R.id.tv_name).performClick();
        MessageDialog detail = (MessageDialog) ShadowDialog.getLatestDialog();
        // The Scooter results now arrive and replace the rows while the dialog stays open.
        settle();
        detail.leftButton.performClick();
        // The left button still opens 104, the device the dialog was showing, not whatever row 1
        // has become.
        assertEquals(104, shadowOf(search).getNextStartedActivity().getIntExtra("DeviceID", 0));
    }

    /**
     * Opens SearchDevice, runs a search for key and settles, so the results are listed before it
     * returns.
     */
    private static SearchDevice search(String key) {
        SearchDevice search = Robolectric.buildActivity(SearchDevice.class).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText(key);
        search.findViewById(R.id.btn_search).performClick();
        settle();
        return search;
    }

    /** Auto login through Loading in user mode, then the screen it hands on to. */
    private MainUser logIn(String name, String password) {
        // the preferences outlive a test: no selection is left from one before
        prefs.putIdString("SelectDevices", 1, "");
        // User 2 is cleared too, because driver also logs in through this helper.
        prefs.putIdString("SelectDevices", 2, "");
        // The inherited overload takes the login mode first. Mode 2 is the one that leads on to
        // MainUser.
        Loading loading = logIn(2, name, password);
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainUser.class.getName(), next.getComponent().getClassName());
        MainUser activity = Robolectric.buildActivity(MainUser.class, next).setup().get();
        // setup() alone does not load the tree and map; settle lets the requests MainUser starts
        // finish.
        settle();
        return activity;
    }

    private static List<String> rows(MainUser activity) {
        // Reads tv_name from each row, so the names come back as displayed, cut included.
        return names(activity.findViewById(R.id.lv), R.id.tv_name);
    }

    private static void tap(MainUser activity, int row) {
        ListView list = activity.findViewById(R.id.lv);
        // performItemClick passes row as both position and id to the list's item listener. settle
        // then lets any request it started finish.
        list.performItemClick(null, row, row);
        settle();
    }

    private static void tick(MainUser activity, int row) {
        tap(activity, row);
        // Checks the App list's item at the same index, which holds only while the drawer shows
        // App.getUserList in order.
        assertTrue(App.getUserList().get(row).selected);
    }

    /** The device markers on the map by device id. */
    private static Map<String, Marker> markers(MainUser activity) {
        Map<String, Marker> byId = new TreeMap<String, Marker>();
        // Marker titles are the device ids, as the keys 101 and 102 above show. A second marker
        // with the same title would replace the first.
        for (Marker m : deviceMarkers(activity)) byId.put(m.getTitle(), m);
        return byId;
    }
}
