/*
 * Buffers tracker events in a synchronized list and hands them to the dispatcher in batches. When
 * an add lands in an empty buffer, addEvents schedules a timed flush on the handler.
 * shouldPostEvents lets callers flush early once the event count or the age of the oldest event
 * passes the preference thresholds. postEvents cancels pending handler work and moves the whole
 * buffer to the dispatcher.
 */
package com.cydanix.tracker;

import android.os.Handler;

import com.cydanix.tracker.dispatcher.EventDispatcher;
import com.cydanix.tracker.event.AbsWikiaEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventManager {

    private final TrackingPreferences mPreferences;
    private final Handler mHandler;
    private List<AbsWikiaEvent> mEvents;
    private EventDispatcher mDispatcher;

    public EventManager(EventDispatcher dispatcher, TrackingPreferences preferences,
            Handler handler) {
        this.mDispatcher = dispatcher;
        this.mPreferences = preferences;
        this.mHandler = handler;
        mEvents = Collections.synchronizedList(new ArrayList<AbsWikiaEvent>());
    }

    /**
     * With the defaults of 30 events and 40000 ms, this returns true once 30 events are buffered
     * or the first event is more than 40 seconds old. An empty buffer always returns false.
     */
    public boolean shouldPostEvents() {
        boolean shouldPost = false;
        if (!mEvents.isEmpty()) {

            int minimalEvents = mPreferences.getMinimalEventsNumber();
            long minimalTime = mPreferences.getIntervalTime();

            boolean isOverLimit = mEvents.size() >= minimalEvents;
            boolean isOverTime = (System.currentTimeMillis() - mEvents.get(0).getTime())
                    > minimalTime;

            if (isOverLimit || isOverTime) {
                shouldPost = true;
            }
        }
        return shouldPost;
    }

    public void addEvent(AbsWikiaEvent event) {
        addEvents(Collections.singletonList(event));
    }

    public void addEvents(List<AbsWikiaEvent> events) {
        mEvents.addAll(events);
        // The sizes match only when the buffer was empty before this add, so each batch schedules
        // just one delayed flush. An empty list added to an empty buffer also matches.
        if (events.size() == mEvents.size()) {
            postDelayedEvents();
        }
    }

    public void postEvents() {
        if (!mEvents.isEmpty()) {
            // Removes every pending callback and message on this handler, including the scheduled
            // flush, because the buffer is about to be emptied.
            mHandler.removeCallbacksAndMessages(null);

            // The copy is made before clear() so the dispatcher gets its own list. Both hold the
            // list's lock, so no event is added in between and lost.
            List<AbsWikiaEvent> eventsToDispatch = new ArrayList<>();
            synchronized (mEvents) {
                for (AbsWikiaEvent event : mEvents) {
                    eventsToDispatch.add(event);
                }
                mEvents.clear();
            }

            mDispatcher.dispatch(eventsToDispatch);
        }
    }

    private void postDelayedEvents() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                postEvents();
            }
        };

        // The interval comes from preferences and is 40 seconds by default.
        long intervalTime = mPreferences.getIntervalTime();

        mHandler.postDelayed(r, intervalTime);
    }
}
