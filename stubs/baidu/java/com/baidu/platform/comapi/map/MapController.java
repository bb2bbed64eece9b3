// Stand-in for the Baidu map SDK's MapController: joins a map view to its gesture detectors, with
// the map event listeners and the current camera as an InnerMapStatus.
package com.baidu.platform.comapi.map;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapsdkplatform.comapi.map.InnerMapStatus;

import java.util.ArrayList;
import java.util.List;

public class MapController {
    private final MapView mapView;
    private final List<MapEventListener> listeners = new ArrayList<MapEventListener>();

    public MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public MapView getMapView() {
        return mapView;
    }

    public List<MapEventListener> getListeners() {
        return listeners;
    }

    public InnerMapStatus getMapStatusInner() {
        MapStatus status = mapView.getMap().getMapStatus();
        return new InnerMapStatus(status.target.latitude, status.target.longitude, status.zoom);
    }
}
