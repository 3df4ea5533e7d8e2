/*
 * Caches the Play services availability code so isAvailable is only a field read; refreshStatus
 * has to run to update the code.
 */
package com.cydanix.lyricwiki.misc;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cydanix.lyricwiki.LyricallyApp;

public final class GooglePlayServices {
    /**
     * Starts at Java's default 0, which is ConnectionResult.SUCCESS, so isAvailable reports true
     * before the first refresh.
     */
    private static int sGooglePlayServicesStatus;

    public static boolean isAvailable() {
        return sGooglePlayServicesStatus == ConnectionResult.SUCCESS;
    }

    public static void refreshStatus() {
        Context context = LyricallyApp.getContext();
        sGooglePlayServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }
}
