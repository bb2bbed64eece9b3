// Stand-in for the Baidu map SDK's InnerMapStatus: a snapshot of the camera (centre and zoom) that
// the map controller hands to map event listeners.
package com.baidu.mapsdkplatform.comapi.map;

public class InnerMapStatus {
    public final double centerLatitude;
    public final double centerLongitude;
    public final float zoom;

    public InnerMapStatus(double centerLatitude, double centerLongitude, float zoom) {
        this.centerLatitude = centerLatitude;
        this.centerLongitude = centerLongitude;
        this.zoom = zoom;
    }
}
