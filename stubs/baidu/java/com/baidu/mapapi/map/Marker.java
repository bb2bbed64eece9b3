// Stand-in for the Baidu map SDK's Marker: an icon at a point, anchored at a fraction of its size.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Fixed once built. The SDK's Marker can be moved or restyled through setters.
 */
public class Marker extends Overlay {
    final LatLng position;
    final Bitmap icon;
    final String title;
    final float anchorX;
    final float anchorY;

    Marker(LatLng position, Bitmap icon, String title, float anchorX, float anchorY) {
        this.position = position;
        this.icon = icon;
        this.title = title;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getIcon() {
        return icon;
    }

    private float left(Point p) {
        return p.x - anchorX * icon.getWidth();
    }

    private float top(Point p) {
        return p.y - anchorY * icon.getHeight();
    }

    boolean contains(Projection projection, float x, float y) {
        Point p = projection.toScreenLocation(position);
        return x >= left(p) && x <= left(p) + icon.getWidth() && y >= top(p) && y <= top(p) + icon.getHeight();
    }

    @Override
    void draw(Canvas canvas, Projection projection, Paint paint) {
        Point p = projection.toScreenLocation(position);
        canvas.drawBitmap(icon, left(p), top(p), paint);
    }
}
