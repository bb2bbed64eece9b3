// Stand-in for the Baidu map SDK's Overlay: something a BaiduMap keeps and draws over the map.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Overlay {
    BaiduMap map;

    public void remove() {
        map.removeOverlay(this);
    }

    abstract void draw(Canvas canvas, Projection projection, Paint paint);
}
