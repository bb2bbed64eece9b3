// Stand-in for Baidu's panorama SDK (com.baidu.pano.platform.resource.EnterIcon): the arrow drawn on
// a marker's "进入" button, a small white triangle pointing right.
package com.baidu.pano.platform.resource;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class EnterIcon {
    public static Bitmap bitmap = drawArrow(16);

    private static Bitmap drawArrow(int size) {
        Bitmap arrow = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        Path path = new Path();
        path.moveTo(size / 4f, 0);
        path.lineTo(size, size / 2f);
        path.lineTo(size / 4f, size);
        path.close();
        new Canvas(arrow).drawPath(path, paint);
        return arrow;
    }
}
