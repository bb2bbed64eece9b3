// Stand-in for Baidu's panorama SDK (com.baidu.pano.platform.util.PanoUrlConfig): the banner link
// and the value put in its placeholder (the place the panorama view was asked for). The link comes
// with the panorama service's answer; there is no panorama service here, so it stays unset and the
// banner opens nothing.
package com.baidu.pano.platform.util;

import com.baidu.lbsapi.model.BannerLink;

public class PanoUrlConfig {
    private static BannerLink bannerLink;
    private static String placeholderValue;

    public static BannerLink getBannerLink() {
        return bannerLink;
    }

    public static String getPlaceholderValue() {
        return placeholderValue;
    }

    public static void setPlaceholderValue(String value) {
        placeholderValue = value;
    }
}
