/*
 * Keeps the set of already-shown image URIs in a static list shared by every listener instance, so
 * the fade-in runs once per URI for the life of the process, whichever view shows it.
 */
package app.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Loading listener that shows each loaded {@link Bitmap} with a fade-in the first time its URI
 * is displayed.
 */
public class ImageDisplayListener extends SimpleImageLoadingListener {

	/**
	 * The list is synchronized because load callbacks may come from several loads; entries are
	 * never removed here.
	 */
	static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage != null) {
			// The cast means this listener may only be attached to loads that target an ImageView.
			ImageView imageView = (ImageView) view;
			boolean firstDisplay = !displayedImages.contains(imageUri);
			if (firstDisplay) {
				// The fade lasts 500 ms.
				FadeInBitmapDisplayer.animate(imageView, 500);
				displayedImages.add(imageUri);
			}
		}
	}
}
