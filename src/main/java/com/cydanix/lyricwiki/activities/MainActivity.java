/*
 * Home screen hosting the top-tracks player fragment. It passes that fragment's rate and feedback
 * requests to BaseActivity's store and email helpers and marks the home item in the navigation
 * drawer.
 */
package com.cydanix.lyricwiki.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;

import com.cydanix.lyricwiki.fragments.TopTracksPlayerFragment;

public class MainActivity extends BaseActivity implements TopTracksPlayerFragment.Listener {

    @Override
    protected int getContentView() {
        return 2130903075;
    }

    @Override
    public void rateApp() {
        openGooglePlayStore();
    }

    @Override
    protected void selectNavigationDrawerItem(TextView home, TextView about, TextView rate, 
                                              TextView feedback) {
        // Only the home item is styled; the other three items are left as they are.
        home.setBackgroundResource(2130837579);
        home.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    public void sendFeedback() {
        sendFeedbackEmail();
    }

    private static Intent makeIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // If a MainActivity already exists in the task, activities above it are closed instead of
        // a further copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void start(Activity activity) {
        Intent intent = makeIntent(activity);
        activity.startActivity(intent);
    }
}
