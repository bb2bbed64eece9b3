/*
 * Creates the three cache tables on first open and hands out one shared writable database to the
 * cache classes. It also holds the cursor and ContentValues helpers they share. text, number and
 * real read a column by name, and putTexts writes only set text values. putFlags and readFlags
 * move the eleven flag columns that the device and user tables both carry. init must run before
 * getDatabase, which reads the instance set there.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import model.TreeMember;

/**
 * The app's database: the device, user and last-location caches. Column names are the server's
 * field names. App.onCreate gives it the application context.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Appended to both the device and user table definitions, so every column named here must also
     * appear in putFlags and readFlags.
     */
    private static final String FLAGS = ", IsSOS TEXT, IsVibrate TEXT, IsOffLine TEXT, IsLowbat TEXT,"
            + " IsPowerOff TEXT, IsEnter TEXT, IsExit TEXT, IsExpired TEXT, IsOpen TEXT, IsSound TEXT,"
            + " IsShake TEXT";
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        // onCreate runs only when cache.db does not yet exist; the version stays 1.
        super(context, "cache.db", null, 1);
    }

    public static void init(Context context) {
        instance = new DatabaseHelper(context);
    }

    public static SQLiteDatabase getDatabase() {
        // SQLiteOpenHelper opens the database on the first call and returns the same open database
        // afterwards.
        return instance.getWritableDatabase();
    }

    public static String text(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no such
        // column.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    public static int number(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    public static double real(Cursor c, String column) {
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }

    /** Puts the text fields whose value is set, by column. */
    public static void putTexts(ContentValues values, String[][] columnsAndValues) {
        // Each pair is column then value. Example: {{"A","x"},{"B",null}} puts only A, so an
        // update leaves B as stored, while an empty string is still written.
        for (String[] t : columnsAndValues)
            if (t[1] != null)
                values.put(t[0], t[1]);
    }

    public static void putFlags(ContentValues v, TreeMember f) {
        putTexts(v, new String[][] { { "IsSOS", f.getIsSOS() }, { "IsVibrate", f.getIsVibrate() },
                { "IsOffLine", f.getIsOffLine() }, { "IsLowbat", f.getIsLowbat() },
                { "IsPowerOff", f.getIsPowerOff() }, { "IsEnter", f.getIsEnter() }, { "IsExit", f.getIsExit() },
                { "IsExpired", f.getIsExpired() }, { "IsOpen", f.getIsOpen() }, { "IsSound", f.getIsSound() },
                { "IsShake", f.getIsShake() } });
    }

    public static void readFlags(Cursor c, TreeMember f) {
        f.setIsSOS(text(c, "IsSOS"));
        f.setIsVibrate(text(c, "IsVibrate"));
        f.setIsOffLine(text(c, "IsOffLine"));
        f.setIsLowbat(text(c, "IsLowbat"));
        f.setIsPowerOff(text(c, "IsPowerOff"));
        f.setIsEnter(text(c, "IsEnter"));
        f.setIsExit(text(c, "IsExit"));
        f.setIsExpired(text(c, "IsExpired"));
        f.setIsOpen(text(c, "IsOpen"));
        f.setIsSound(text(c, "IsSound"));
        f.setIsShake(text(c, "IsShake"));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Level defaults to 0, so a row inserted without a Level value, as the device cache does
        // for level 0, reads back 0.
        db.execSQL("CREATE TABLE device (DeviceId INTEGER PRIMARY KEY, DeviceName TEXT, CellPhone TEXT,"
                + " SerialNumber TEXT, CarNum TEXT, HireExpireDate TEXT, ModelName TEXT, Model INTEGER,"
                + " ShowDW INTEGER, PhoneNum TEXT, CarUserName TEXT, CarNowStatus TEXT, ParentId TEXT,"
                + " IsSelected TEXT, Level INTEGER DEFAULT 0" + FLAGS + ")");
        db.execSQL("CREATE TABLE user (UserID INTEGER PRIMARY KEY, UserName TEXT, LoginName TEXT,"
                + " HeadImg TEXT, FirstName TEXT, CellPhone TEXT, PrimaryEmail TEXT, Address TEXT,"
                + " ParentID TEXT, IsSelected TEXT, Level INTEGER DEFAULT 0" + FLAGS + ")");
        db.execSQL("CREATE TABLE last_location (DeviceID INTEGER PRIMARY KEY, DeviceName TEXT,"
                + " DeviceUtcDate TEXT, Latitude REAL, Longitude REAL, OLat REAL, OLng REAL, Course TEXT,"
                + " Speed TEXT, CarNowStatus TEXT, Status TEXT, CarStopTime TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one.
    }
}
