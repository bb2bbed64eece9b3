// Stand-in for Baidu's panorama SDK (com.baidu.pano.platform.util.DisplayUtils): sp and dp to
// pixels at the screen's density.
package com.baidu.pano.platform.util;

import android.content.Context;

public class DisplayUtils {
    public static int textSizeToPx(float sp, Context context) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static int dipToPx(int dip, Context context) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
