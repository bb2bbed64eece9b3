package widget;

import android.widget.Toast;

import com.yw.acsh.App;

/**
 * Toasts made from the application context, so a service or a Handler can show them as well as
 * an activity.
 */
public class ToastUtils {

    public static Toast makeText(int resId) {
        // Only builds the toast. The caller must still call show().
        return Toast.makeText(App.getInstance().getContext(), resId, Toast.LENGTH_SHORT);
    }

    public static Toast makeText(String text) {
        return Toast.makeText(App.getInstance().getContext(), text, Toast.LENGTH_SHORT);
    }
}
