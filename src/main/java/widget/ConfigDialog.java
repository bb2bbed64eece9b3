/*
 * Dialog built entirely in its constructor: it sets the title and binds the OK and cancel buttons.
 * OK runs the one stored listener, if any, and then cancels the dialog, while cancel only cancels.
 * setOnOKClickListener can be called at any time before OK is tapped.
 */
package widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.yw.acsh2.R;

/**
 * Titled OK/cancel dialog; OK runs the listener and closes. contentText starts hidden.
 */
public class ConfigDialog extends Dialog {
    public interface OnOkClickListener {
        void onOkClick();
    }

    public TextView contentText;
    public Button okButton;
    public Button cancelButton;
    private OnOkClickListener listener;

    public ConfigDialog(Activity activity, String title) {
        super(activity, R.style.transparentFrameWindowStyle);
        setContentView(R.layout.dialog_config);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        contentText = (TextView) findViewById(R.id.tv_content);
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, OK behaves like cancel.
                if (listener != null) {
                    listener.onOkClick();
                }
                // Runs after the listener, so the listener still sees the dialog open. cancel()
                // also fires any OnCancelListener, for OK as well as for cancel.
                cancel();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /**
     * Holds one listener only; each call replaces the previous one.
     */
    public void setOnOKClickListener(OnOkClickListener listener) {
        this.listener = listener;
    }
}
