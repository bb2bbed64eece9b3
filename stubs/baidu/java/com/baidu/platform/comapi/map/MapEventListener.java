// Stand-in for the Baidu map SDK's MapEventListener: a listener the map controller asks first about
// a two-finger tap; returning true consumes the tap.
package com.baidu.platform.comapi.map;

import android.graphics.Point;

import com.baidu.mapsdkplatform.comapi.map.InnerMapStatus;

public interface MapEventListener {
    boolean onTwoFingerTap(Point first, Point second, InnerMapStatus status);
}
