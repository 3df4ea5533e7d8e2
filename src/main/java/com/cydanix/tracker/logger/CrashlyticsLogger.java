/*
 * Writes an error to logcat and, only when Fabric and Crashlytics are set up, also sends the
 * message and throwable to Crashlytics. This lets it be called before that setup or without it.
 */
package com.cydanix.tracker.logger;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsLogger {

    public static void log(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
        if(isCrashlyticsInitialized()) {
            Crashlytics.log(Log.ERROR, tag, message);
            Crashlytics.logException(t);
        }
    }
    /**
     * Uses the throwable's own message, which may be null.
     */
    public static void log(String tag, Throwable t) {
        final String message = t.getMessage();
        Log.e(tag, message, t);
        if(isCrashlyticsInitialized()) {
            Crashlytics.log(Log.ERROR, tag, message);
            Crashlytics.logException(t);
        }
    }

    private static boolean isCrashlyticsInitialized() {
        return Fabric.isInitialized() && Crashlytics.getInstance() != null;
    }
}
