/*
 * Process-wide registry that passes activity lifecycle calls and named events on to every
 * registered Trackable. get() creates the single instance lazily under the class lock. register
 * adds a tracker once and returns the registry, so calls can be chained.
 */
package com.cydanix.tracker;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventTracker {

    private static EventTracker sInstance;

    private final List<Trackable> mTrackers = new ArrayList<>();

    private EventTracker() {
    }

    public static synchronized EventTracker get() {
        if (sInstance == null) {
            sInstance = new EventTracker();
        }
        return sInstance;
    }

    public EventTracker register(Trackable tracker) {
        // Duplicates are found by equals, so a tracker registered twice gets registerTracker()
        // only the first time.
        if (!mTrackers.contains(tracker)) {
            tracker.registerTracker();
            mTrackers.add(tracker);
        }
        return this;
    }

    public void onStart(Activity activity) {
        for (Trackable tracker : mTrackers) {
            tracker.onStart(activity);
        }
    }

    public void onStop(Activity activity){
        for (Trackable tracker : mTrackers) {
            tracker.onStop(activity);
        }
    }

    public void onResume(Activity activity){
        for (Trackable tracker : mTrackers) {
            tracker.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (Trackable tracker : mTrackers) {
            tracker.onPause(activity);
        }
    }

    public void onEvent(String action, Map<String, String> data) {
        for (Trackable tracker : mTrackers) {
            tracker.onEvent(action, data);
        }
    }

    public void onEvent(String action){
        // Passes an empty map, so trackers receive no data entries for a bare action.
        onEvent(action, new HashMap<String, String>());
    }
}
