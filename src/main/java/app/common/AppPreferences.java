/*
 * Wraps the app's private "config" SharedPreferences file behind one lazily created shared
 * instance. Every put commits immediately, and every get falls back to false, 0 or "" when the key
 * is missing. The constructor takes its context from App.getInstance(), so that application object
 * must exist before the first getInstance call. The login-scoped keys embed the currently stored
 * "LoginMode" value, so changing "LoginMode" switches which set of values putLoginInt and
 * getLoginInt see.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.yw.acsh.App;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppPreferences {

    private Context context;
    private SharedPreferences prefs;
    private static AppPreferences instance;
    private static Lock lock = new ReentrantLock();

    public String packageName = null;
    public static String wechatAppId = "YOUR_WECHAT_APP_ID";
    public static boolean flagEnabled = false;

    /**
     * The lock makes concurrent first calls create only one instance; later calls still take the
     * lock before returning it.
     */
    public static AppPreferences getInstance() {
        lock.lock();
        if (instance == null) {
            instance = new AppPreferences();
        }
        lock.unlock();
        return instance;
    }

    public AppPreferences() {
        context = App.getInstance().getApplicationContext();
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        try {
            // If the lookup fails, the stack trace is printed and packageName stays null.
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void putBoolean(String key, boolean value) {
        // commit() writes synchronously and blocks the caller until the write finishes, unlike
        // apply().
        prefs.edit().putBoolean(key, value).commit();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void putLoginInt(String key, int id, int value) {
        // Builds the key from the stored mode, for example key "Speed", LoginMode 1, id 7 gives
        // "SpeedLoginMode1ID7"; LoginMode defaults to 0 when unset.
        prefs.edit().putInt(key + "LoginMode" + getInt("LoginMode") + "ID" + id, value).commit();
    }

    public void putIdString(String key, int id, String value) {
        // For example key "Name", id 3 gives "NameID3".
        prefs.edit().putString(key + "ID" + id, value).commit();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void putPrefixedString(String key, String prefix, String value) {
        // The two parts are joined with no separator, so "ab"+"c" and "a"+"bc" name the same
        // entry.
        prefs.edit().putString(key + prefix, value).commit();
    }

    public boolean getBoolean(String key) {
       return prefs.getBoolean(key, false);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public int getLoginInt(String key, int id) {
        return prefs.getInt(key + "LoginMode" + getInt("LoginMode") + "ID" + id, 0);
    }

    public String getPushId() {
        // Same entry as getString("PushId").
        return prefs.getString("PushId", "");
    }

    public String getString(String key) {
       return prefs.getString(key, "");
    }

    public String getIdString(String key, int id) {
       return prefs.getString(key + "ID" + id, "");
    }

    public String getPrefixedString(String key, String prefix) {
        return prefs.getString(key + prefix, "");
    }

    public boolean isEnabled() {
        return false;
    }
}
