/*
 * Stores and reads devices in the device table, turning each row into a Device and each Device
 * into column values. Reads go through query, which maps every column including the shared flag
 * columns. Writes go through toValues, which leaves out unset text fields and a zero level so that
 * updates keep what is stored. getDeviceNodes wraps the devices under one user as tree rows.
 * DatabaseHelper.init must have run before an instance is made, because the database is fetched
 * when the field is set.
 */
package dao;

import static db.DatabaseHelper.number;
import static db.DatabaseHelper.putFlags;
import static db.DatabaseHelper.putTexts;
import static db.DatabaseHelper.readFlags;
import static db.DatabaseHelper.text;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import db.DatabaseHelper;
import model.Device;
import model.ListItem;

/**
 * The device cache: one row per device in the app's database, keyed by DeviceId.
 */
public class ConnectionClient {
    private final SQLiteDatabase db = DatabaseHelper.getDatabase();

    public Device getDevice(int deviceId) {
        List<Device> devices = query("DeviceId = ?", deviceId);
        // DeviceId is the primary key, so the list holds at most one device.
        return devices.isEmpty() ? null : devices.get(0);
    }

    public boolean exists(int deviceId) {
        return getDevice(deviceId) != null;
    }

    public void insert(Device device) {
        // A replace deletes any row with the same DeviceId and inserts the new one. Columns left
        // out by toValues therefore become NULL, or 0 for Level, instead of keeping their old
        // values.
        db.insertWithOnConflict("device", null, toValues(device), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Writes only the given columns of one device. */
    public void updateDevice(int deviceId, ContentValues values) {
        db.update("device", values, "DeviceId = ?", new String[] { String.valueOf(deviceId) });
    }

    /** Writes the device's fields over its stored row; fields it does not hold are kept. */
    public void updateDevice(Device device) {
        // DeviceId, Model and ShowDW are always written, so a Device whose model is 0 overwrites
        // the stored model with 0.
        updateDevice(device.getDeviceId(), toValues(device));
    }

    public void deleteAll() {
        db.delete("device", null, null);
    }

    public void deleteDevice(int deviceId) {
        db.delete("device", "DeviceId = ?", new String[] { String.valueOf(deviceId) });
    }

    /** Deletes the devices that sit directly under the user. */
    public void deleteByParent(int userId) {
        db.delete("device", "ParentId = ?", new String[] { String.valueOf(userId) });
    }

    /** The tree rows of the devices directly under the user. */
    public List<ListItem> getDeviceNodes(int userId) {
        List<ListItem> nodes = new ArrayList<ListItem>();
        for (Device device : query("ParentId = ?", userId)) {
            ListItem node = new ListItem();
            // Type 1 marks a device row; the user rows built in the user cache use type 0.
            node.type = 1;
            node.device = device;
            node.level = device.getLevel();
            node.parentId = userId;
            // Only the exact text "1" selects the row; NULL or any other value leaves it
            // unselected.
            node.selected = "1".equals(device.getIsSelected());
            nodes.add(node);
        }
        return nodes;
    }

    private List<Device> query(String where, int id) {
        List<Device> devices = new ArrayList<Device>();
        // DeviceId is an INTEGER PRIMARY KEY and so stands for the rowid, which makes the rows
        // come back in rising DeviceId order.
        Cursor c = db.query("device", null, where, new String[] { String.valueOf(id) }, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                Device d = new Device();
                d.setDeviceId(number(c, "DeviceId"));
                d.setDeviceName(text(c, "DeviceName"));
                d.setCellPhone(text(c, "CellPhone"));
                d.setSerialNumber(text(c, "SerialNumber"));
                d.setCarNum(text(c, "CarNum"));
                d.setHireExpireDate(text(c, "HireExpireDate"));
                d.setModelName(text(c, "ModelName"));
                d.setModel(number(c, "Model"));
                d.setShowDW(number(c, "ShowDW"));
                d.setPhoneNum(text(c, "PhoneNum"));
                d.setCarUserName(text(c, "CarUserName"));
                d.setCarNowStatus(text(c, "CarNowStatus"));
                d.setParentId(text(c, "ParentId"));
                d.setIsSelected(text(c, "IsSelected"));
                d.setLevel(number(c, "Level"));
                readFlags(c, d);
                devices.add(d);
            }
        } finally {
            // Closing in finally also frees the cursor when a column lookup throws.
            c.close();
        }
        return devices;
    }

    /** The device's fields by column; unset text fields and level 0 (not placed in the tree) are left out. */
    private static ContentValues toValues(Device d) {
        ContentValues v = new ContentValues();
        v.put("DeviceId", d.getDeviceId());
        v.put("Model", d.getModel());
        v.put("ShowDW", d.getShowDW());
        // Example: a device with level 0 that updates a row stored at level 2 leaves the row at
        // level 2.
        if (d.getLevel() != 0)
            v.put("Level", d.getLevel());
        putTexts(v, new String[][] { { "DeviceName", d.getDeviceName() }, { "CellPhone", d.getCellPhone() },
                { "SerialNumber", d.getSerialNumber() }, { "CarNum", d.getCarNum() },
                { "HireExpireDate", d.getHireExpireDate() }, { "ModelName", d.getModelName() },
                { "PhoneNum", d.getPhoneNum() }, { "CarUserName", d.getCarUserName() },
                { "CarNowStatus", d.getCarNowStatus() }, { "ParentId", d.getParentId() },
                { "IsSelected", d.getIsSelected() } });
        putFlags(v, d);
        return v;
    }
}
