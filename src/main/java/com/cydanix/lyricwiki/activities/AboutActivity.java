/*
 * Shows an about screen where each of four text links opens a fixed web page in a browser, using
 * an intent from Utils.makeBrowserUrlIntent. The screen turns off the base menu and the navigation
 * drawer. Callers open it through start, which launches the activity only when the full screen ad
 * callback fires.
 */
package com.cydanix.lyricwiki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydanix.lyricwiki.R;
import com.cydanix.lyricwiki.misc.FullScreenAd;
import com.cydanix.lyricwiki.misc.Utils;

public class AboutActivity extends BaseActivity {

    //////////////////////////////////////////////////////////////////////
    // LifeCycle ////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////

    @Override
    protected int getContentView() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are looked up after super.onCreate, and the listeners are attached once for each
        // creation of the activity.
        findViewsAndSetClickListeners();
    }

    ///////////////////////////////////////////////////////////////////
    // Base Methods  /////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////

    @Override
    protected boolean actionBarEnableBaseMenu() {
        // Returning false here and in navigationDrawerEnabled leaves this screen without the
        // shared menu and drawer.
        return false;
    }

    @Override
    protected boolean navigationDrawerEnabled() {
        return false;
    }

    ///////////////////////////////////////////////////////////////////
    // Private Methods  //////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////

    private void findViewsAndSetClickListeners() {
        // The casts assume that these ids exist as TextViews in the layout; findViewById returns
        // null for a missing id, so a later setOnClickListener call would throw
        // NullPointerException.
        final TextView linkMain = (TextView) findViewById(R.id.link_main);
        final TextView linkPrivacy = (TextView) findViewById(R.id.link_privacy_policy);
        final TextView linkLicencing = (TextView) findViewById(R.id.link_licencing);
        final TextView linkCopyrights = (TextView) findViewById(R.id.link_copyrights);

        linkMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowserTo("http://www.lyrics.cydanix.com");
            }
        });

        linkPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowserTo("http://www.lyrics.cydanix.com/Privacy%20Policy");
            }
        });

        linkLicencing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowserTo("http://www.lyrics.cydanix.com/Licencing");
            }
        });

        linkCopyrights.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowserTo("http://www.lyrics.cydanix.com/Copyrights");
            }
        });
    }

    /**
     * Starts the browser intent at once, with no ad before it, unlike start.
     */
    private void openBrowserTo(String url) {
        final Intent intent = Utils.makeBrowserUrlIntent(url);
        startActivity(intent);
    }

    ///////////////////////////////////////////////////////////////////
    // Public Static Methods  ////////////////////////////////////////
    /////////////////////////////////////////////////////////////////

    public static Intent makeIntent(Context context) {
        // An explicit intent with no extras, because the screen needs no input.
        final Intent intent = new Intent(context, AboutActivity.class);
        return intent;
    }

    public static void start(final BaseActivity activity) {
        // The intent is built at once and captured by the callback, so the screen starts only when
        // onAdFinished runs.
        final Intent intent = makeIntent(activity);

        FullScreenAd.AdFinishedCallback callback = new FullScreenAd.AdFinishedCallback() {
            @Override
            public void onAdFinished() {
                activity.startActivity(intent);
            }
        };

        activity.displayAd(callback);
    }
}
