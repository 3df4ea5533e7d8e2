package com.cydanix.lyricwiki.tracker;

import android.app.Activity;
import android.content.Context;

import com.cydanix.tracker.Trackable;
import com.cydanix.tracker.WikiaTracker;

import java.util.Map;

/**
 * The app's one Trackable: starts WikiaTracker when it is registered and hands it every event.
 * WikiaTracker follows the activities itself, so the lifecycle calls need nothing here.
 */
public class WikiaTrackable implements Trackable {

    /**
     * Action of the events that TrackerUtil sends for screens; the screen's name is under
     * KEY_SCREEN_NAME.
     */
    static final String ACTION_SCREEN = "screen";
    static final String KEY_SCREEN_NAME = "name";

    private final Context mContext;

    public WikiaTrackable(Context context) {
        mContext = context;
    }

    @Override
    public void registerTracker() {
        WikiaTracker.init(mContext);
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onEvent(String action, Map<String, String> data) {
        if (ACTION_SCREEN.equals(action)) {
            WikiaTracker.onScreenEvent(data.get(KEY_SCREEN_NAME));
        } else {
            WikiaTracker.onEvent(action, data);
        }
    }
}
