// Stand-in for the Baidu map SDK's Projection: converts between points and screen pixels of the
// map view, with a Web Mercator world 256 * 2^zoom pixels wide centred on the camera.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
    private final MapStatus status;
    private final int width;
    private final int height;
    private final double world;

    Projection(MapStatus status, int width, int height) {
        this.status = status;
        this.width = width;
        this.height = height;
        this.world = 256 * Math.pow(2, status.zoom);
    }

    private double x(double lng) {
        return (lng + 180) / 360 * world;
    }

    private double y(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(x(p.longitude) - x(status.target.longitude) + width / 2.0),
                (int) Math.round(y(p.latitude) - y(status.target.latitude) + height / 2.0));
    }

    public LatLng fromScreenLocation(Point p) {
        double wx = p.x - width / 2.0 + x(status.target.longitude);
        double wy = p.y - height / 2.0 + y(status.target.latitude);
        double lat = 90 - 360 * Math.atan(Math.exp((wy / world - 0.5) * 2 * Math.PI)) / Math.PI;
        return new LatLng(lat, wx / world * 360 - 180);
    }
}
