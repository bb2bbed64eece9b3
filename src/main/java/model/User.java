/*
 * User record layered on TreeMember, so every user also carries the parent id, tick state, depth
 * and alarm switches defined there. Its own fields are plain getters and setters with no checks.
 * loaded is the only state flag: it starts false for each new object and changes only when a
 * caller sets it.
 */
package model;

/**
 * A user account (GetUserInfo, the UserList of GetDeviceList), kept in the user cache; loaded
 * tells that its sub-users and devices are in the caches.
 */
public class User extends TreeMember {
    /**
     * 0 until set, because a primitive int field starts at zero.
     */
    private int userId;
    private String userName;
    private String loginName;
    private String headImg;
    private String firstName;
    private String cellPhone;
    private String primaryEmail;
    private String address;
    /**
     * False on a fresh object, so a newly built user reads as not yet having its sub-users and
     * devices in the caches.
     */
    private boolean loaded;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    public void setPrimaryEmail(String primaryEmail) {
        this.primaryEmail = primaryEmail;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
