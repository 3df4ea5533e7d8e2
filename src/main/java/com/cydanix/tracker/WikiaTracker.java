/*
 * Entry point of the tracking library: a lazily created singleton that owns a file-backed event
 * queue, a dispatcher running on one background thread, and an in-memory event buffer. The static
 * onEvent and onScreenEvent turn calls into events, add them to the buffer, and flush it once the
 * thresholds are met. Each started activity also triggers a dispatch of queued events.
 * init(context) must run first. If the queue file cannot be created, the instance has no
 * dispatcher and events are only logged as errors.
 */
package com.cydanix.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.cydanix.tracker.dispatcher.EventDispatcher;
import com.cydanix.tracker.event.AbsWikiaEvent;
import com.cydanix.tracker.event.WikiaEvent;
import com.cydanix.tracker.event.WikiaScreenEvent;
import com.cydanix.tracker.logger.CrashlyticsLogger;
import com.cydanix.tracker.queue.AbsQueueFile;
import com.cydanix.tracker.queue.QueueFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WikiaTracker implements Application.ActivityLifecycleCallbacks {

    private static WikiaTracker sTracker;
    private static String userId;
    private static String beaconId;
    private static boolean sDryMode = false;
    private static boolean sVerboseMode = false;

    private Application mApp;
    private EventManager mEventsManager;
    private EventDispatcher mDispatcher;

    private WikiaTracker(Context context) {
        mApp = (Application) context.getApplicationContext();
        TrackingPreferences preferences = new TrackingPreferences(context);
        // The no-argument Handler binds to the calling thread's Looper, so delayed flushes run on
        // that thread, and init must be called on a thread that has a Looper.
        Handler handler = new Handler();

        File trackerFolder = context.getDir("tracking", Context.MODE_PRIVATE);

        try {
            AbsQueueFile queueFile = createQueueFile(trackerFolder);

            ExecutorService executorService = Executors.newSingleThreadExecutor();

            mDispatcher = new EventDispatcher(context, executorService, queueFile);

            // Lifecycle callbacks are registered only after the dispatcher exists, so
            // onActivityStarted is never reached with a null dispatcher.
            mApp.registerActivityLifecycleCallbacks(this);

            // Sends right away whatever earlier runs left in the queue file.
            mDispatcher.dispatchEventsFromQueue();

            // Created last and inside the try, so if queue creation fails, neither the dispatcher
            // nor this manager exists and isInit() returns false.
            mEventsManager = new EventManager(mDispatcher, preferences, handler);
        } catch (IOException e) {
            CrashlyticsLogger.log("WikiaTracker", "Could not create file queue", e);
        }
    }

    /**
     * A file that fails to open is deleted and opened once more. If the delete fails or the second
     * open fails, the IOException reaches the constructor.
     */
    private AbsQueueFile createQueueFile(File folder) throws IOException {
        QueueFile queueFile;
        File file = new File(folder, "tracking-analytics");
        try {
            queueFile = new QueueFile(file);
        } catch (IOException e) {
            // The old queue file could not be opened: delete it and start from scratch.
            if (!file.delete()) throw e;
            CrashlyticsLogger.log("WikiaTracker", "Old file was corrupted, create queue from scratch", e);
            queueFile = new QueueFile(file);
        }
        return queueFile;
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static synchronized WikiaTracker init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (sTracker == null) {
            sTracker = new WikiaTracker(context);
        }
        return sTracker;
    }

    public static boolean isDryMode() {
        return sDryMode;
    }

    public static void setDryMode(boolean dryMode) {
        sDryMode = dryMode;
    }

    public static boolean isVerboseMode() {
        return sVerboseMode;
    }

    public static void setVerboseMode(boolean verboseMode) {
        WikiaTracker.sVerboseMode = verboseMode;
    }

    public static void onScreenEvent(String screenName) {
        if (sTracker == null) {
            throw new IllegalStateException("You should initialize first WikiaTracker.init(context);");
        }
        // A tracker whose setup failed logs the problem instead of throwing, so the calling code
        // keeps running.
        if (!sTracker.isInit()) {
            IllegalStateException e = new IllegalStateException("Tracker is not initialized");
            CrashlyticsLogger.log("WikiaTracker", "Tracker is not init properly. Could not send events.", e);
        } else {
            sTracker.addEvent(new WikiaScreenEvent(userId, beaconId, screenName));
        }
    }

    public static void onEvent(String action, Map<String, String> data) {
        if (sTracker == null) {
            throw new IllegalStateException("You should initialize first WikiaTracker.init(context);");
        }
        if (!sTracker.isInit()) {
            IllegalStateException e = new IllegalStateException("Tracker is not initialized");
            CrashlyticsLogger.log("WikiaTracker", "Tracker is not init properly. Could not send events.", e);
        } else {
            // An empty map yields one event named after the action. Otherwise each entry becomes
            // its own event: action "play" with {"song":"x","artist":"y"} gives the events
            // "play-song" with "x" and "play-artist" with "y", in the map's key order.
            if (data.isEmpty()) {
                sTracker.addEvent(new WikiaEvent(userId, beaconId, action));
            } else {
                List<AbsWikiaEvent> eventList = new ArrayList<>();
                for (String key : data.keySet()) {
                    String fullAction = action + "-" + key;
                    eventList.add(new WikiaEvent(userId, beaconId, fullAction, data.get(key)));
                }
                sTracker.addEvents(eventList);
            }
        }
    }

    private boolean isInit() {
        return mDispatcher != null;
    }

    /**
     * Logs the event when debug logging is on, buffers it, then flushes at once if the count or
     * age threshold is met. Otherwise the delayed flush scheduled by the manager sends it later.
     */
    public void addEvent(AbsWikiaEvent event) {
        if (DebugTrackerLogger.isLogEnabled()) DebugTrackerLogger.logJsonEvent(event);

        mEventsManager.addEvent(event);
        if (mEventsManager.shouldPostEvents()) {
            mEventsManager.postEvents();
        }
    }

    private void addEvents(List<AbsWikiaEvent> events) {
        if (DebugTrackerLogger.isLogEnabled()) {
            for (AbsWikiaEvent event : events) {
                DebugTrackerLogger.logJsonEvent(event);
            }
        }
        mEventsManager.addEvents(events);
        if (mEventsManager.shouldPostEvents()) {
            mEventsManager.postEvents();
        }
    }

    /**
     * Only the started callback does any work; the other lifecycle callbacks are empty.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        mDispatcher.dispatchEventsFromQueue();
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
