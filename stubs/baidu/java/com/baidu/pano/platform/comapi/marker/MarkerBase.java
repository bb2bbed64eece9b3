// Stand-in for Baidu's panorama SDK (com.baidu.pano.platform.comapi.marker.MarkerBase): a marker of
// the panorama view, which puts itself into a bundle under its key.
package com.baidu.pano.platform.comapi.marker;

import android.os.Bundle;

public class MarkerBase {
    public Bundle toBundle(String key, Bundle bundle) {
        bundle.putString("key", key);
        return bundle;
    }
}
