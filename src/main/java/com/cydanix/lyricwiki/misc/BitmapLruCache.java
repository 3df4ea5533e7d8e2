/*
 * Bitmap memory cache for Volley's ImageLoader, keyed by image URL. The limit is in bytes, because
 * sizeOf measures each bitmap in bytes, and LruCache evicts the least recently used entries once
 * the total passes it.
 */
package com.cydanix.lyricwiki.misc;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.cydanix.lyricwiki.LyricallyApp;

public final class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    private static final String TAG = BitmapLruCache.class.getSimpleName();

    private BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected int sizeOf(String key, Bitmap value) {
        // From KitKat the whole allocation is counted, which can exceed the pixels in use when a
        // bitmap reuses a larger buffer. Earlier releases use row bytes times height, e.g. 400 ×
        // 100 = 40,000 for a 100 × 100 ARGB_8888 image.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? value.getAllocationByteCount() : value.getRowBytes() * value.getHeight();
    }

    public static BitmapLruCache newInstance() {
        ActivityManager manager = (ActivityManager) LyricallyApp.getContext()
                                                                .getSystemService(Context.ACTIVITY_SERVICE);

        int memoryClass = manager.getMemoryClass();
        // An eighth of the app's memory class, converted from megabytes to bytes: a class of 64
        // gives 64 × 1,048,576 / 8 = 8,388,608.
        int maxSize = memoryClass * 1024 * 1024 / 8;

        Log.d(TAG, "Creating BitmapLruCache of size " + maxSize + "; device's memory class is " + memoryClass + ".");

        return new BitmapLruCache(maxSize);
    }
}
