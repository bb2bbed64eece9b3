/*
 * Dialog whose constructor shows a message from a string resource and wires only the cancel
 * button. It exposes confirmButton without any listener attached.
 */
package widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.yw.acsh2.R;

/**
 * Asks to confirm an action. The caller sets what confirmButton does; cancel just closes.
 */
public class ConfirmDialog extends Dialog {
    public Button confirmButton;

    public ConfirmDialog(Activity activity, int messageResId) {
        super(activity, R.style.transparentFrameWindowStyle);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.tv_message)).setText(messageResId);
        // No listener is attached here, so a tap does nothing and leaves the dialog open until the
        // caller attaches a listener. That listener must also close the dialog.
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }
}
