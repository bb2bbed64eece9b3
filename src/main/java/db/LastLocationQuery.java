/*
 * Keeps one last location per device in the last_location table. saveLocation writes every column
 * of a DeviceLocation, and query rebuilds one from the row. DatabaseHelper.init must have run
 * before an instance is made, since the database is fetched when the field is set.
 */
package db;

import static db.DatabaseHelper.number;
import static db.DatabaseHelper.real;
import static db.DatabaseHelper.text;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import model.DeviceLocation;

/**
 * The last-location cache: the last position the server gave for each device, one row per
 * device in the app's database.
 */
public class LastLocationQuery {
    private final SQLiteDatabase db = DatabaseHelper.getDatabase();

    /** Stores the location in place of the device's previous one. */
    public void saveLocation(DeviceLocation location) {
        ContentValues v = new ContentValues();
        v.put("DeviceID", location.getDeviceId());
        v.put("DeviceName", location.getDeviceName());
        v.put("DeviceUtcDate", location.getDeviceUtcDate());
        v.put("Latitude", location.getLatitude());
        v.put("Longitude", location.getLongitude());
        v.put("OLat", location.getOLat());
        v.put("OLng", location.getOLng());
        v.put("Course", location.getCourse());
        v.put("Speed", location.getSpeed());
        v.put("CarNowStatus", location.getCarNowStatus());
        v.put("Status", location.getStatus());
        v.put("CarStopTime", location.getCarStopTime());
        // DeviceID is the primary key, so the replace drops the device's earlier row and the table
        // never holds two rows for one device.
        db.insertWithOnConflict("last_location", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The device's last location, or null when none is stored. */
    public DeviceLocation query(int deviceId) {
        Cursor c = db.query("last_location", null, "DeviceID = ?", new String[] { String.valueOf(deviceId) },
                null, null, null);
        try {
            // No row for the device gives null; the finally block still closes the cursor on this
            // return.
            if (!c.moveToFirst())
                return null;
            DeviceLocation l = new DeviceLocation();
            l.setDeviceId(number(c, "DeviceID"));
            l.setDeviceName(text(c, "DeviceName"));
            l.setDeviceUtcDate(text(c, "DeviceUtcDate"));
            l.setLatitude(real(c, "Latitude"));
            l.setLongitude(real(c, "Longitude"));
            // Both coordinate pairs, Latitude/Longitude and OLat/OLng, are stored and read back as
            // separate REAL columns.
            l.setOLat(real(c, "OLat"));
            l.setOLng(real(c, "OLng"));
            l.setCourse(text(c, "Course"));
            l.setSpeed(text(c, "Speed"));
            l.setCarNowStatus(text(c, "CarNowStatus"));
            l.setStatus(text(c, "Status"));
            l.setCarStopTime(text(c, "CarStopTime"));
            return l;
        } finally {
            c.close();
        }
    }
}
