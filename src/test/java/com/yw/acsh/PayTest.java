/*
 * Covers recharging a device. Pay shows the expiry, sends an order and hands the result to
 * WXPayEntryActivity, which also answers a WeChat pay response. VIPSet reads and writes a device's
 * VIP settings on the server. Before each test the user demo is logged in and device 101 is
 * selected. Orders and VIP values are read back from the server object, so every step is checked
 * where it lands and not only on screen.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.yw.acsh.wxapi.WXPayEntryActivity;
import com.yw.acsh2.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.common.AppPreferences;
import dao.ConnectionClient;
import model.Device;

/** Pay, the WeChat pay result screen and VIPSet, against the tracking-server and payment stand-ins. */
public class PayTest extends StandInLogin {

    @Before
    public void loginAsDemo() {
        setLogin(2, "demo", "demo2025");
        prefs.putInt("SelectDeviceID", 101);
    }

    @Test
    public void weChatNotInstalledOrdersNothingAndAlipayEndsUnpaid() throws Exception {
        server.serveFixedAddresses(); // in the test: its TLS is made with the Conscrypt Robolectric installs
        Device device = new Device();
        device.setDeviceId(101);
        device.setSerialNumber(IMEI);
        device.setHireExpireDate("2025-05-01");
        // The cached device carries one expiry, and the screen is then awaited showing a different
        // one, so the value shown was loaded rather than read from the cache.
        new ConnectionClient().insert(device);
        Pay pay = Robolectric.buildActivity(Pay.class).setup().get();
        TextView expiry = pay.findViewById(R.id.tv_hireexpiredate);
        await(() -> expiry.getText().toString().equals("2026-05-01"));

        // WeChat is chosen first; it is not installed, so Pay sends no order (the count below holds only
        // the Alipay one) and opens nothing.
        pay.findViewById(R.id.button_confrim).performClick();
        // idle runs the main looper, so any reaction to the click has finished before the check
        // that nothing started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(pay).getNextStartedActivity());

        // The Alipay SDK turns away a call within 3 s of the clock's start (Robolectric's starts near 0).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The view with id 2 is chosen, then confirm sends the one order the count below finds.
        pay.findViewById(2).performClick();
        pay.findViewById(R.id.button_confrim).performClick();
        await(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent result = shadowOf(pay).getNextStartedActivity();
        // A Result of 0 with the order left unpaid is the case that WXPayEntryActivity shows as
        // recharge_fail.
        assertEquals(0, result.getIntExtra("Result", -1));
        assertEquals(1, server.orders().size());
        assertFalse(server.isPaid(server.orders().get(0)));
        // Confirm is enabled again after the unpaid result.
        assertTrue(pay.findViewById(R.id.button_confrim).isEnabled());

        WXPayEntryActivity shown = Robolectric.buildActivity(WXPayEntryActivity.class, result).setup().get();
        assertEquals(pay.getString(R.string.recharge_fail),
                ((TextView) shown.findViewById(R.id.textView_status)).getText().toString());
    }

    @Test
    public void weChatsPaidResponseShowsSuccessThenOpensVipSet() throws Exception {
        prefs.putInt("PayType", 13);
        // The intent as WeChat sends it back to <package>.wxapi.WXPayEntryActivity.
        PayResp resp = new PayResp();
        // In the WeChat SDK, errCode 0 marks a successful payment.
        resp.errCode = 0;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + AppPreferences.wechatAppId;
        int sdkVersion = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_content", content);
        extras.putInt("_mmessage_sdkVersion", sdkVersion);
        extras.putString("_mmessage_appPackage", "com.tencent.mm");
        // The checksum is made by the SDK's own routine from the same content, version and package
        // put in the extras, so the response passes the SDK's check.
        extras.putByteArray("_mmessage_checksum",
                com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
        extras.putInt("_wxapi_command_type", 5);
        Intent fromWeChat = new Intent().setClassName("com.yw.acsh2", "com.yw.acsh2.wxapi.WXPayEntryActivity")
                .putExtras(extras);
        // The class name WeChat calls back must resolve through the manifest to WXPayEntryActivity
        // as its target activity.
        assertEquals(WXPayEntryActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(fromWeChat, 0).activityInfo.targetActivity);

        WXPayEntryActivity shown = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat).setup().get();
        // idle lets the response handler set the status text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown.getString(R.string.recharge_success),
                ((TextView) shown.findViewById(R.id.textView_status)).getText().toString());
        assertEquals(shown.getString(R.string.vip), ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());
        // VIPSet is not opened straight away.
        assertNull(shadowOf(shown).getNextStartedActivity());
        // After 3 s of looper time the screen opens VIPSet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(VIPSet.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
    }

