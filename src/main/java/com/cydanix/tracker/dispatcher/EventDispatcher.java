/*
 * Turns event lists into queued JSON batches and sends the queue's head batch one at a time.
 * dispatch() hands a list to a private handler thread, which serializes and appends it, then calls
 * dispatchEventsFromQueue(). On success the head is removed and the next batch starts. On error
 * only the flag is cleared, so the batch stays queued. mIsRunning is the state shared by the
 * handler and executor threads.
 */
package com.cydanix.tracker.dispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.cydanix.tracker.DebugDispatchTask;
import com.cydanix.tracker.DebugTrackerLogger;
import com.cydanix.tracker.TrackingPreferences;
import com.cydanix.tracker.WikiaTracker;
import com.cydanix.tracker.event.AbsWikiaEvent;
import com.cydanix.tracker.logger.CrashlyticsLogger;
import com.cydanix.tracker.queue.AbsQueueFile;
import com.cydanix.tracker.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDispatcher implements DispatcherCallback {

    /**
     * Runs on dispatcher-thread, so JSON building and file writes stay off the caller's thread. It
     * accepts only message code 0, which carries a List of events.
     */
    private static class DispatcherHandler extends Handler {

        private EventDispatcher mDispatcher;

        public DispatcherHandler(Looper looper, EventDispatcher dispatcher) {
            super(looper);
            mDispatcher = dispatcher;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    List<AbsWikiaEvent> eventsToDispatch = (List<AbsWikiaEvent>) msg.obj;
                    mDispatcher.enqueueEvents(eventsToDispatch);
                    break;
                default:
                    throw new IllegalArgumentException("You have to provide correct message to DispatcherHandler");
            }
        }
    }

    private Context mContext;
    /**
     * True while a batch is with the executor. It is cleared by onSuccess, onError or a failed
     * peek.
     */
    private AtomicBoolean mIsRunning;
    private Executor mExecutorService;
    private DispatcherHandler mHandler;
    private AbsQueueFile mQueueFile;

    public EventDispatcher(Context context, ExecutorService service, AbsQueueFile queueFile) {
        mContext = context;
        mExecutorService = service;
        mQueueFile = queueFile;
        mIsRunning = new AtomicBoolean(false);

        // Started before getLooper() because that call returns null for a thread that has not
        // started.
        HandlerThread handlerThread = new HandlerThread("dispatcher-thread");
        handlerThread.start();
        mHandler = new DispatcherHandler(handlerThread.getLooper(), this);
    }


    /**
     * Synchronized so the handler thread and an executor thread in onSuccess cannot both pass the
     * check and start two sends.
     */
    public synchronized void dispatchEventsFromQueue() {
        // only one batch is sent at a time; the next one follows after success
        if (!mIsRunning.get() && !mQueueFile.isEmpty()) {
            mIsRunning.set(true);

            try {
                // peek() leaves the head in place and only onSuccess removes it, so a failed send
                // keeps the batch. The default charset here matches getBytes() in enqueueEvents.
                String events = new String(mQueueFile.peek());
                logEvents(events);

                Callable<Void> task = getDispatcherTask(events);

                DispatchTaskWrapper taskWrapper = new DispatchTaskWrapper(task, this);

                mExecutorService.execute(taskWrapper);
            } catch (IOException e) {
                CrashlyticsLogger.log("EventDispatcher", "Couldn't peek file from the queue.", e);
                // Clears the flag so a later call can try again instead of staying blocked.
                mIsRunning.set(false);
            }
        }
    }

    protected void logEvents(String events) throws IOException {
        if (DebugTrackerLogger.isLogEnabled()) {
            DebugTrackerLogger.logEventsDispatch(events);
        }
    }

    /**
     * An empty list is dropped, so no empty batch is written. The list is read later on
     * dispatcher-thread.
     */
    public void dispatch(List<AbsWikiaEvent> events) {
        if (!events.isEmpty()) {
            Message msg = mHandler.obtainMessage(0, events);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the executor thread after a 202. The head is logged before remove(), because
     * afterwards it would be the next batch. The flag is cleared before the chained
     * dispatchEventsFromQueue() so that its check passes.
     */
    @Override
    public void onSuccess() {
        try {
            if (DebugTrackerLogger.isLogEnabled()) {
                DebugTrackerLogger.logDispatchSuccess(new String(mQueueFile.peek()),
                        mQueueFile.size());
            }

            mQueueFile.remove();
            mIsRunning.set(false);
            dispatchEventsFromQueue();
        } catch (IOException e) {
            CrashlyticsLogger.log("EventDispatcher", "Couldn't remove file from the queue", e);
            // The batch stays at the head and is sent again on a later call.
            mIsRunning.set(false);
        }
    }

    /**
     * The failed batch remains at the head and is sent again when dispatchEventsFromQueue next
     * runs, for example after the next enqueueEvents.
     */
    @Override
    public void onError(Exception e) {
        if (DebugTrackerLogger.isLogEnabled()) {
            try {
                DebugTrackerLogger.logDispatchError(new String(mQueueFile.peek()), e);
            } catch (IOException e1) {
                CrashlyticsLogger.log("EventDispatcher", "Couldn't peek file from the queue.", e1);
            }
        }

        mIsRunning.set(false);
    }

    private Callable<Void> getDispatcherTask(String events) {
        return WikiaTracker.isDryMode() ?
                getDebugTask(events) :
                new DispatchTask(events);
    }

    private Callable<Void> getDebugTask(String events) {
        if (!WikiaTracker.isDryMode()) {
            throw new RuntimeException("getDebugTask should be called only in dryMode.");
        }

        // Only in dry mode: a true isProductionEnabled() sends real requests, and false uses
        // DebugDispatchTask.
        TrackingPreferences preferences = new TrackingPreferences(mContext);
        return preferences.isProductionEnabled() ?
                new DispatchTask(events) :
                new DebugDispatchTask(events);
    }

    /**
     * On a serialization or write failure the list is logged and dropped, so a send starts only
     * after a successful add.
     */
    private void enqueueEvents(List<AbsWikiaEvent> eventsToDispatch) {
        try {
            JSONObject eventsJson = getEventsJson(eventsToDispatch);
            mQueueFile.add(eventsJson.toString().getBytes());
            dispatchEventsFromQueue();
        } catch (JSONException e) {
            CrashlyticsLogger.log("EventDispatcher", "Couldn't create proper events JSONObject.", e);
        } catch (IOException e) {
            CrashlyticsLogger.log("EventDispatcher", "Couldn't add file to queue.", e);
        }
    }

    /**
     * Events are converted in list order, and a JSONException from any one of them aborts the
     * whole batch.
     */
    private JSONObject getEventsJson(List<AbsWikiaEvent> eventsToDispatch) throws JSONException {
        List<JSONObject> events = new ArrayList<>();

        for (AbsWikiaEvent event : eventsToDispatch) {
            events.add(event.toJson());
        }

        return JsonUtil.listToJson(mContext, events);
    }
}
