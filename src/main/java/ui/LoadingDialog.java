/*
 * Dialog that inflates the loading layout once in its constructor and keeps the message view.
 * Callers then change only the text with setMessage.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.yw.acsh2.R;

/**
 * Progress spinner with a message, shown while a request runs.
 */
public class LoadingDialog extends Dialog {
    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.transparentFrameWindowStyle);
        setContentView(R.layout.dialog_loading);
        messageView = (TextView) findViewById(R.id.tv_message);
    }

    /**
     * Only a shorthand for the constructor; each call builds a new dialog.
     */
    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context);
    }

    /**
     * The text can be changed while the dialog is showing.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }
}
