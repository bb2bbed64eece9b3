/*
 * Drives the login screens under Robolectric against the server held by StandInLogin. Each test
 * checks where a login mode leads and what it leaves behind in the preferences and in the local
 * device cache. login fills the Login screen and presses its button. loginThroughLoading follows
 * the intent that click starts into Loading, then waits for Loading to start the next screen.
 * Server records are changed only inside synchronized (server), so the next login reads the
 * changed values.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.yw.acsh2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dao.ConnectionClient;
import model.ListItem;

public class LoginTest extends StandInLogin {

    /** Fills the login screen of the mode and presses Log in; returns the screen. */
    static Login login(int mode, String name, String pwd, String serverPath) {
        // The loginMode extra picks the kind of login: these tests pass 1 with a device number, 2
        // with a user name and 3 with a name such as DEMO-101. setup() runs the activity up to
        // resumed, so its views exist for the lines below.
        Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("loginMode", mode)).setup().get();
        ((EditText) login.findViewById(R.id.et_name)).setText(name);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(pwd);
        ((EditText) login.findViewById(R.id.et_server)).setText(serverPath);
        ((CheckBox) login.findViewById(R.id.cb_privacy)).setChecked(true);
        // The privacy box is ticked above every time, so only the three text fields decide whether
        // this click goes through. The empty-field test relies on that. Callers read the outcome
        // from the returned screen's shadow, as a started intent or a toast.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in through Login and the Loading it hands on to; returns the screen Loading opens. */
    private Intent loginThroughLoading(int mode, String name, String pwd) throws InterruptedException {
        // getNextStartedActivity consumes the intent, so this sees only what this click started.
        Intent toLoading = shadowOf(login(mode, name, pwd, server.serverPath())).getNextStartedActivity();
        assertEquals(Loading.class.getName(), toLoading.getComponent().getClassName());
        Loading loading = Robolectric.buildActivity(Loading.class, toLoading).setup().get();
        // Loading finishes asynchronously, so the intent is polled with peek. peek leaves it in
        // place for the get below.
        await(() -> shadowOf(loading).peekNextStartedActivity() != null);
        return shadowOf(loading).getNextStartedActivity();
    }

    @Test
    public void deviceLoginOpensMainDeviceWithTheDeviceCachedAndItsCommandFormatsUnderMoresKey() throws Exception {
        Intent main = loginThroughLoading(1, IMEI, "101101");
        assertEquals(MainDevice.class.getName(), main.getComponent().getClassName());
        // A fresh ConnectionClient reads the local cache, so this name shows that the login stored
        // the server's device 101.
        assertEquals("Delivery van", new ConnectionClient().getDevice(101).getDeviceName());
        assertEquals(101, prefs.getInt("SelectDeviceID"));
        // GetDeviceSetFormat runs beside GetDeviceInfo; the key is the one More and Command read.
        String key = "Model" + 1 + "Language" + Locale.getDefault().toString();
        // The key is built as "Model" + 1 + "Language" + locale, for example Model1Languageen_US
        // under the en_US locale. It is awaited because the format request finishes on its own.
        await(() -> !prefs.getPrefixedString("DeviceSet", key).isEmpty());
        assertTrue(prefs.getPrefixedString("DeviceSet", key).contains("\"model\":\"1\""));

        // the next login writes what the server now says over the cached device
        synchronized (server) {
            // record returns the server's live JSON for device 101. The put changes what the
            // second login below receives, and that login must overwrite the cached name.
            record("devices", "DeviceId", 101).put("DeviceName", "Night van");
        }
        loginThroughLoading(1, IMEI, "101101");
        assertEquals("Night van", new ConnectionClient().getDevice(101).getDeviceName());
    }

    @Test
    public void userLoginOpensMainUserWithTheUserTreeCachedAndTheServerFlags() throws Exception {
        Intent main = loginThroughLoading(2, "demo", "demo2025");
        assertEquals(MainUser.class.getName(), main.getComponent().getClassName());
        // demo first, then its sub-user driver and its devices 101 and 102
        List<String> tree = new ArrayList<>();
        for (ListItem item : App.getUserList()) {
            // Each ListItem holds either a user or a device. The list is flattened to labels such
            // as user1 or device101 so its order and members can be compared.
            tree.add(item.user != null ? "user" + item.user.getUserId() : "device" + item.device.getDeviceId());
        }
        assertEquals("user1", tree.get(0));
        // Only the first row's place is fixed; the others are checked as a set. The tree itself is
        // the failure message.
        assertTrue(tree.toString(), tree.containsAll(Arrays.asList("user2", "device101", "device102")));
        assertTrue(prefs.getBoolean("IsPay"));
        assertEquals(1, prefs.getInt("iServer"));
    }

    @Test
    public void aSelectedDeviceTheServerRemovedLeavesTheOtherSelectedIdsWhole() throws Exception {
        // 10 is no longer the user's; 102 and 101 begin with it
        prefs.putIdString("SelectDevices", 1, "102,10,101");
        loginThroughLoading(2, "demo", "demo2025");
        // The ids keep their stored order, with only 10 taken out whole.
        assertEquals("102,101", prefs.getIdString("SelectDevices", 1));
    }

    @Test
    public void wrongPasswordReturnsToLoginModeWithAutoLoginOff() throws Exception {
        // Mode 3 with a refused password: Loading sends the user back to LoginMode, not to a main
        // screen.
        Intent next = loginThroughLoading(3, "DEMO-101", "wrong");
        assertEquals(LoginMode.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs.getBoolean("LoginAuto"));
    }

    @Test
    public void anEmptyFieldIsToldAndNothingIsSent() {
        // Each case blanks one of name, password and server. The fourth entry is only the
        // assertion's message.
        String[][] cases = {{"", "104104", "http://x", "name"}, {"358899050000104", "", "http://x", "password"},
                {"358899050000104", "104104", "", "server"}};
        int[] messages = {R.string.username_cannot_be_null, R.string.password_cannot_be_null, R.string.server_cannot_be_null};
        for (int i = 0; i < cases.length; i++) {
            Login login = login(1, cases[i][0], cases[i][1], cases[i][2]);
            // Index i pairs each case with its string resource. For example, case 1 has a blank
            // password and expects password_cannot_be_null as the latest toast.
            assertEquals(cases[i][3], RuntimeEnvironment.getApplication().getString(messages[i]), ShadowToast.getTextOfLatestToast());
            // No activity starts, so nothing was handed on to Loading.
            assertNull(shadowOf(login).getNextStartedActivity());
        }
        // The device number typed in cases 1 and 2 was never saved as LoginName, so the check runs
        // before anything is stored.
        assertNotEquals("358899050000104", prefs.getString("LoginName"));
    }
}
