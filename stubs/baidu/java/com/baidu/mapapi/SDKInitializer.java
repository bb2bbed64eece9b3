// Stand-in for the Baidu map SDK's SDKInitializer: keeps the privacy agreement, the application
// context and the coordinate type App sets at start; initialising without the agreement fails.
package com.baidu.mapapi;

import android.content.Context;

import com.baidu.mapapi.common.BaiduMapSDKException;

public class SDKInitializer {
    private static boolean agreed;
    private static Context context;
    private static CoordType coordType;

    public static void setAgreePrivacy(Context ctx, boolean agree) {
        agreed = agree;
    }

    public static void initialize(Context ctx) {
        if (!agreed) {
            throw new BaiduMapSDKException("privacy agreement not given");
        }
        context = ctx.getApplicationContext();
    }

    public static void setCoordType(CoordType type) {
        if (context == null) {
            throw new BaiduMapSDKException("SDK not initialised");
        }
        coordType = type;
    }
}
