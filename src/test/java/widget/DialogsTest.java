/*
 * Robolectric tests of the app's dialogs: the LoadingDialog that WebServiceClient shows during a
 * request, EditDialog's prefill and confirm, and ConfirmDialog's cancel button. The first test
 * sends a GetDeviceInfo request for device 101 and calls settle(), inherited from StandInLogin, so
 * the request and its answer complete before the asserts.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.yw.acsh.StandInLogin;
import com.yw.acsh2.R;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.common.WebServiceClient;
import ui.LoadingDialog;

import static org.robolectric.Shadows.shadowOf;

public class DialogsTest extends StandInLogin {

    /**
     * A bare Activity hosts every dialog and serves as the client's context.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Every screen's request shows the wait dialog, which goes when the answer arrives. */
    @Test
    public void webServiceClientShowsTheWaitDialogUntilTheAnswer() throws Exception {
        // A one-element array lets the lambda store the result.
        final String[] answer = {null};
        WebServiceClient client = new WebServiceClient(activity, 1, true, "GetDeviceInfo");
        client.addListener((method, id, result) -> answer[0] = result);
        HashMap<String, Object> params = new HashMap<>();
        params.put("loginName", "DEMO-101");
        params.put("password", "101101");
        params.put("loginType", 3);
        params.put("deviceId", 101);
        client.execute(params);
        settle();

        // The latest dialog is the one the client showed for this request.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof LoadingDialog);
        assertEquals("Please wait…", ((TextView) wait.findViewById(R.id.tv_message)).getText().toString());
        assertTrue(answer[0].contains("Delivery van"));
        // Dismissed means the dialog closed once the answer came.
        assertTrue(shadowOf(wait).hasBeenDismissed());
    }

    /** DeviceInfo and UserInfo prefill the field before show() and read the entry on OK. */
    @Test
    public void editDialogKeepsTextSetBeforeShowAndHandsTheEntryToTheListener() {
        final String[] entered = {null};
        EditDialog dialog = new EditDialog(activity, R.string.devicename, 1);
        // The text is set before show(), and the test expects it to still be there afterwards.
        dialog.setText("Car 1");
        dialog.setOnETClickListener(new EditDialog.OnEtClickListener() {
            @Override
            public void onEtClick(String text) {
                entered[0] = text;
            }
        });
        dialog.show();
        assertEquals("Car 1", dialog.editText.getText().toString());

        dialog.editText.setText("Car 2");
        dialog.findViewById(R.id.btn_confirm).performClick();
        // Idling the main looper runs any work the click posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Car 2", entered[0]);
        assertFalse(dialog.isShowing());
    }

    /** Callers wire only confirmButton; cancel must close the dialog by itself. */
    @Test
    public void confirmDialogCancelClosesWithoutConfirming() {
        final boolean[] confirmed = {false};
        ConfirmDialog dialog = new ConfirmDialog(activity, R.string.sure_del);
        dialog.show();
        // Only confirmButton gets a listener, set after show(); cancel is left to the dialog
        // itself.
        dialog.confirmButton.setOnClickListener(v -> confirmed[0] = true);
        assertTrue(dialog.isShowing());

        // Cancel is expected to close the dialog without ever running the confirm listener.
        dialog.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(confirmed[0]);
    }
}
