/*
 * Reads the batching thresholds and a production flag from private shared preferences. In dry mode
 * the stored thresholds are ignored and the defaults apply: 30 events and a 40,000 ms interval.
 * The production flag defaults to false.
 */
package com.cydanix.tracker;

import android.content.Context;
import android.content.SharedPreferences;

public class TrackingPreferences {

    private final SharedPreferences mPreferences;

    public TrackingPreferences(Context context){
        mPreferences = context.getSharedPreferences("tracking_preferences", Context.MODE_PRIVATE);
    }

    public int getMinimalEventsNumber() {
        return WikiaTracker.isDryMode() ? 30 : mPreferences.getInt("events_number", 30);
    }

    public long getIntervalTime() {
        return WikiaTracker.isDryMode() ? 40 * 1000 : mPreferences.getLong("interval_time", 40 * 1000);
    }

    public boolean isProductionEnabled() {
        return mPreferences.getBoolean("production_enabled", false);
    }
}
