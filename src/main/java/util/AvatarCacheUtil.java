package util;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

/**
 * Evicts every size of an image from the image loader's memory cache.
 */
public class AvatarCacheUtil {
    public static void removeFromCache(String imageUri, MemoryCache memoryCache) {
        MemoryCacheUtils.removeFromCache(imageUri, memoryCache);
    }
}
