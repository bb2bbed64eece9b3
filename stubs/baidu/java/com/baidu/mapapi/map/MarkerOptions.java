// Stand-in for the Baidu map SDK's MarkerOptions: builds a Marker (position, icon, title, anchor).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
    private LatLng position;
    private Bitmap icon;
    private String title;
    private float anchorX = 0.5f;
    private float anchorY = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * Takes a Bitmap here, while the Baidu SDK's icon takes a BitmapDescriptor.
     */
    public MarkerOptions icon(Bitmap icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions anchor(float x, float y) {
        this.anchorX = x;
        this.anchorY = y;
        return this;
    }

    @Override
    Overlay newOverlay() {
        return new Marker(position, icon, title, anchorX, anchorY);
    }
}
