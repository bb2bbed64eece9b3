package imageloader;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Universal Image Loader listener that reports a finished load through onImageLoaded.
 */
public abstract class ImageLoadListener extends SimpleImageLoadingListener {
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        onImageLoaded(imageUri, view, loadedImage);
    }

    public abstract void onImageLoaded(String imageUri, View view, Bitmap loadedImage);
}
