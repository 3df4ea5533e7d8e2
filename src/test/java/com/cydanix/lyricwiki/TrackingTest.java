/*
 * Checks event tracking from tracker call to received batch. The count and interval in the
 * "tracking_preferences" shared preferences decide when an EventManager hands events on, and an
 * EventDispatcher sends the batches held in a QueueFile. receivedBatches() is read as one growing
 * JSON array, so each test either notes its length before acting and looks only past it, or tags
 * its events with a marker of its own. The app tracker's queue is reached through reflection on
 * private fields, while dispatch order, queue errors and post rules are tested on dispatchers and
 * queues built over temporary files.
 */
package com.cydanix.lyricwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cydanix.lyricwiki.activities.AboutActivity;
import com.cydanix.lyricwiki.tracker.TrackerUtil;
import com.cydanix.tracker.EventManager;
import com.cydanix.tracker.TrackingPreferences;
import com.cydanix.tracker.WikiaTracker;
import com.cydanix.tracker.dispatcher.EventDispatcher;
import com.cydanix.tracker.event.AbsWikiaEvent;
import com.cydanix.tracker.event.WikiaEvent;
import com.cydanix.tracker.queue.AbsQueueFile;
import com.cydanix.tracker.queue.QueueFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class TrackingTest extends AppTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets how many events trigger a post and the interval in milliseconds (a test pairs 100 with
     * a 150 ms sleep); commit() writes before returning.
     */
    private static void trackingPreferences(int events, long interval) {
        app().getSharedPreferences("tracking_preferences", Context.MODE_PRIVATE).edit()
                .putInt("events_number", events).putLong("interval_time", interval).commit();
    }

    /**
     * The disk queue of the app's tracker.
     */
    private static AbsQueueFile appQueue() throws Exception {
        // sTracker is static, so it is read with a null owner; renaming any of these private
        // fields makes getDeclaredField throw and breaks every test that reads the queue.
        Object tracker = field(WikiaTracker.class, null, "sTracker");
        Object dispatcher = field(WikiaTracker.class, tracker, "mDispatcher");
        return (AbsQueueFile) field(EventDispatcher.class, dispatcher, "mQueueFile");
    }

    /**
     * getDeclaredField sees only fields declared on the given class itself, so callers name the
     * class that declares each field.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The "ga" part of each event that reached the clickstream in batches after the first skipped.
     */
    private static Map<String, String> receivedEvents(int skipped) throws Exception {
        // Keyed by action, so a later event with the same action replaces the earlier label;
        // optString gives "" for a missing label.
        Map<String, String> events = new HashMap<>();
        JSONArray batches = receivedBatches();
        for (int b = skipped; b < batches.length(); b++) {
            JSONArray batch = batches.getJSONObject(b).getJSONArray("events");
            for (int e = 0; e < batch.length(); e++) {
                JSONObject ga = batch.getJSONObject(e).getJSONObject("ga");
                events.put(ga.getString("action"), ga.optString("label"));
            }
        }
        return events;
    }

    @Test
    public void trackerCallsEndAsABatchOnTheClickstream() throws Exception {
        int before = receivedBatches().length();
        // Two events per batch and a one-minute interval, so the two calls below fill exactly one
        // batch before any timer posts.
        trackingPreferences(2, 60000);

        TrackerUtil.lyricScreen();
        TrackerUtil.slideMenuPress("about");

        // Also waiting for the queue to empty means the batch was sent and removed before it is
        // checked.
        runUntil(() -> receivedBatches().length() > before && appQueue().isEmpty());
        JSONObject batch = receivedBatches().getJSONObject(before);
        assertEquals("Lyrically", batch.getJSONObject("data").getString("app_name"));
        assertEquals("Lyrics", batch.getJSONObject("data").getString("app_hub"));
        JSONArray events = batch.getJSONArray("events");
        assertEquals(2, events.length());
        assertEquals("view", events.getJSONObject(0).getString("category"));
        assertEquals("lyrics", events.getJSONObject(0).getJSONObject("ga").getString("label"));
        assertEquals("slide menu-pressed", events.getJSONObject(1).getJSONObject("ga").getString("action"));
        assertEquals("about", events.getJSONObject(1).getJSONObject("ga").getString("label"));
    }

    @Test
    public void installReferrerKeyValuesAreTracked() throws Exception {
        int before = receivedBatches().length();
        // One event per post, so each key is sent as soon as it is tracked.
        trackingPreferences(1, 60000);

        // The assertions expect exactly three events: "news%20letter" is decoded to "news letter",
        // "k=v=w" keeps "v", and "broken", the empty pair between "&&" and "off=100%" give none.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
                .putExtra("referrer", "utm_source=news%20letter&broken&&utm_medium=email&k=v=w&off=100%"));

        runUntil(() -> receivedEvents(before).size() >= 3);
        Map<String, String> events = receivedEvents(before);
        assertEquals("news letter", events.get("install referrer-utm_source"));
        assertEquals("email", events.get("install referrer-utm_medium"));
        assertEquals("v", events.get("install referrer-k"));
        assertEquals(3, events.size());
    }

    @Test
    public void failedBatchStaysQueuedUntilTheNextActivityStart() throws Exception {
        trackingPreferences(1, 60000);
        int before = receivedBatches().length();
        // Switched off in finally, so a failed assertion does not leave later tests with failing
        // sends.
        outage(true);
        try {
            TrackerUtil.spotifyTapped();
            // The failed send leaves the event queued; after 300 ms it is still the one entry,
            // neither removed nor lost.
            runUntil(() -> appQueue().size() == 1);
            Thread.sleep(300);
            assertEquals(1, appQueue().size());
        } finally {
            outage(false);
        }

        // Setting up an activity is the only step that sends the queued batch again before the
        // queue is awaited.
        Robolectric.buildActivity(AboutActivity.class).setup();

        runUntil(() -> appQueue().isEmpty());
        assertTrue(receivedEvents(before).containsKey("spotify tapped"));
    }

    @Test
    public void dispatcherSendsOneBatchAtATimeInOrder() throws Exception {
        File file = File.createTempFile("queue", null);
        // Deleted so QueueFile gets a path with no file yet.
        file.delete();
        QueueFile queue = new QueueFile(file);
        // A nanoTime string marks this test's batches, so batches received from other tests are
        // ignored.
        String marker = String.valueOf(System.nanoTime());
        for (String label : new String[] {"first", "second"}) {
            queue.add(("{\"events\":[{\"event_uuid\":\"" + marker + "\",\"ga\":{\"action\":\"" + marker + "\","
                    + "\"label\":\"" + label + "\"}}]}").getBytes());
        }
        EventDispatcher dispatcher = new EventDispatcher(app(), Executors.newCachedThreadPool(), queue);

        dispatcher.dispatchEventsFromQueue();
        dispatcher.dispatchEventsFromQueue();

        runUntil(queue::isEmpty);
        // The wait after the queue empties lets a duplicate send arrive, which the exact list
        // check would catch.
        Thread.sleep(300);
        List<String> labels = new ArrayList<>();
        JSONArray batches = receivedBatches();
        for (int b = 0; b < batches.length(); b++) {
            JSONObject ga = batches.getJSONObject(b).getJSONArray("events").getJSONObject(0).getJSONObject("ga");
            if (ga.optString("action").equals(marker)) {
                labels.add(ga.getString("label"));
            }
        }
        assertEquals(java.util.Arrays.asList("first", "second"), labels);
    }

    @Test
    public void dispatcherGoesOnAfterAQueueError() throws Exception {
        File file = File.createTempFile("queue", null);
        file.delete();
        // The flags make the first peek and the first remove each throw once; later calls reach
        // QueueFile.
        final boolean[] failed = new boolean[2];
        QueueFile queue = new QueueFile(file) {
            @Override
            public byte[] peek() throws IOException {
                if (!failed[0]) {
                    failed[0] = true;
                    throw new IOException("peek");
                }
                return super.peek();
            }

            @Override
            public void remove() throws IOException {
                if (!failed[1]) {
                    failed[1] = true;
                    throw new IOException("remove");
                }
                super.remove();
            }
        };
        for (int i = 0; i < 2; i++) {
            queue.add("{\"events\":[{\"ga\":{\"action\":\"queue error\"}}]}".getBytes());
        }
        EventDispatcher dispatcher = new EventDispatcher(app(), Executors.newCachedThreadPool(), queue);

        dispatcher.dispatchEventsFromQueue();
        dispatcher.dispatchEventsFromQueue();
        // The third call comes only after the remove failure was hit; the test passes only if the
        // queue still drains.
        runUntil(() -> failed[1]);
        Thread.sleep(100);
        dispatcher.dispatchEventsFromQueue();
        runUntil(queue::isEmpty);
    }

    @Test
    public void eventManagerPostsOnCountAgeOrTimer() throws Exception {
        final List<List<AbsWikiaEvent>> dispatched = new ArrayList<>();
        File file = File.createTempFile("queue", null);
        file.delete();
        // dispatch only records each list, so the manager's decisions are seen without sending.
        EventDispatcher dispatcher = new EventDispatcher(app(), Executors.newSingleThreadExecutor(), new QueueFile(file)) {
            @Override
            public void dispatch(List<AbsWikiaEvent> events) {
                dispatched.add(events);
            }
        };
        trackingPreferences(3, 60000);
        EventManager manager = new EventManager(dispatcher, new TrackingPreferences(app()), new Handler(Looper.getMainLooper()));

        // With three per post, zero or two events call for no post, the third does, and postEvents
        // hands all three on as one list.
        assertFalse(manager.shouldPostEvents());
        manager.addEvent(new WikiaEvent(null, null, "one"));
        manager.addEvent(new WikiaEvent(null, null, "two"));
        assertFalse(manager.shouldPostEvents());
        manager.addEvent(new WikiaEvent(null, null, "three"));
        assertTrue(manager.shouldPostEvents());
        manager.postEvents();
        assertEquals(3, dispatched.get(0).size());

        // The manager sees the 100 ms interval without being rebuilt; after 150 ms its one event
        // is older than that, so a post is due though one is fewer than three.
        trackingPreferences(3, 100);
        manager.addEvent(new WikiaEvent(null, null, "old"));
        Thread.sleep(150);
        assertTrue(manager.shouldPostEvents());

        // Advancing the main looper by 100 ms runs the manager's timer, which dispatches the
        // pending event as a second list of one, leaving nothing to post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, dispatched.size());
        assertEquals(1, dispatched.get(1).size());
        assertFalse(manager.shouldPostEvents());
    }
}
