/*
 * A serializable record of one device alarm: the alarm and device ids, the device name, a time
 * string, a notification type number, the message text and a position as two doubles. Each field
 * is read and written through a plain getter and setter with no checks, and because the class is
 * Serializable an instance can travel whole in a Bundle or Intent extra.
 */
package bean;

import java.io.Serializable;

/**
 * An alarm message of a device (GetExceptionMessage).
 */
public class DeviceMessage implements Serializable {
    /**
     * Fields left unset keep Java's defaults: 0 for the ints and doubles, null for the strings.
     */
    private int exceptionID;
    private int deviceID;
    private String deviceName;
    private String deviceUTCTime;
    private int notificationType;
    private String message;
    /**
     * Latitude and longitude together give where the alarm happened; an unset pair reads as 0.0,
     * 0.0.
     */
    private double lat;
    private double lng;

    public int getExceptionID() {
        return exceptionID;
    }

    public void setExceptionID(int exceptionID) {
        this.exceptionID = exceptionID;
    }

    public int getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(int deviceID) {
        this.deviceID = deviceID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceUTCTime() {
        return deviceUTCTime;
    }

    public void setDeviceUTCTime(String deviceUTCTime) {
        this.deviceUTCTime = deviceUTCTime;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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
}
