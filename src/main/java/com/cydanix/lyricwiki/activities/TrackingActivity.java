/*
 * Base activity that obtains a shared EventTracker in onCreate and reports each start, resume,
 * pause and stop of the activity to it, after calling the superclass method.
 */
package com.cydanix.lyricwiki.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.cydanix.tracker.EventTracker;

public abstract class TrackingActivity extends ActionBarActivity {

    private EventTracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained in onCreate because the tracking callbacks in onStart and the later lifecycle
        // methods use it.
        mTracker = EventTracker.get();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mTracker.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTracker.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mTracker.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dropped once the activity is destroyed.
        mTracker = null;
    }

}
