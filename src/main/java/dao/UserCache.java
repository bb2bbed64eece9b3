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
import model.ListItem;
import model.User;

/**
 * The user cache: the logged-in user and the sub-users under it, one row per user in the app's
 * database, keyed by UserID.
 */
public class UserCache {
    private final SQLiteDatabase db = DatabaseHelper.getDatabase();

    public User getUser(int userId) {
        List<User> users = query("UserID = ?", userId);
        return users.isEmpty() ? null : users.get(0);
    }

    public boolean exists(int userId) {
        return getUser(userId) != null;
    }

    public void insert(User user) {
        // REPLACE deletes the old row and inserts a fresh one. Text columns the User leaves null
        // come back NULL instead of keeping their stored values.
        db.insertWithOnConflict("user", null, toValues(user), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Writes only the given columns of one user. */
    public void updateUser(int userId, ContentValues values) {
        db.update("user", values, "UserID = ?", new String[] { String.valueOf(userId) });
    }

    /** Writes the user's fields over the stored row; fields it does not hold are kept. */
    public void updateUser(int userId, User user) {
        // The row is picked by userId, but the values also carry user.getUserId(). If the two
        // differ, the row's key is rewritten.
        updateUser(userId, toValues(user));
    }

    public void deleteAll() {
        db.delete("user", null, null);
    }

    /** The tree row of the user, or null when it is not cached. */
    public ListItem getUserNode(int userId) {
        User user = getUser(userId);
        return user == null ? null : node(user);
    }

    /** The tree rows of the users directly under the user (the logged-in user is its own parent). */
    public List<ListItem> getSubUserNodes(int userId) {
        List<ListItem> nodes = new ArrayList<ListItem>();
        // The logged-in user is stored as its own parent. The second condition keeps it out of its
        // own sub-user list.
        for (User user : query("ParentID = ? AND UserID <> ParentID", userId))
            nodes.add(node(user));
        return nodes;
    }

    private static ListItem node(User user) {
        ListItem node = new ListItem();
        // Type 0 marks a user row; ConnectionClient uses 1 for devices.
        node.type = 0;
        node.user = user;
        node.level = user.getLevel();
        // Every cached user needs a ParentID that parses as an int. Null or other text throws
        // NumberFormatException here.
        node.parentId = Integer.valueOf(user.getParentId());
        node.selected = "1".equals(user.getIsSelected());
        return node;
    }

    private List<User> query(String where, int id) {
        List<User> users = new ArrayList<User>();
        // UserID aliases rowid, so rows come in ascending UserID order.
        Cursor c = db.query("user", null, where, new String[] { String.valueOf(id) }, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                User u = new User();
                u.setUserId(number(c, "UserID"));
                u.setUserName(text(c, "UserName"));
                u.setLoginName(text(c, "LoginName"));
                u.setHeadImg(text(c, "HeadImg"));
                u.setFirstName(text(c, "FirstName"));
                u.setCellPhone(text(c, "CellPhone"));
                u.setPrimaryEmail(text(c, "PrimaryEmail"));
                u.setAddress(text(c, "Address"));
                u.setParentId(text(c, "ParentID"));
                u.setIsSelected(text(c, "IsSelected"));
                u.setLevel(number(c, "Level"));
                readFlags(c, u);
                users.add(u);
            }
        } finally {
            c.close();
        }
        return users;
    }

    /** The user's fields by column; unset text fields are left out. */
    private static ContentValues toValues(User u) {
        ContentValues v = new ContentValues();
        v.put("UserID", u.getUserId());
        // Unlike a device, Level is always written. Updating with a User whose level is 0
        // overwrites the stored level.
        v.put("Level", u.getLevel());
        putTexts(v, new String[][] { { "UserName", u.getUserName() }, { "LoginName", u.getLoginName() },
                { "HeadImg", u.getHeadImg() }, { "FirstName", u.getFirstName() }, { "CellPhone", u.getCellPhone() },
                { "PrimaryEmail", u.getPrimaryEmail() }, { "Address", u.getAddress() },
                { "ParentID", u.getParentId() }, { "IsSelected", u.getIsSelected() } });
        putFlags(v, u);
        return v;
    }
}
