/*
 * Dialog with a title, one text field and confirm and cancel buttons. Confirm passes the field's
 * text to the stored listener and dismisses the dialog, while cancel cancels it. The second
 * constructor builds everything through the first one and then only changes the field's input
 * type.
 */
package widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.yw.acsh2.R;

/**
 * One-field edit dialog: OK hands the entered text to the listener and closes.
 */
public class EditDialog extends Dialog {
    public interface OnEtClickListener {
        void onEtClick(String text);
    }

    public EditText editText;
    private OnEtClickListener listener;

    public EditDialog(Activity activity, int titleResId) {
        super(activity, R.style.transparentFrameWindowStyle);
        setContentView(R.layout.dialog_edit);
        ((TextView) findViewById(R.id.tv_title)).setText(titleResId);
        editText = (EditText) findViewById(R.id.et_content);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The text is passed untrimmed and may be empty; the listener must check it.
                    listener.onEtClick(editText.getText().toString());
                }
                // dismiss() rather than cancel(), so an OnCancelListener fires only from the
                // cancel button and not after a confirmed edit.
                dismiss();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    public EditDialog(Activity activity, int titleResId, int inputType) {
        // The whole dialog is built first, so editText exists before its input type is replaced
        // below.
        this(activity, titleResId);
        editText.setInputType(inputType);
    }

    /**
     * Prefills the field, for example with the current value before an edit.
     */
    public void setText(String text) {
        editText.setText(text);
    }

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    public void setOnETClickListener(OnEtClickListener listener) {
        this.listener = listener;
    }
}
