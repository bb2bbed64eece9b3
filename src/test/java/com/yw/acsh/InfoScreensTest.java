/*
 * Checks the device, user, phone-binding, field-editing and More screens against the server object
 * inherited from StandInLogin. Each edit goes through the screen's own dialog or form. Where it
 * applies, the edit is then checked in three places: on screen, in the server's record, and in the
 * cache read through ConnectionClient or UserCache. The head-photo tests hand back each started
 * intent's result by hand, so the album or camera step, then the crop, are walked one at a time.
 * Locale changes are undone in finally blocks, so later tests run under the default locale.
 */
package com.yw.acsh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.yw.acsh2.R;

import dao.ConnectionClient;
import dao.UserCache;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import widget.EditDialog;
import widget.MessageDialog;

public class InfoScreensTest extends StandInLogin {

    /** Clicks a row, types the value into the edit dialog it opens and confirms it. */
    private static void edit(Activity screen, int row, String value) {
        // The row opens an EditDialog, the latest dialog shown; its text field is set directly and
        // confirmed, and settle runs before any result is read.
        screen.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditDialog) dialog).editText.setText(value);
        dialog.findViewById(R.id.btn_confirm).performClick();
        settle();
    }

    @Test
    public void aDeviceNameEditedIsSentShownAndCached() {
        logIn(1, IMEI, "101101");
        DeviceInfo screen = Robolectric.buildActivity(DeviceInfo.class).setup().get();
        settle();
        edit(screen, R.id.ll_device_name, "Van B");
        // The name must change in all three places: the screen, device 101's server record and the
        // cache.
        assertEquals("Van B", text(screen, R.id.tv_device_name));
        assertEquals("Van B", record("devices", "DeviceId", 101).optString("DeviceName"));
        assertEquals("Van B", new ConnectionClient().getDevice(101).getDeviceName());
    }

    @Test
    public void aCarNumberAlreadyTakenIsTold() {
        logIn(1, IMEI, "101101");
        DeviceInfo screen = Robolectric.buildActivity(DeviceInfo.class).setup().get();
        settle();
        // The plate is refused with car_number_existed, and both the screen and the cache keep
        // DEMO-101.
        edit(screen, R.id.ll_car_plate, "DEMO-102");
        assertEquals(App.getInstance().getString(R.string.car_number_existed), ShadowToast.getTextOfLatestToast());
        assertEquals("DEMO-101", text(screen, R.id.tv_car_plate));
        assertEquals("DEMO-101", new ConnectionClient().getDevice(101).getCarNum());
    }

    private UserInfo userInfo() {
        // Privacy is set before initSdks is called, and both happen before the demo login and the
        // building of UserInfo.
        prefs.putBoolean("Privacy", true);
        App.getInstance().initSdks();
        logIn(2, "demo", "demo2025");
        UserInfo screen = Robolectric.buildActivity(UserInfo.class).setup().get();
        settle();
        return screen;
    }

    @Test
    public void aUserEmailEditedIsSentShownAndCached() {
        UserInfo screen = userInfo();
        edit(screen, R.id.rl_email, "ops@example.com");
        assertEquals("ops@example.com", text(screen, R.id.tv_email));
        // The demo login's record is the user with UserID 1.
        assertEquals("ops@example.com", record("users", "UserID", 1).optString("PrimaryEmail"));
        assertEquals("ops@example.com", new UserCache().getUser(1).getPrimaryEmail());
    }

    @Test
    public void aHeadPhotoFromTheCameraOrTheAlbumIsCroppedSentAndShown() throws Exception {
        UserInfo screen = userInfo();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.iv_head).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).rightButton.performClick();
        Intent album = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // The picked image's Uri is passed on unchanged as the crop's data.
        shadow.receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("content://media/external/images/media/7", shadow.getNextStartedActivityForResult().intent.getDataString());

        screen.findViewById(R.id.iv_head).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).leftButton.performClick();
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // No camera runs here, so the test writes a 300 by 200 JPEG at that path, creating its
        // folder first.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The camera's file is cropped through its file Uri.
        assertEquals(Uri.fromFile(photo), crop.getData());
        Bitmap cropped = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        settle();
        // The 8 by 8 bitmap from the crop's data extra is sent under a .png name and shown as the
        // very same Bitmap instance.
        assertTrue(record("users", "UserID", 1).optString("HeadImg").endsWith(".png"));
        assertSame(cropped, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_head)).getDrawable()).getBitmap());
    }

    @Test
    public void aCameraLeftWithoutAPhotoLeavesNoFile() {
        UserInfo screen = userInfo();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.iv_head).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).leftButton.performClick();
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        // A cancelled camera must leave no file at the output path.
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertFalse(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).exists());
    }

    @Test
    public void aCropThatReturnsNoPictureSendsNothing() {
        UserInfo screen = userInfo();
        String head = record("users", "UserID", 1).optString("HeadImg");
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.iv_head).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).rightButton.performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The crop comes back cancelled with an empty extras Bundle, so there is no data bitmap to
        // send.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
                new Intent().putExtras(new Bundle()));
        settle();
        // The stored head image stays as it was read before the attempt.
        assertEquals(head, record("users", "UserID", 1).optString("HeadImg"));
    }

    @Test
    public void aPhoneIsBoundWithTheCodeTheServerSent() {
        Locale locale = Locale.getDefault();
        Intent intent;
        try {
            // the bind row is for a Chinese locale; the device has no phone bound yet
            Locale.setDefault(Locale.CHINA);
            logIn(1, IMEI, "101101");
            DeviceInfo info = Robolectric.buildActivity(DeviceInfo.class).setup().get();
            settle();
            assertEquals(View.VISIBLE, info.findViewById(R.id.ll_gaPhone).getVisibility());
            info.findViewById(R.id.ll_gaPhone).performClick();
            intent = shadowOf(info).getNextStartedActivity();
        } finally {
            // The locale is restored even when a check fails, and only after the bind intent has
            // been taken.
            Locale.setDefault(locale);
        }
        BindPhoneAct screen = Robolectric.buildActivity(BindPhoneAct.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.et_phone)).setText("13912345678");
        screen.findViewById(R.id.bt_get_code).performClick();
        settle();
        // checkCode reads the code the server issued for this number, which the test types in as a
        // user would.
        String code = server.checkCode("13912345678");
        assertNotNull(code);
        ((EditText) screen.findViewById(R.id.et_verification_code)).setText(code);
        screen.findViewById(R.id.bt_ok).performClick();
        settle();
        assertTrue(screen.isFinishing());
        // The bound number is stored on device 101's record as gaPhone.
        assertEquals("13912345678", record("devices", "DeviceId", 101).optString("gaPhone"));
    }

    private EditInfo editInfo(int title) {
        // Type 1 with the devicename title opens EditInfo on the device name, prefilled with the
        // cached Delivery van.
        Intent intent = new Intent(App.getInstance(), EditInfo.class).putExtra("Type", 1).putExtra("Title", title)
                .putExtra("Input_Type", InputType.TYPE_CLASS_TEXT);
        return Robolectric.buildActivity(EditInfo.class, intent).setup().get();
    }

    @Test
    public void editInfoSavesAChangedFieldAndSendsNoUnchangedOne() throws Exception {
        logIn(1, IMEI, "101101");
        EditInfo name = editInfo(R.string.devicename);
        EditText input = name.findViewById(R.id.et);
        assertEquals("Delivery van", input.getText().toString());
        input.setText("Night van");
        name.findViewById(R.id.btn_right).performClick();
        settle();
        assertTrue(name.isFinishing());
        assertEquals("Night van", record("devices", "DeviceId", 101).optString("DeviceName"));
        assertEquals("Night van", new ConnectionClient().getDevice(101).getDeviceName());

        // The server's record is then changed directly under its lock. Saving with the field
        // unchanged still finishes the screen but leaves Changed elsewhere in place, so an
        // unchanged value is not sent.
        JSONObject device = record("devices", "DeviceId", 101);
        synchronized (server) {
            device.put("DeviceName", "Changed elsewhere");
        }
        EditInfo same = editInfo(R.string.devicename);
        same.findViewById(R.id.btn_right).performClick();
        settle();
        assertTrue(same.isFinishing());
        assertEquals("Changed elsewhere", device.optString("DeviceName"));
    }

    @Test
    public void aSaveTheServerNeverAnswersEndsItsWait() throws Exception {
        logIn(1, IMEI, "101101");
        EditInfo name = editInfo(R.string.devicename);
        ((EditText) name.findViewById(R.id.et)).setText("Night van");
        // A loopback socket on a free port takes the connection into its backlog but never
        // answers, so the save can only end by giving up on its own. The socket is closed when the
        // block ends.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            prefs.putString("ServerPath", "http://127.0.0.1:" + silent.getLocalPort() + "/service.asmx");
            name.findViewById(R.id.btn_right).performClick();
            await(() -> ShadowDialog.getLatestDialog() != null); // the wait dialog
            Dialog wait = ShadowDialog.getLatestDialog();
            await(() -> !wait.isShowing());
        }
    }

    /**
     * Opens More for device 101 and calls settle so its loads finish before rows are read.
     */
    private More more() {
        More screen = Robolectric.buildActivity(More.class, new Intent(App.getInstance(), More.class).putExtra("DeviceID", 101))
                .setup().get();
        settle();
        return screen;
    }

    /**
     * Collects each row's visibility in the order given, so one array comparison checks them all.
     */
    private static int[] rows(Activity screen, int... ids) {
        int[] shown = new int[ids.length];
        for (int i = 0; i < ids.length; i++) shown[i] = screen.findViewById(ids[i]).getVisibility();
        return shown;
    }

    @Test
    public void moreShowsItsRowsByLoginModeFlagsAndLocale() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            logIn(1, IMEI, "101101");
            prefs.putBoolean("IsPay", true);
            prefs.putBoolean("IsPay2", false);
            // A model-1 format holding a DYD command is stored for this locale before More is
            // opened.
            prefs.putPrefixedString("DeviceSet", "Model1Language" + Locale.getDefault(), "{\"set\":[{\"command\":\"DYD\"}]}");
            // Logged in as device 1 in Simplified Chinese with IsPay on and IsPay2 off: the
            // command and recharge rows show, while message centre, fence and VIP are hidden.
            assertArrayEquals(new int[] {View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.GONE},
                    rows(more(), R.id.rl_command, R.id.rl_msg_center, R.id.rl_fence, R.id.rl_recharge, R.id.rl_vip));

            Locale.setDefault(Locale.US);
            logIn(2, "demo", "demo2025");
            prefs.putBoolean("IsPay2", true);
            // Logged in as the demo user in US English with IsPay2 on: command, message centre and
            // fence show, while recharge and VIP are hidden.
            assertArrayEquals(new int[] {View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE},
                    rows(more(), R.id.rl_command, R.id.rl_msg_center, R.id.rl_fence, R.id.rl_recharge, R.id.rl_vip));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
