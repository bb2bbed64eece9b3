/*
 * Holds one track point as plain fields with getters and setters and no logic of its own.
 */
package entity;

/**
 * A point of a device's track (GetDevicesHistory); status is its CarNowStatus keyword, mileage the
 * distance from the first point in metres.
 */
public class TrackPoint {
    private int locationId;
    private String deviceUtcDate;
    /**
     * Coordinates are doubles and stay 0 until set.
     */
    private double lat;
    private double lng;
    /**
     * Speed and course are kept as text, not as numbers.
     */
    private String speed;
    private String course;
    /**
     * The status keyword is held as a string; this class does not check it against any set of
     * values.
     */
    private String status;
    private String stopTimeMinute;
    private String dataType;
    /**
     * Mileage is a double, so fractions of a metre are kept.
     */
    private double mileage;

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getDeviceUtcDate() {
        return deviceUtcDate;
    }

    public void setDeviceUtcDate(String deviceUtcDate) {
        this.deviceUtcDate = deviceUtcDate;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStopTimeMinute(String stopTimeMinute) {
        this.stopTimeMinute = stopTimeMinute;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public double getMileage() {
        return mileage;
    }

    public void setMileage(double mileage) {
        this.mileage = mileage;
    }
}
