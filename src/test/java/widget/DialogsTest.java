package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.yw.acsh2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogsTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** DeviceInfo and UserInfo prefill the field before show() and read the entry on OK. */
    @Test
    public void editDialogKeepsTextSetBeforeShowAndHandsTheEntryToTheListener() {
        final String[] entered = {null};
        EditDialog dialog = new EditDialog(activity, R.string.devicename, 1);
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
        dialog.confirmButton.setOnClickListener(v -> confirmed[0] = true);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(confirmed[0]);
    }
}
