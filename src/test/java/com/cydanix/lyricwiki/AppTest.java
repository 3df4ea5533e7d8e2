package com.cydanix.lyricwiki;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.cydanix.lyricwiki.music.MusicListenerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Tests of the app against the stub server, which is started once for all of them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.start();
    }

    /**
     * The app keeps these in statics that last as long as its process; here one process runs many
     * tests, each with an application of its own, so each test starts them anew.
     */
    @After
    public void forgetProcessState() throws Exception {
        for (String[] field : new String[][] {{"com.cydanix.tracker.EventTracker", "sInstance"},
                {"com.cydanix.tracker.WikiaTracker", "sTracker"},
                {"com.cydanix.lyricwiki.music.MusicHandler", "sMusicHandler"}}) {
            Field instance = Class.forName(field[0]).getDeclaredField(field[1]);
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Runs the main looper until the condition holds, while the app waits on the network or on
     * background threads; the main looper's clock goes on as the time passes.
     */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * The system's part: notification access for the app, and the listener service to bind to.
     */
    public static MusicListenerService grantNotificationAccess() {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, MusicListenerService.class);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                component.flattenToString());
        MusicListenerService service = Robolectric.buildService(MusicListenerService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(component, service.onBind(new Intent()));
        return service;
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Switches the stub server's simulated outage.
     */
    protected static void outage(boolean on) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://charts.example/outage").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write((on ? "on" : "off").getBytes(StandardCharsets.UTF_8));
        }
        connection.getInputStream().close();
    }

    /**
     * The batches that reached the stub clickstream so far.
     */
    protected static JSONArray receivedBatches() throws Exception {
        URL url = new URL("https://services.example/clickstream/mobile_apps");
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("batches");
        }
    }
}
