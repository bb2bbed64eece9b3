/*
 * Message dialog whose two buttons share one listener that dismisses it. The resource-id
 * constructor resolves the string and delegates to the String constructor, so both build the
 * dialog the same way. Callers can give a button a different listener afterwards, which replaces
 * the dismissing one for that button.
 */
package widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.yw.acsh2.R;

/**
 * Shows a message. With twoButtons false only rightButton shows; both buttons close the dialog
 * until the caller gives them other listeners.
 */
public class MessageDialog extends Dialog {
    public TextView messageView;
    public Button leftButton;
    public Button rightButton;

    public MessageDialog(Activity activity, int msgResId, boolean twoButtons) {
        // Resolves the resource to text first, so both constructors end in the same setup.
        this(activity, activity.getString(msgResId), twoButtons);
    }

    public MessageDialog(Activity activity, String message, boolean twoButtons) {
        super(activity, R.style.transparentFrameWindowStyle);
        setContentView(R.layout.dialog_message);
        messageView = (TextView) findViewById(R.id.tv_message);
        messageView.setText(message);
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);
        // Shared by both buttons, so either one closes the dialog.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        leftButton.setOnClickListener(close);
        rightButton.setOnClickListener(close);
        if (!twoButtons) {
            // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
            leftButton.setVisibility(View.GONE);
        }
    }
}
