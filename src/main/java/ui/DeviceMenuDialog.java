package ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.yw.acsh2.R;

/**
 * A titled menu of three rows; the caller gives each row its text and action.
 */
public class DeviceMenuDialog extends Dialog {
    /**
     * The buttons get no listeners here. The caller sets each row's text and action and closes the
     * dialog itself.
     */
    public Button firstButton;
    public Button secondButton;
    public Button thirdButton;

    public DeviceMenuDialog(Activity activity, String title) {
        super(activity, R.style.transparentFrameWindowStyle);
        setContentView(R.layout.dialog_device_menu);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        firstButton = (Button) findViewById(R.id.btn_first);
        secondButton = (Button) findViewById(R.id.btn_second);
        thirdButton = (Button) findViewById(R.id.btn_third);
    }
}
