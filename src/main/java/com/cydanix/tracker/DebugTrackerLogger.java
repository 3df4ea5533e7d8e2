/*
 * Static helpers that write tracker events and dispatch progress to the Android log; the on/off
 * switches come from the tracker's dry and verbose modes. Each dispatch message is tagged with a
 * batch id taken from the batch's first event. A JSON parse failure is logged as an error rather
 * than thrown.
 */
package com.cydanix.tracker;

import com.cydanix.tracker.event.AbsWikiaEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugTrackerLogger {

    /**
     * General logging runs in dry mode or verbose mode, while the per-event dumps of dispatched
     * batches need verbose mode.
     */
    public static boolean isLogEnabled() {
        return WikiaTracker.isDryMode() || WikiaTracker.isVerboseMode();
    }

    public static boolean isVerboseLogEnabled() {
        return WikiaTracker.isVerboseMode();
    }

    public static void logJsonEvent(AbsWikiaEvent event) {
        try {
            // toString(5) pretty-prints the JSON with five-space indentation.
            android.util.Log.d("JsonWikiaTracker", event.toJson().toString(5));
        } catch (JSONException e) {
            android.util.Log.e("WikiaTracker", "Could not log event json", e);
        }
    }

    public static void logJson(JSONObject json) {
        try {
            android.util.Log.d("JsonWikiaTracker", json.toString(5));
        } catch (JSONException e) {
            android.util.Log.e("WikiaTracker", "Could not print data json", e);
        }
    }

    public static void logEventsDispatch(String events) {
        try {
            JSONObject json = new JSONObject(events);
            JSONArray jsonArray = json.getJSONArray("events");

            String batchId = getBatchId(json);

            android.util.Log.d("WikiaTracker",
                    "[" + batchId + "] Dispatching " + jsonArray.length() + " events.");
        } catch (JSONException e) {
            android.util.Log.e("WikiaTracker", "Could not log events dispatch", e);
        }
    }

    /**
     * The message reports size - 1 as the number of batches left, so a size of 3 prints "2 batches
     * left."
     */
    public static void logDispatchSuccess(String events, int size) {
        try {
            JSONObject json = new JSONObject(events);

            String batchId = getBatchId(json);

            android.util.Log.d("WikiaTracker",
                    "[" + batchId + "] Sent successfully. " + (size - 1) + " batches left.");
        } catch (JSONException e) {
            android.util.Log.e("WikiaTracker", "Could not log dispatch success", e);
        }
    }

    public static void logDispatchError(String events, Exception exception) {
        try {
            JSONObject json = new JSONObject(events);

            String batchId = getBatchId(json);

            android.util.Log.e("WikiaTracker",
                    "[" + batchId + "] Error during events dispatch", exception);
        } catch (JSONException e) {
            // If the batch string itself cannot be parsed, the fallback line still keeps the
            // message of the original dispatch exception.
            android.util.Log.e("WikiaTracker",
                    "Could not log dispatch error: " + exception.getMessage(), e);
        }
    }

    /**
     * The batch id is the "event_uuid" of the first event. An empty events array or a missing key
     * logs an error and yields an empty id, so the caller's message still prints, starting with
     * "[]".
     */
    private static String getBatchId(JSONObject json) {
        String batchId;
        try {
            batchId = json.getJSONArray("events").getJSONObject(0).getString("event_uuid");
        } catch (JSONException e) {
            android.util.Log.e("WikiaTracker", "Could not extract batch id", e);
            batchId = "";
        }
        return batchId;
    }
}
