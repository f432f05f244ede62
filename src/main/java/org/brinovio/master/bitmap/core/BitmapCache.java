/*
 * Keeps decoded bitmaps in memory by key, evicting the least recently used once their total byte
 * count passes the limit in ImageCacheParams.
 */
package org.brinovio.master.bitmap.core;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存 (按字节数淘汰最久未用的)
 */
public class BitmapCache {

    private final LruCache<String, Bitmap> memoryCache;

    public BitmapCache(ImageCacheParams params) {
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in bytes to match memCacheSize, e.g. a 100x100 ARGB_8888 bitmap counts
                // as 40,000.
                return bitmap.getByteCount();
            }
        };
    }

    public Bitmap getBitmapFromMemoryCache(String key) {
        Bitmap bitmap = memoryCache.get(key);
        // A recycled bitmap is reported as a miss but stays in the cache until it is evicted.
        return bitmap == null || bitmap.isRecycled() ? null : bitmap;
    }

    public void addToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    public static class ImageCacheParams {
        final String cacheDir;
        /**
         * 可用内存的 1/8
         */
        final int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);

        public ImageCacheParams(String cacheDir) {
            this.cacheDir = cacheDir;
        }
    }
}
