/*
 * Sends one serialized batch of events as a JSON POST through the shared OkHttp client, and treats
 * only HTTP 202 as delivered. The call blocks on the network, so it belongs on a background
 * executor. Any other status becomes a WrongResponseException, and I/O failures propagate out of
 * call().
 */
package com.cydanix.tracker.dispatcher;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.cydanix.tracker.TrackerClient;
import com.cydanix.tracker.exception.WrongResponseException;

import java.util.concurrent.Callable;

public class DispatchTask implements Callable<Void>{

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Already-serialized JSON text, encoded with the charset named in JSON when the body is built.
     */
    private String mEvents;

    public DispatchTask(String events) {
        mEvents = events;
    }

    @Override
    public Void call() throws Exception {
        RequestBody body = RequestBody.create(JSON, mEvents);

        OkHttpClient client = TrackerClient.getClient();
        Request request = new Request.Builder()
                .url("https://services.example/clickstream/mobile_apps")
                .post(body)
                .build();

        Response response = client.newCall(request).execute();
        if (response.code() == 202) {
            return null;
        } else {
            throw new WrongResponseException("https://services.example/clickstream/mobile_apps", response.code(), 202);
        }
    }
}
