package animation;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Fades an image in, alpha 0 to 1, with Universal Image Loader's fade-in.
 */
public class FadeInAnimator {
    public static void animate(ImageView imageView, int durationMillis) {
        FadeInBitmapDisplayer.animate(imageView, durationMillis);
    }
}
