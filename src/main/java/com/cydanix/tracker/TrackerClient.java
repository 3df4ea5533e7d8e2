/*
 * Lazily creates one shared OkHttp client under the class lock and returns that same client to
 * every caller.
 */
package com.cydanix.tracker;

import com.squareup.okhttp.OkHttpClient;

public class TrackerClient {

    private static TrackerClient sInstance;
    private final OkHttpClient client;

    private TrackerClient() {
        client = new OkHttpClient();
    }

    public static synchronized OkHttpClient getClient() {
        if (sInstance == null) {
            sInstance = new TrackerClient();
        }
        return sInstance.client;
    }
}
