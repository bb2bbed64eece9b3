package widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts made from the application context, so a service or a Handler can show them as well as
 * an activity.
 */
public class ToastUtils {
    private static Context context;

    /**
     * App.onCreate hands its context here before anything shows a toast.
     */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static Toast makeText(int resId) {
        return Toast.makeText(context, resId, Toast.LENGTH_SHORT);
    }

    public static Toast makeText(String text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }
}
