/*
 * Sets up the process-wide state the rest of the app reads through static getters. onCreate stores
 * the instance in a static, builds one Volley request queue and an image loader over a bitmap LRU
 * cache, then registers the tracking Trackable with EventTracker. The getters all read through
 * sInstance, so before onCreate getContext returns null and the other instance getters throw
 * NullPointerException. Only the album-art size getters read plain statics and work at any time.
 */
package com.cydanix.lyricwiki;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.cydanix.lyricwiki.misc.BitmapLruCache;
import com.cydanix.lyricwiki.tracker.WikiaTrackable;
import com.cydanix.tracker.EventTracker;

/**
 * The application: hands its context to the static helpers, keeps the one Volley queue and image
 * loader, and starts tracking.
 */
public class LyricallyApp extends Application {

    /**
     * Set once in onCreate, so any class can reach the context, queue and loader without having
     * one passed in.
     */
    private static LyricallyApp sInstance;

    /**
     * Measured by TopTracksFragment; 0 until then.
     */
    private static int sStandardAlbumArtHeight;
    private static int sStandardAlbumArtWidth;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the queue, loader and tracker are built, so anything those steps call
        // can already use the static getters.
        sInstance = this;

        mRequestQueue = Volley.newRequestQueue(this);
        // The loader shares the request queue, so image downloads and API requests go through the
        // same queue.
        mImageLoader = new ImageLoader(mRequestQueue, BitmapLruCache.newInstance());

        EventTracker.get().register(new WikiaTrackable(this));
    }

    public static Context getContext() {
        return sInstance;
    }

    public static RequestQueue getRequestQueue() {
        return sInstance.mRequestQueue;
    }

    public static ImageLoader getImageLoader() {
        return sInstance.mImageLoader;
    }

    public static int getStandardAlbumArtHeight() {
        return sStandardAlbumArtHeight;
    }

    public static int getStandardAlbumArtWidth() {
        return sStandardAlbumArtWidth;
    }

    /**
     * The argument order is height first, then width.
     */
    public static void setStandardAlbumArtDimensions(int height, int width) {
        sStandardAlbumArtHeight = height;
        sStandardAlbumArtWidth = width;
    }

    public static Spanned getLicensingTextWithLink() {
        // Html.fromHtml turns the markup in the string resource, such as a link, into spans a
        // TextView can show.
        return Html.fromHtml(sInstance.getString(R.string.licensing_text));
    }

    public static boolean isDeviceHighDensity() {
        // DENSITY_HIGH is 240 dpi, so hdpi and denser screens count as high and an mdpi screen at
        // 160 does not.
        return sInstance.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH;
    }

    public static boolean isDebugBuild() {
        // FLAG_DEBUGGABLE is one bit of the flags mask, so the test checks just that bit.
        return (sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
