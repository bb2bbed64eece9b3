// Stand-in for Baidu's panorama SDK (com.baidu.pano.platform.util.AppUtils): asks the package
// manager whether an app is installed.
package com.baidu.pano.platform.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
