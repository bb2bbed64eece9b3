/*
 * Plain data holder with no logic: each field is read and written only through its own getter and
 * setter, so nothing is checked, parsed or converted on the way in. The coordinate fields are
 * doubles, while course, speed and the time strings stay text exactly as they are set. address and
 * addressRequested change only when a caller sets them, apart from the rest of the position.
 */
package model;

/**
 * A device's position as GetLocation replies: carNowStatus is the state keyword (Move, Stop,
 * Offline, LoggedOff, Arrears), status the server's text about it. The address is looked up later.
 */
public class DeviceLocation {
    private int deviceId;
    private String deviceName;
    private String deviceUtcDate;
    /**
     * Stays 0.0 until set, as do longitude, oLat and oLng, because primitive double fields start
     * at zero.
     */
    private double latitude;
    private double longitude;
    private double oLat;
    private double oLng;
    /**
     * Kept as text, like speed, so a caller must parse it before doing arithmetic with it.
     */
    private String course;
    private String speed;
    private String carNowStatus;
    private String status;
    /**
     * Text as given, with no format imposed here.
     */
    private String carStopTime;
    /**
     * Null until a caller sets it, because setting the position fields never fills it.
     */
    private String address;
    /**
     * Starts false and is set independently of address, so it can be true while address is still
     * null.
     */
    private boolean addressRequested;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceUtcDate() {
        return deviceUtcDate;
    }

    public void setDeviceUtcDate(String deviceUtcDate) {
        this.deviceUtcDate = deviceUtcDate;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getOLat() {
        return oLat;
    }

    public void setOLat(double oLat) {
        this.oLat = oLat;
    }

    public double getOLng() {
        return oLng;
    }

    public void setOLng(double oLng) {
        this.oLng = oLng;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getCarNowStatus() {
        return carNowStatus;
    }

    public void setCarNowStatus(String carNowStatus) {
        this.carNowStatus = carNowStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCarStopTime() {
        return carStopTime;
    }

    public void setCarStopTime(String carStopTime) {
        this.carStopTime = carStopTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isAddressRequested() {
        return addressRequested;
    }

    public void setAddressRequested(boolean addressRequested) {
        this.addressRequested = addressRequested;
    }
}
