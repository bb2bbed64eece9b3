package util;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

/**
 * Evicts an image from the image loader's disk cache.
 */
public class AvatarFileUtil {
    public static boolean removeFromCache(String imageUri, DiskCache diskCache) {
        return DiskCacheUtils.removeFromCache(imageUri, diskCache);
    }
}