    private static AlertDialog openDialog(Activity screen, int row) {
        // row is the id of a clickable settings row; the dialog it opens is taken as the latest
        // AlertDialog.
        screen.findViewById(row).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private JSONObject vip() {
        // The live VIP object of device 101 on the server, so each read sees what VIPSet last
        // wrote.
        return record("devices", "DeviceId", 101).optJSONObject("VIP");
    }

    @Test
    public void vipSetSendsPhoneAlarmsAndRefreshAndReadsThemBack() throws Exception {
        VIPSet set = Robolectric.buildActivity(VIPSet.class).setup().get();
        // VIPSet loads the settings and stores the interval locally; 10 is the server's starting
        // value.
        await(() -> prefs.getInt("VIPUpload") == 10);

        AlertDialog call = openDialog(set, R.id.rl_call);
        assertEquals("13800000001", ((EditText) call.findViewById(R.id.et_phoneNumber)).getText().toString());
        ((EditText) call.findViewById(R.id.et_phoneNumber)).setText("13900000002");
        ((CheckBox) call.findViewById(R.id.cb1)).setChecked(false);
        // The positive button sends the number and the flags. The server's VIPPhone changes once
        // that request lands.
        call.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "13900000002".equals(vip().optString("VIPPhone")));
        // The flags travel as eight dash-separated 0/1 values; the single 0 here is in the second
        // place.
        assertEquals("1-0-1-1-1-1-1-1", vip().optString("VIPWarnSet"));

        AlertDialog refresh = openDialog(set, R.id.rl_refresh);
        assertTrue(((CheckBox) refresh.findViewById(R.id.cb1)).isChecked());
        ((CheckBox) refresh.findViewById(R.id.cb0)).setChecked(true);
        // Ticking cb0 replaces the cb1 choice and moves the interval from 10 to 5, both locally
        // and on the server.
        refresh.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> prefs.getInt("VIPUpload") == 5);
        assertEquals("5", vip().optString("VIPUpload"));
        // The success toast follows the saved update.
        assertEquals(set.getString(R.string.updated_success), ShadowToast.getTextOfLatestToast());

        settle(); // the reload that the update starts
        // A local 15 that the next VIPSet must overwrite with the server's 5.
        prefs.putInt("VIPUpload", 15);
        VIPSet again = Robolectric.buildActivity(VIPSet.class).setup().get();
        await(() -> prefs.getInt("VIPUpload") == 5);
        // idle lets the load fill in the values the dialogs open with.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog reopened = openDialog(again, R.id.rl_call);
        assertEquals("13900000002", ((EditText) reopened.findViewById(R.id.et_phoneNumber)).getText().toString());
        // The reopened dialog matches what was sent: the new number, cb1 off and cb2 on.
        assertFalse(((CheckBox) reopened.findViewById(R.id.cb1)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.cb2)).isChecked());
        assertTrue(((CheckBox) openDialog(again, R.id.rl_refresh).findViewById(R.id.cb0)).isChecked());

        // a device that is not VIP keeps its settings
        synchronized (server) {
            // With IsVIP set to 0 on the server, the next update is refused.
            vip().put("IsVIP", "0");
        }
        AlertDialog refused = openDialog(again, R.id.rl_refresh);
        ((CheckBox) refused.findViewById(R.id.cb1)).setChecked(true);
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal shows alter_fail, and the server's interval stays at 5.
        await(() -> again.getString(R.string.alter_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("5", vip().optString("VIPUpload"));
    }
}
