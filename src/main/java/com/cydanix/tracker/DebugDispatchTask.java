/*
 * Runs on an executor and, when verbose logging is on, prints each event of a batch JSON string to
 * the debug log, returning nothing. If the string has no "events" array, call() throws
 * JSONException.
 */
package com.cydanix.tracker;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugDispatchTask implements Callable<Void> {

    private String mEvents;

    public DebugDispatchTask(String events) {
        mEvents = events;
    }

    @Override
    public Void call() throws Exception {
        if (DebugTrackerLogger.isVerboseLogEnabled()) {
            JSONObject json = new JSONObject(mEvents);
            JSONArray jsonArray = json.getJSONArray("events");
            for (int i = 0; i < jsonArray.length(); i++) {
                android.util.Log.d("JsonWikiaTracker", jsonArray.getJSONObject(i).toString(5));
            }
        }
        return null;
    }
}
