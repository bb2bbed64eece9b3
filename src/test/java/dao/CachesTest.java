/*
 * Robolectric tests of the local caches: UserCache for users, ConnectionClient for devices and
 * LastLocationQuery for last positions, plus App.getUserList, which builds the drawer list from
 * those rows. Each test builds rows with the user and device helpers, writes them, then reads them
 * back directly or through App and checks single fields. The login test stores the selected user
 * id in AppPreferences and clears App's user list before asking for it.
 */
package dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.AppPreferences;
import com.yw.acsh.App;
import db.LastLocationQuery;
import model.Device;
import model.DeviceLocation;
import model.ListItem;
import model.User;

@RunWith(RobolectricTestRunner.class)
public class CachesTest {
    private UserCache users;
    private ConnectionClient devices;

    @Before
    public void openDatabase() {
        users = new UserCache();
        devices = new ConnectionClient();
    }

    /**
     * A user row named "user"+id and unselected ("0"); parent is the parent's id as a string, null
     * for the login user.
     */
    private static User user(int id, String parent, int level) {
        User u = new User();
        u.setUserId(id);
        u.setUserName("user" + id);
        u.setParentId(parent);
        u.setIsSelected("0");
        u.setLevel(level);
        return u;
    }

    /**
     * Every device here is selected ("1"), at level 2 and named "car"+id; parent is the owning
     * user's id as a string.
     */
    private static Device device(int id, String parent) {
        Device d = new Device();
        d.setDeviceId(id);
        d.setDeviceName("car" + id);
        d.setParentId(parent);
        d.setIsSelected("1");
        d.setLevel(2);
        return d;
    }

    @Test
    public void loginCachesGiveTheDrawerTreeOfTheSelectedUser() {
        // Loading: GetUserInfo, then GetDeviceList (its UserList holds the user itself again).
        User login = user(1, null, 0);
        login.setFirstName("Ann");
        users.deleteAll();
        users.insert(login);
        devices.deleteAll();
        devices.insert(device(10, "1"));
        devices.insert(device(11, "2"));
        // The replacement has parent "0" but no first name, and the test later expects "Ann" to
        // remain, so updateUser must keep columns the new object leaves unset.
        users.updateUser(1, user(1, "0", 0));
        users.insert(user(2, "1", 1));

        AppPreferences.getInstance().putInt("SelectUserID", 1);
        App.clearUserList();
        List<ListItem> list = App.getUserList();

        // Expected order: user 1 as root, its child user 2, then device 10; device 11, whose
        // parent is user 2, is not expected.
        assertEquals(3, list.size());
        assertEquals(1, list.get(0).user.getUserId());
        assertTrue(list.get(0).user.isLoaded());
        // 0 comes from the parent "0" written by updateUser.
        assertEquals(0, list.get(0).parentId);
        assertEquals("Ann", users.getUser(1).getFirstName());
        // Type 0 is expected for a user entry.
        assertEquals(0, list.get(1).type);
        assertEquals(2, list.get(1).user.getUserId());
        assertEquals(1, list.get(1).level);
        assertEquals(10, list.get(2).device.getDeviceId());
        assertEquals(1, list.get(2).parentId);
        assertTrue(list.get(2).selected);
    }

    @Test
    public void lastLocationIsNullForAnUnknownDeviceAndTheNewestOtherwise() {
        LastLocationQuery locations = new LastLocationQuery();
        DeviceLocation location = new DeviceLocation();
        location.setDeviceId(5);
        location.setCarNowStatus("Stop");
        // The same object is saved twice for device 5, changed in between; the second save's
        // values are expected back.
        locations.saveLocation(location);
        location.setCarNowStatus("Move");
        location.setStatus("ACC on");
        locations.saveLocation(location);

        // Device 6 was never saved.
        assertNull(locations.query(6));
        assertEquals("Move", locations.query(5).getCarNowStatus());
        assertEquals("ACC on", locations.query(5).getStatus());
    }

    @Test
    public void updatesChangeOnlyTheColumnsTheyHold() {
        Device stored = device(10, "1");
        stored.setIsSOS("1");
        stored.setCellPhone("123");
        devices.insert(stored);

        ContentValues values = new ContentValues();
        values.put("IsSOS", "0");
        // ContentValues carry only IsSOS, so only that column is expected to change.
        devices.updateDevice(10, values);
        Device fromServer = new Device(); // More: GetDeviceInfo has no tree fields
        fromServer.setDeviceId(10);
        fromServer.setDeviceName("renamed");
        // The object has only id and name; the asserts expect parent "1" and level 2 to survive,
        // so unset fields must not overwrite stored columns.
        devices.updateDevice(fromServer);

        Device d = devices.getDevice(10);
        assertEquals("0", d.getIsSOS());
        assertEquals("123", d.getCellPhone());
        assertEquals("renamed", d.getDeviceName());
        assertEquals("1", d.getParentId());
        assertEquals(2, d.getLevel());
    }

    @Test
    public void deleteByParentRemovesOnlyThatUsersDevices() {
        devices.insert(device(10, "1"));
        devices.insert(device(11, "2"));
        devices.insert(device(12, "1"));

        // Devices 10 and 12 have parent "1" and should go; device 11 has parent "2" and should
        // stay.
        devices.deleteByParent(1);

        assertNull(devices.getDevice(10));
        assertNull(devices.getDevice(12));
        assertEquals("car11", devices.getDevice(11).getDeviceName());
    }
}
