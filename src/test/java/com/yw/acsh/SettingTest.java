/*
 * Exercises the settings screens against the test server: logout, the help page, password change,
 * alarm options, the title style and the upgrade check. Most tests first log in through Loading
 * with auto login in IMEI mode, then build a screen and click its buttons. They call settle so the
 * screen's web requests finish and their answers run on the main looper before the asserts.
 * Results are checked in the app's saved preferences and in the server's own device record, read
 * through the inherited record helper.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import app.common.ThemeResources;

import com.yw.acsh2.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import widget.ConfirmDialog;
import widget.MessageDialog;

public class SettingTest extends StandInLogin {

    @Test
    public void logoutReturnsToLoadingAndTheNextStartShowsLoginMode() {
        // Auto login fills the device and user data Setting reads; settle after building it lets
        // the screen's own requests finish too.
        logIn(1, IMEI, "101101");
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        settle();
        // Logout asks first; clicking the confirm button of the latest dialog carries it out.
        setting.findViewById(R.id.btn_logout).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();

        assertEquals(Loading.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        // Auto login is cleared, so the next Loading goes to the login mode screen instead of
        // logging in again.
        assertFalse(prefs.getBoolean("LoginAuto"));
        assertTrue(setting.isFinishing());
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        // Loading waits before moving on, so two seconds of main-looper time are played out before
        // its next screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginMode.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theInstructionsRowOpensTheHelpPageThatTheServerAnswers() throws Exception {
        server.serveFixedAddresses();
        logIn(1, IMEI, "101101");
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        settle();
        setting.findViewById(R.id.rl_instructions).performClick();
        Intent open = shadowOf(setting).getNextStartedActivity();
        AppInstructions help = Robolectric.buildActivity(AppInstructions.class, open).setup().get();
        // Robolectric's WebView fetches nothing, so its shadow only records the URL the help
        // screen asked it to load.
        String url = shadowOf((WebView) help.findViewById(R.id.web)).getLastLoadedUrl();
        // Fetching that URL for real proves the server answers the help address with an HTML page.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<body>"));
        }
    }

    /**
     * Fills the old password and the new one twice, presses OK and settles the request; the screen
     * finishes only when the change is accepted.
     */
    private ChangePwd changePassword(String old, String repeat1, String repeat2) {
        ChangePwd screen = Robolectric.buildActivity(ChangePwd.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_pwd)).setText(old);
        ((EditText) screen.findViewById(R.id.et_pwd_new)).setText(repeat1);
        ((EditText) screen.findViewById(R.id.et_pwds_new)).setText(repeat2);
        screen.findViewById(R.id.btn_ok).performClick();
        settle();
        return screen;
    }

    @Test
    public void aChangedPasswordLetsOnlyTheNewOneIn() {
        logIn(1, IMEI, "101101");
        // The finished screen and the saved LoginPwd both show the change took effect in the app.
        assertTrue(changePassword("101101", "van-2025", "van-2025").isFinishing());
        assertEquals("van-2025", prefs.getString("LoginPwd"));

        // A login with the old password ends on the login mode screen, so the server now refuses
        // it; the new password reaches the main device screen.
        Loading old = logIn(1, IMEI, "101101");
        assertEquals(LoginMode.class.getName(), shadowOf(old).getNextStartedActivity().getComponent().getClassName());
        Loading changed = logIn(1, IMEI, "van-2025");
        assertEquals("com.yw.acsh.MainDevice", shadowOf(changed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNewPasswordMustMatchItsRepeatAndNotBeASimpleOne() {
        logIn(1, IMEI, "101101");
        // Repeats that differ are refused with a toast and the screen stays open.
        assertFalse(changePassword("101101", "van-2025", "van-2026").isFinishing());
        assertEquals(getString(R.string.pwd_different), ShadowToast.getTextOfLatestToast());
        // A simple password is refused as well, even when both repeats match.
        assertFalse(changePassword("101101", "123456", "123456").isFinishing());
        assertEquals(getString(R.string.password_simple_ps), ShadowToast.getTextOfLatestToast());
        // Device 101 on the server still holds the old password, so neither refused change reached
        // it.
        assertEquals("101101", record("devices", "DeviceId", 101).optString("Password"));
    }

    /**
     * Resolves a string resource through the App instance; static so any test method can use it.
     */
    private static String getString(int id) {
        return App.getInstance().getString(id);
    }

    @Test
    public void savedAlarmSettingsComeBackOnTheNextOpening() {
        logIn(1, IMEI, "101101");
        AlarmSetting screen = Robolectric.buildActivity(AlarmSetting.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.cb_sos_alarm)).setChecked(false);
        // The right title button saves; the screen finishes once the save is answered.
        screen.findViewById(R.id.btn_right).performClick();
        settle();
        assertTrue(screen.isFinishing());
        assertEquals("0", record("devices", "DeviceId", 101).optString("IsSOS"));

        // A second opening turns off the notice and sound options, which end up in the IsNoti
        // preference.
        screen = Robolectric.buildActivity(AlarmSetting.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.cb_whether_on)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.cb_sound)).setChecked(false);
        screen.findViewById(R.id.btn_right).performClick();
        settle();
        assertFalse(prefs.getBoolean("IsNoti"));

        // A third opening must show all three choices off and leave vibrate and offline alarm on,
        // so both kinds of saved state come back.
        Activity again = Robolectric.buildActivity(AlarmSetting.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.cb_whether_on)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cb_sound)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cb_sos_alarm)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_vibrate)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_offline_alarm)).isChecked());
    }

    @Test
    public void aPickedStyleChangesTheTitleBarOfTheNextScreen() {
        StyleSwitch styles = Robolectric.buildActivity(StyleSwitch.class).setup().get();
        // Picking style B unchecks the other style box, so the two boxes act as one choice.
        styles.findViewById(R.id.cb_style_b).performClick();
        assertTrue(((CheckBox) styles.findViewById(R.id.cb_style_b)).isChecked());
        assertFalse(((CheckBox) styles.findViewById(R.id.cb_style)).isChecked());

        // A screen built after the pick takes style B's title background.
        View title = Robolectric.buildActivity(ChangePwd.class).setup().get().findViewById(R.id.rl_title);
        assertEquals(R.drawable.bg_top_b, shadowOf(title.getBackground()).getCreatedFromResId());
        // Puts style 0 back both in preferences and in the running app, so later tests start from
        // it in both places.
        prefs.putInt("StyleType", 0);
        App.getInstance().setStyle(new ThemeResources(0));
    }

    @Test
    public void aVersionNotNewerSaysTheAppIsUpToDate() {
        logIn(1, IMEI, "101101");
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        settle();
        // The new-version marker stays hidden when the server's version is not newer.
        assertEquals(View.GONE, setting.findViewById(R.id.tv_have_new).getVisibility());
        setting.findViewById(R.id.rl_check_upgrade).performClick();
        settle();
        // The check answers with a message dialog saying the app is current.
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(getString(R.string.is_new_version), dialog.messageView.getText().toString());
    }
}
