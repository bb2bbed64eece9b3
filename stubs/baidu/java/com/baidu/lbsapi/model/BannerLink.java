// Stand-in for Baidu's panorama SDK (com.baidu.lbsapi.model.BannerLink): the link the helper
// overlay's banner opens, in the map app or on the web, with an optional placeholder to fill in.
package com.baidu.lbsapi.model;

public class BannerLink {
    private final String appUrl;
    private final String webUrl;
    private final String placeholder;

    public BannerLink(String appUrl, String webUrl, String placeholder) {
        this.appUrl = appUrl;
        this.webUrl = webUrl;
        this.placeholder = placeholder;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public boolean hasPlaceholder() {
        return placeholder != null && placeholder.length() > 0;
    }

    public String getPlaceholder() {
        return placeholder;
    }
}
