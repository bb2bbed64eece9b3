/*
 * Plain geofence record whose getters and setters only store and return values. The centre is a
 * latitude/longitude pair of doubles with an integer radius. The alarm switches entry and exit are
 * kept as strings rather than booleans, so callers compare them with "1". Implementing
 * Serializable lets a whole fence be written with Java serialization, for example as an Intent
 * extra.
 */
package model;

import java.io.Serializable;

/**
 * A geofence of a device (GetGeofenceList); entry and exit are "1" when they alarm.
 */
public class GeoFence implements Serializable {
    private int geofenceID;
    private String fenceName;
    /**
     * Kept as text as given; no set of allowed values is enforced here.
     */
    private String geoFenceType;
    private double latitude;
    private double longitude;
    /**
     * An int, so any fraction is lost before it reaches this field; 0 until set.
     */
    private int radius;
    /**
     * Any value other than "1", including null, means no alarm, as does the same value in exit.
     */
    private String entry;
    private String exit;
    private String createdTime;

    public int getGeofenceID() {
        return geofenceID;
    }

    public void setGeofenceID(int geofenceID) {
        this.geofenceID = geofenceID;
    }

    public String getFenceName() {
        return fenceName;
    }

    public void setFenceName(String fenceName) {
        this.fenceName = fenceName;
    }

    public String getGeoFenceType() {
        return geoFenceType;
    }

    public void setGeoFenceType(String geoFenceType) {
        this.geoFenceType = geoFenceType;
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

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public String getExit() {
        return exit;
    }

    public void setExit(String exit) {
        this.exit = exit;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }
}
