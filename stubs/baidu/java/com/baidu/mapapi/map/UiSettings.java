// Stand-in for the Baidu map SDK's UiSettings: whether touch gestures move the map and whether the
// compass shows.
package com.baidu.mapapi.map;

public class UiSettings {
    boolean gesturesEnabled = true;
    boolean compassEnabled = true;

    /**
     * One flag covers every gesture here. The SDK keeps scroll, zoom, rotate and overlook gestures
     * apart.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
