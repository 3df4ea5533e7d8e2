/*
 * Contract for a tracker that the registry sets up once and then sends activity lifecycle steps
 * and named events to.
 */
package com.cydanix.tracker;

import android.app.Activity;

import java.util.Map;

public interface Trackable {

    void registerTracker();

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onEvent(String action, Map<String, String> data);
}
