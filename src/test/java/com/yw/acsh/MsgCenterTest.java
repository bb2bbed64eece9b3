/*
 * Checks the alarm path from the server to the phone. It covers the background MService that
 * notifies and counts unread alarms, the IsNoti switch that decides whether that service starts,
 * and the message centre list with its refresh, paging, edit mode and delete. It also covers
 * MsgCenterMap, which shows one alarm with its address. Before each test the Baidu map and the
 * Asia/Shanghai zone are chosen, and the zone is restored afterwards. Logins are set directly with
 * setLogin rather than through the login screens.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.yw.acsh.service.MService;
import com.yw.acsh2.R;

import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import bean.DeviceMessage;

public class MsgCenterTest extends StandInLogin {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The JVM's default zone when the test object is built; restoreZone puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void baiduMap() {
        prefs.putString("MapType", "Baidu");
        // the phone's zone, not the server's UTC
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private List<Notification> notifications() {
        // Every notification posted so far through the app's NotificationManager, read from its
        // Robolectric shadow.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private ServiceController<MService> startService() {
        // Creates the service and sends one start command with start id 1. Callers destroy it in
        // finally, so no service outlives its test.
        return Robolectric.buildService(MService.class).create().startCommand(0, 1);
    }

    @Test
    public void serviceNotifiesNewAlarmAndCountsItUnread() throws Exception {
        setLogin(1, IMEI, "101101");
        prefs.putInt("SelectDeviceID", 101);
        // Kind 3 for device 101. The notification text expected below is alarmLowPower, not this
        // message body.
        server.addMessage(101, 3, "battery 5%");
        ServiceController<MService> service = startService();
        try {
            // The service works in the background; the unread count for device 101 reaching 1
            // marks the alarm as handled.
            await(() -> prefs.getLoginInt("UnReadMsg", 101) == 1);
            // The notification is picked out by its title, the name of device 101, and then its
            // text is compared.
            Notification shown = notifications().stream()
                    .filter(n -> "Delivery van".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
            assertEquals(app.getString(R.string.alarmLowPower), shown.extras.getString(Notification.EXTRA_TEXT));
            assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACSH2.BrodcastForUnreadMsg".equals(i.getAction())));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void wrongPasswordLogsOutAndTurnsAutoLoginOff() throws Exception {
        // The stored password differs from the server's, so the service's first request is
        // refused.
        setLogin(1, IMEI, "changed");
        prefs.putBoolean("LoginAuto", true);
        ServiceController<MService> service = startService();
        try {
            await(() -> !prefs.getBoolean("LoginAuto"));
            // The service starts Loading from the application, so the intent is read from the
            // app's shadow.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(Loading.class.getName(), next.getComponent().getClassName());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void withNotificationsOffNoServiceRuns() {
        prefs.putBoolean("IsNoti", false);
        // initAfterLogin reads IsNoti on each call: off starts nothing, on starts MService.
        App.getInstance().initAfterLogin();
        assertNull(shadowOf(app).getNextStartedService());
        prefs.putBoolean("IsNoti", true);
        App.getInstance().initAfterLogin();
        assertEquals(MService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void messageCentreListsDeletesAndOpensOnMap() throws Exception {
        setLogin(2, "demo", "demo2025");
        server.addMessage(104, 99, "Door opened");
        MsgCenter centre = Robolectric.buildActivity(MsgCenter.class).setup().get();
        // The view with id lv wraps the ListView as its first child, and the rows live in that
        // inner list.
        ListView list = (ListView) ((android.view.ViewGroup) centre.findViewById(R.id.lv)).getChildAt(0);
        // a header row, the four alarms newest first, a footer row; each kind gives its text,
        // an unknown kind the server's
        await(() -> list.getCount() == 6);
        // Each content line starts with the produce string and a space, then the alarm's text.
        String produce = app.getString(R.string.produce) + " ";
        assertEquals(produce + "Door opened", text(list, 1, R.id.tv_content));
        // A zone alarm adds the fence name from the message in brackets.
        assertEquals(produce + app.getString(R.string.alarmZoneOut) + "(Left fence Home)", text(list, 2, R.id.tv_content));
        assertEquals(produce + app.getString(R.string.Speed_Alarm), text(list, 3, R.id.tv_content));
        assertEquals(produce + app.getString(R.string.alarmSOS), text(list, 4, R.id.tv_content));
        // Row 3's server time of 00:15 UTC shows eight hours later in the zone set by baiduMap.
        assertEquals("2025-05-14 08:15:00", text(list, 3, R.id.tv_time));

        list.performItemClick(null, 0, 0); // the header row, shown while refreshing
        assertNull(shadowOf(centre).getNextStartedActivity());
        // Row 3 is the speed alarm, whose ExceptionID is 2. Tapping it opens MsgCenterMap with the
        // message as a serializable extra.
        list.performItemClick(null, 3, 3);
        Intent open = shadowOf(centre).getNextStartedActivity();
        DeviceMessage tapped = (DeviceMessage) open.getSerializableExtra("MsgModel");
        assertEquals(2, tapped.getExceptionID());
        MsgCenterMap map = Robolectric.buildActivity(MsgCenterMap.class, open).setup().get();
        // The address comes from a background lookup; once it is set the map screen has finished.
        await(() -> map.address != null);
        assertEquals(22.546, map.map.getCenterLatitude(), 1e-6);
        assertTrue(map.address.startsWith(app.getString(R.string.address)));
        assertTrue(map.infoText, map.infoText.contains("2025-05-14 08:15:00"));

        // btn_right switches to edit mode, where tapping a row opens nothing and checkboxes mark
        // rows instead.
        centre.findViewById(R.id.btn_right).performClick();
        list.performItemClick(null, 3, 3);
        assertNull(shadowOf(centre).getNextStartedActivity());
        // getView with no recycled view builds row 3 afresh; clicking its checkbox marks that
        // alarm for deletion.
        CheckBox box = list.getAdapter().getView(3, null, list).findViewById(R.id.cb);
        box.performClick();
        centre.findViewById(R.id.btn_del).performClick();
        // One alarm fewer leaves five rows.
        await(() -> list.getCount() == 5);
        synchronized (server) {
            // The trailing comma keeps an id such as 21 from matching 2.
            assertFalse(server.data().optJSONArray("messages").toString().contains("\"ExceptionID\":2,"));
        }
    }

    @Test
    public void olderMessagesStillLoadAfterARefreshBringsFewNewer() throws Exception {
        setLogin(2, "demo", "demo2025");
        // 28 more alarms join the three already there, making 31, one more than the 30 the first
        // load shows.
        for (int i = 0; i < 28; i++) server.addMessage(104, 99, "Old " + i);
        MsgCenter centre = Robolectric.buildActivity(MsgCenter.class).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) centre.findViewById(R.id.lv)).getChildAt(0);
        await(() -> list.getCount() == 32); // the newest 30 of 31, with the header and footer rows
        server.addMessage(104, 99, "New");
        // The pull refresh adds only the one new alarm on top, giving 33 rows.
        pull(list);
        await(() -> list.getCount() == 33);

        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        // The footer loads the alarms older than the last listed one. Only the oldest, the SOS
        // alarm, is left, so the list reaches 34 rows.
        footer.performClick();
        await(() -> list.getCount() == 34);
        // Row 32 is the last alarm row, with the footer at 33.
        assertEquals(app.getString(R.string.produce) + " " + app.getString(R.string.alarmSOS), text(list, 32, R.id.tv_content));
    }

    @Test
    public void refusedAddressIsShownAsUnknownAndNotAskedAgain() throws Exception {
        setLogin(2, "demo", "changed elsewhere"); // the server refuses the address request
        // After 1.5 s the server's password matches, so any request sent later would get the
        // address. The final assertion shows none was sent after the refusal.
        Thread passwordChanged = new Thread(() -> {
            try {
                Thread.sleep(1500); // a request sent after this gets the address
                synchronized (server) {
                    record("users", "UserID", 1).put("Password", "changed elsewhere");
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        passwordChanged.start();
        // A hand-built alarm for device 101 with an empty message and a position, passed to
        // MsgCenterMap as its MsgModel extra.
        DeviceMessage message = new DeviceMessage();
        message.setDeviceID(101);
        message.setDeviceName("Delivery van");
        message.setDeviceUTCTime("2025/05/14 00:15:00");
        message.setNotificationType(4);
        message.setMessage("");
        message.setLat(22.546);
        message.setLng(114.058);
        MsgCenterMap map = Robolectric.buildActivity(MsgCenterMap.class, new Intent().putExtra("MsgModel", message)).setup().get();
        // join waits out the password change, then settle lets any later request finish before the
        // address is read.
        passwordChanged.join();
        settle();
        // The address ends with no_data, which is what the first, refused answer leaves.
        assertTrue(map.address, map.address.endsWith(app.getString(R.string.no_data)));
    }
}
