package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.yw.acsh.Login;
import com.yw.acsh.LoginMode;
import com.yw.acsh2.R;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.TrackingServer;

/**
 * Starts the app as a phone would: the tracking-server stand-in with its data, then App and the
 * launcher activity the manifest names, following each activity the app starts and printing its
 * name and the texts it shows. With -Dmode=1|2|3 -Dname=... -Dpassword=... it logs in through
 * LoginMode and Login against the stand-in, then starts the app again, which logs in by itself.
 * Run: mvn -q -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dmode=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Indexed by mode minus 1, so modes run 1 to 3. Another number throws
     * ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
     */
    private static final int[] MODE_BUTTONS = {R.id.btn_IMEI_login, R.id.btn_user_login, R.id.btn_car_plate_login};
    private final Application app = RuntimeEnvironment.getApplication();
    private TrackingServer server;
    private String toast;

    @Test
    public void start() throws Exception {
        // The data property, when set, replaces the sample data file.
        server = TrackingServer.start(0, Path.of(System.getProperty("data", "stubs/server/sample-data.json")));
        try {
            String mode = System.getProperty("mode");
            follow(mode);
            if (mode != null) {
                System.out.println("-- the app is started again");
                // The second run fills in no form, so any login there comes from what the first
                // run left behind.
                follow(null);
            }
        } finally {
            // The server is stopped even when a run throws.
            server.stop();
        }
    }

    /** Starts the launcher activity and each activity started after it; logs in once in the mode given. */
    private void follow(String mode) throws Exception {
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            // An intent without a component names no activity class to build, so following ends
            // here.
            if (next.getComponent() == null) {
                System.out.println("   (starts " + next + ", outside the app)");
                return;
            }
            // setup() takes the activity through create, start and resume, so its views exist
            // before print.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            print(screen);
            if (mode != null && screen instanceof LoginMode) {
                screen.findViewById(MODE_BUTTONS[Integer.parseInt(mode) - 1]).performClick();
            } else if (mode != null && screen instanceof Login) {
                ((EditText) screen.findViewById(R.id.et_name)).setText(System.getProperty("name", ""));
                ((EditText) screen.findViewById(R.id.et_pwd)).setText(System.getProperty("password", ""));
                ((EditText) screen.findViewById(R.id.et_server)).setText(server.serverPath());
                ((CheckBox) screen.findViewById(R.id.cb_privacy)).setChecked(true);
                System.out.println("   (logs in as " + System.getProperty("name") + " at " + server.serverPath() + ")");
                screen.findViewById(R.id.btn_login).performClick();
                // The mode is cleared so the form is filled and submitted only once, even if Login
                // appears again.
                mode = null;
            }
            next = nextStarted();
        }
    }

    /** Lets up to 10 s of looper time pass, with the web service's answers, until an activity is started. */
    private Intent nextStarted() throws InterruptedException {
        // 200 rounds of 50 ms of looper time come to 10 s. The 10 ms real sleep gives answers
        // arriving on other threads time to come in.
        for (int i = 0; i < 200; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            String latest = ShadowToast.getTextOfLatestToast();
            // A toast is printed only when its text differs from the last one printed, so a repeat
            // of the same text shows once.
            if (latest != null && !latest.equals(toast)) {
                System.out.println("   toast: " + latest);
                toast = latest;
            }
            if (next != null) return next;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Returning null ends follow: nothing was started within 10 s.
        return null;
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, shown in brackets.
            if (text.getText().length() > 0) System.out.println("   " + text.getText());
            else if (text.getHint() != null) System.out.println("   [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
