package model;

/**
 * A user or a device of the user tree: the user it sits under, whether it is ticked ("1"), its
 * depth in the tree, and the alarm and notification switches it holds on the server, "1" for on:
 * SOS, vibration, offline, low battery, power off, fence entry and exit, expiry, and
 * notifications on (IsOpen), with sound, with vibration (IsShake).
 */
public abstract class TreeMember {
    /**
     * Held as text while User.getUserId is an int, so compare it with String.valueOf of the id.
     */
    private String parentId;
    /**
     * "1" means ticked. Null or any other value means not ticked.
     */
    private String isSelected;
    private int level;
    /**
     * Every switch is "1" for on and null until set. Test with "1".equals(field) so an unset
     * switch reads as off without throwing.
     */
    private String isSOS;
    private String isVibrate;
    private String isOffLine;
    private String isLowbat;
    private String isPowerOff;
    private String isEnter;
    private String isExit;
    private String isExpired;
    /**
     * IsOpen turns notifications on, and isSound and isShake say how they alert. isShake is
     * separate from isVibrate, which is the vibration alarm.
     */
    private String isOpen;
    private String isSound;
    private String isShake;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(String isSelected) {
        this.isSelected = isSelected;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getIsSOS() {
        return isSOS;
    }

    public void setIsSOS(String isSOS) {
        this.isSOS = isSOS;
    }

    public String getIsVibrate() {
        return isVibrate;
    }

    public void setIsVibrate(String isVibrate) {
        this.isVibrate = isVibrate;
    }

    public String getIsOffLine() {
        return isOffLine;
    }

    public void setIsOffLine(String isOffLine) {
        this.isOffLine = isOffLine;
    }

    public String getIsLowbat() {
        return isLowbat;
    }

    public void setIsLowbat(String isLowbat) {
        this.isLowbat = isLowbat;
    }

    public String getIsPowerOff() {
        return isPowerOff;
    }

    public void setIsPowerOff(String isPowerOff) {
        this.isPowerOff = isPowerOff;
    }

    public String getIsEnter() {
        return isEnter;
    }

    public void setIsEnter(String isEnter) {
        this.isEnter = isEnter;
    }

    public String getIsExit() {
        return isExit;
    }

    public void setIsExit(String isExit) {
        this.isExit = isExit;
    }

    public String getIsExpired() {
        return isExpired;
    }

    public void setIsExpired(String isExpired) {
        this.isExpired = isExpired;
    }

    public String getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(String isOpen) {
        this.isOpen = isOpen;
    }

    public String getIsSound() {
        return isSound;
    }

    public void setIsSound(String isSound) {
        this.isSound = isSound;
    }

    public String getIsShake() {
        return isShake;
    }

    public void setIsShake(String isShake) {
        this.isShake = isShake;
    }
}
