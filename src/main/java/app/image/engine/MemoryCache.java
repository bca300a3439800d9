/*
 * Holds bitmaps in two memory tiers: a byte-bounded LRU cache of strong references, and a 20-entry
 * soft-reference map that takes whatever the LRU cache evicts or replaces. get searches the LRU
 * tier first, then the soft tier, and moves live soft hits back to the LRU tier. put fills only
 * the LRU tier. Both tiers are static, so each constructor call replaces them for every instance.
 */
package app.image.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;

import app.util.Logger;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {

    private static LruCache<String, Bitmap> lruCache;

    private static LinkedHashMap<String, SoftReference<Bitmap>> softCache;

    MemoryCache() {
        // The budget is 1024*1024 units as counted by sizeOf, which returns bytes, so it holds
        // roughly one MiB of pixels. For example, a bitmap with 400 row bytes and height 100 costs
        // 40000.
        lruCache = new LruCache<String, Bitmap>(1024 * 1024) {

            @SuppressLint("NewApi")
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                if (bitmap != null) {
                    // getAllocationByteCount exists only from KitKat onward; older releases
                    // estimate the size as row bytes times height.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        return bitmap.getAllocationByteCount();
                    }
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
                return super.sizeOf(key, bitmap);
            }

            // Bitmaps leaving the LRU cache are kept as soft references
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                if (oldValue != null) {
                    // An LRU eviction or replacement moves the old bitmap here, so it stays
                    // reachable until the collector clears it. put and get call into the LRU cache
                    // holding its lock, which also guards the soft map.
                    softCache.put(key, new SoftReference<Bitmap>(oldValue));
                }
            }

        };

        // The third argument, true, turns on access order, so each get refreshes an entry and
        // removeEldestEntry drops the least recently used reference once more than 20 are held.
        softCache = new LinkedHashMap<String, SoftReference<Bitmap>>(20, 0.75f, true) {

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
                return size() > 20;
            }

        };
    }

    public Bitmap get(String key) {
        Bitmap result = null;

        synchronized (lruCache) {
            result = lruCache.get(key);
            if (result != null) {
                Logger.debug("MemoryCache", "get image from lruCache [" + key + "]");
                return result;
            }
        }

        // A live soft hit goes back into the LRU tier, which can in turn push other bitmaps into
        // this map; a cleared reference is simply removed.
        synchronized (lruCache) {
            SoftReference<Bitmap> rf = softCache.get(key);
            if (rf != null) {
                result = rf.get();
                if (result != null) {
                    Logger.debug("MemoryCache", "get image from softCache [" + key + "]");
                    lruCache.put(key, result);
                    softCache.remove(key);
                    return result;
                } else {
                    softCache.remove(key);
                }
            }
        }

        return null;
    }

    public void put(String key, Bitmap value) {
        // Null bitmaps and null or empty keys are ignored without any error.
        if (value == null || TextUtils.isEmpty(key)) return;

        synchronized (lruCache) {
            lruCache.put(key, value);
        }
    }
}
