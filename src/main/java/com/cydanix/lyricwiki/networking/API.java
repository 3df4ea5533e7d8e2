package com.cydanix.lyricwiki.networking;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cydanix.lyricwiki.LyricallyApp;

import org.json.JSONObject;

/**
 * Loads one JSON object on the app's shared request queue; the answer arrives on the main thread.
 */
public final class API {

    public static void sendRequest(String url, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        JsonObjectRequest request = new JsonObjectRequest(url, listener, errorListener);
        LyricallyApp.getRequestQueue().add(request);
    }
}
