/*
 * Shared base for the app's screens. It builds a custom action bar whose logo or title stands in
 * for the standard title, can set up a navigation drawer, holds a full-screen ad while resumed,
 * and applies window transitions when activities start and finish. onCreate reads saved state,
 * sets the subclass layout, then builds the action bar and the drawer before reporting analytics.
 * The home button, the logo, the title and each drawer item all lead to home(), which toggles the
 * drawer or navigates up. Subclasses adjust behaviour through the overridable hooks at the end of
 * the class.
 */
package com.cydanix.lyricwiki.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.lyricwiki.R;
import com.cydanix.lyricwiki.misc.FullScreenAd;
import com.cydanix.lyricwiki.misc.GooglePlayServices;
import com.cydanix.lyricwiki.misc.Utils;
import com.cydanix.lyricwiki.tracker.TrackerUtil;

public abstract class BaseActivity extends TrackingActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    private static final String KEY_IS_FIRST_RESUME = "KEY_IS_FIRST_RESUME";

    /**
     * The three drawer fields are assigned only when navigationDrawerEnabled() is true, and every
     * use of them is guarded by that same check.
     */
    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawerView;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Set at the end of onCreate and cleared at the start of onDestroy; isAlive() combines it with
     * isFinishing().
     */
    private boolean mIsAlive;
    /**
     * True for a newly created activity, cleared on every pause, and restored from the saved
     * bundle, so onFirstResume fires only on the first resume of a fresh start.
     */
    private boolean mIsFirstResume;

    private ImageView mLogo;
    private TextView mTitle;

    /**
     * Created on each resume and destroyed on each pause, so it is null while paused or when
     * Google Play services are unavailable.
     */
    private FullScreenAd mFullScreenAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readSavedInstanceState(savedInstanceState);
        // The layout must be set before initializeActionBar, because the drawer views are looked
        // up in this content layout.
        setContentView(getContentView());
        initializeActionBar();
        reportToAnalytics();

        // This runs after initializeActionBar, so the drawer setup cannot overwrite this
        // indicator; the drawer toggle may still change it later. Without the drawer the button
        // navigates up, so it keeps the up indicator.
        if (navigationDrawerEnabled()) {
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_search));
        }

        mIsAlive = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The base menu holds the search item, and the subclass menu is added after it; an id of 0
        // means the subclass adds none.
        if (actionBarEnableBaseMenu()) {
            inflater.inflate(R.menu.base, menu);
        }

        int optionsMenu = getOptionsMenu();
        if (optionsMenu != 0) {
            inflater.inflate(optionsMenu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (navigationDrawerEnabled()) {
            // The toggle must see configuration changes to keep its indicator in step with the new
            // configuration.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super so that isAlive() already reports false while teardown runs.
        mIsAlive = false;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home shares home() with the logo and the title. Returning true marks the
        // item as handled, and any other id goes to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                home();
                break;
            case R.id.base_search:
                search();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The ad is released on every pause. Clearing the flag makes later resumes skip
        // onFirstResume.
        destroyAd();
        mIsFirstResume = false;

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so a recreated activity does not repeat onFirstResume.
        outState.putBoolean(KEY_IS_FIRST_RESUME, mIsFirstResume);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (navigationDrawerEnabled()) {
            // Syncs the toggle's indicator with the drawer's restored open or closed state once
            // creation has finished.
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the availability status before initializeAd checks it.
        GooglePlayServices.refreshStatus();
        initializeAd();

        // Runs after initializeAd, so an onFirstResume override can already call displayAd with a
        // live ad.
        if (mIsFirstResume) {
            onFirstResume();
        }
    }

    @Override
    public final void finish() {
        super.finish();
        applyActivityFinishTransitions();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // on API 16+ this is done in the overridden version
        // with the options parameter
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            applyActivityStartTransitions();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        // This overload always applies the start transition, whatever the API level.
        applyActivityStartTransitions();
    }

    /**
     * Drawer item handlers log the press, perform the action, then call home(). Because the drawer
     * is open while its item is tapped, home() closes it.
     */
    private void aboutDrawerItemClicked() {
        TrackerUtil.slideMenuPress("about");
        AboutActivity.start(this);
        home();
    }

    public final void applyActivityFinishTransitions() {
        overridePendingTransition(2130968586, 2130968589);
    }

    public final void applyActivityStartTransitions() {
        overridePendingTransition(2130968587, 2130968588);
    }

    private void destroyAd() {
        if (mFullScreenAd != null) {
            mFullScreenAd.destroy();
            mFullScreenAd = null;
        }
    }

    /**
     * With no ad, the callback runs at once on the calling thread, so callers can always rely on
     * it being invoked.
     */
    public void displayAd(final FullScreenAd.AdFinishedCallback callback) {
        if (mFullScreenAd == null) {
            callback.onAdFinished();
        } else {
            mFullScreenAd.display(callback);
        }
    }

    private void feedbackDrawerItemClicked() {
        TrackerUtil.slideMenuPress("send feedback");
        sendFeedbackEmail();
        home();
    }

    /**
     * With the drawer enabled this toggles it, and only the opening is logged. Without the drawer
     * it goes to the parent activity.
     */
    private void home() {
        if (navigationDrawerEnabled()) {
            if (isDrawerOpen()) {
                mDrawerLayout.closeDrawer(mDrawerView);
            } else {
                TrackerUtil.slideMenuOpen();
                mDrawerLayout.openDrawer(mDrawerView);
            }
        } else {
            navigateUp();
        }
    }

    private void homeDrawerItemClicked() {
        TrackerUtil.slideMenuPress("home");
        MainActivity.start(this);
        home();
    }

    /**
     * The custom view replaces the built-in title, and clicks on the logo or title act like the
     * home button. The drawer branch always turns the up button on, while the other branch depends
     * on actionBarEnableUpButton().
     */
    private void initializeActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar);

        mLogo = (ImageView) findViewById(R.id.actionbar_logo);
        mTitle = (TextView) findViewById(R.id.actionbar_title);

        View.OnClickListener homeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home();
            }
        };
        mLogo.setOnClickListener(homeListener);
        mTitle.setOnClickListener(homeListener);

        setActionBarTitle(getActionBarTitle());

        if (navigationDrawerEnabled()) {
            initializeNavigationDrawer();
        } else if (actionBarEnableUpButton()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initializeAd() {
        // Releases any earlier ad before a new one replaces it, in case of a resume without a
        // matching pause.
        destroyAd();
        if (GooglePlayServices.isAvailable()) {
            mFullScreenAd = new FullScreenAd(this);
        } else {
            Log.e(TAG, "Tried to initialize a new FullScreenAd but Google Play services are unavailable!");
        }
    }

    private void initializeNavigationDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // mDrawerView must be assigned before the click listeners are added, since they look up
        // their views inside it.
        mDrawerView = (RelativeLayout) findViewById(R.id.drawer_content);

        initializeNavigationDrawerClickListeners();

        // An open drawer shows the logo, and a closed one restores the screen title. Both rebuild
        // the options menu.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
            R.drawable.ic_drawer,
            R.string.drawer_open,
            R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                setActionBarTitle(getActionBarTitle());
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                setActionBarTitleToLogo();
                supportInvalidateOptionsMenu();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerShadow(R.drawable.shadow, GravityCompat.START);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private void initializeNavigationDrawerClickListeners() {
        TextView home = (TextView) mDrawerView.findViewById(R.id.drawer_home);
        TextView about = (TextView) mDrawerView.findViewById(R.id.drawer_about);
        TextView rate = (TextView) mDrawerView.findViewById(R.id.drawer_rate);
        TextView feedback = (TextView) mDrawerView.findViewById(R.id.drawer_feedback);
        TextView thanks = (TextView) mDrawerView.findViewById(R.id.drawer_thanks);

        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeDrawerItemClicked();
            }
        });
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aboutDrawerItemClicked();
            }
        });
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDrawerItemClicked();
            }
        });
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackDrawerItemClicked();
            }
        });

        thanks.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume all touches on the "Thanks to"-View
                return true;
            }
        });

        // Lets a subclass mark which drawer entry matches the current screen.
        selectNavigationDrawerItem(home, about, rate, feedback);
    }

    /**
     * True only from the end of onCreate until onDestroy starts, and false once the activity is
     * finishing.
     */
    protected final boolean isAlive() {
        return mIsAlive && !isFinishing();
    }

    /**
     * The null checks return false instead of reading drawer fields that are still unassigned.
     */
    protected final boolean isDrawerOpen() {
        return navigationDrawerEnabled() && mDrawerLayout != null && mDrawerView != null && mDrawerLayout
            .isDrawerOpen(mDrawerView);
    }

    /**
     * If the parent belongs to another task, a fresh back stack of the parent chain is built.
     * Otherwise the activity returns to the existing parent.
     */
    private void navigateUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            TaskStackBuilder
                .create(this)
                .addNextIntentWithParentStack(upIntent)
                .startActivities();
        } else {
            NavUtils.navigateUpTo(this, upIntent);
        }
    }

    /**
     * Opens the store page for this app's own package with a web URL and ACTION_VIEW.
     */
    protected void openGooglePlayStore() {
        String packageName = getPackageName();
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void rateDrawerItemClicked() {
        TrackerUtil.slideMenuPress("rate this app");
        openGooglePlayStore();
        home();
    }

    private void readSavedInstanceState(Bundle savedInstanceState) {
        // A null or empty bundle counts as a new activity. A restored bundle without the key also
        // defaults to true.
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            // new activity (not restored)
            mIsFirstResume = true;
        } else {
            // restored
            mIsFirstResume = savedInstanceState.getBoolean(KEY_IS_FIRST_RESUME, true);
        }
    }

    private void search() {
        SearchActivity.start(this);
        // The drawer is closed only when it is open, because home() would otherwise open it.
        if (isDrawerOpen()) {
            home();
        }
    }

    protected void sendFeedbackEmail() {
        String deviceName = Utils.getFullDeviceName();
        // The body is formatted with the OS release and the full device name. The chooser lets the
        // user pick a mail app.
        String text = getString(R.string.feedback_text, Build.VERSION.RELEASE, deviceName);
        String subject = getString(R.string.feedback_subject);

        Uri mailto = Uri.fromParts("mailto", "support@mail.example", null);
        Intent mail = new Intent(Intent.ACTION_SENDTO, mailto)
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, subject);
        String title = getString(R.string.feedback_title);
        Intent chooser = Intent.createChooser(mail, title);
        startActivity(chooser);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The standard title display is off, so the custom title view has to be updated as well.
        setActionBarTitle(title);
    }

    protected void setActionBarTitle(CharSequence title) {
        // A title that Utils.validStrings rejects, or one equal to app_name, shows the logo
        // instead. For example, setActionBarTitleToLogo passes null, which hides the title and
        // shows the logo.
        if (Utils.validStrings(title) && !title.equals(getString(R.string.app_name))) {
            // show title and hide the logo
            mLogo.setVisibility(View.GONE);
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(title);
        } else {
            // show logo and hide the title
            mTitle.setText(null);
            mTitle.setVisibility(View.GONE);
            mLogo.setVisibility(View.VISIBLE);
        }
    }

    protected void setActionBarTitleToLogo() {
        setActionBarTitle(null);
    }

    protected void reportToAnalytics() {
    }

    protected void selectNavigationDrawerItem(final TextView home, final TextView about,
                                              final TextView rate, final TextView feedback) {
    }

    /**
     * The returned layout id must contain the drawer_layout and drawer_content views whenever the
     * drawer is enabled.
     */
    protected abstract int getContentView();

    protected boolean actionBarEnableBaseMenu() {
        return true;
    }

    protected boolean actionBarEnableUpButton() {
        return true;
    }

    protected CharSequence getActionBarTitle() {
        return getTitle();
    }

    /**
     * Returning 0 means no extra menu is inflated.
     */
    protected int getOptionsMenu() {
        return 0;
    }

    /**
     * Read during creation and again later, so it should always return the same value; the drawer
     * fields exist only if it was true at creation.
     */
    protected boolean navigationDrawerEnabled() {
        return true;
    }

    /**
     * Called from onResume after the ad has been set up, only while mIsFirstResume is true.
     */
    protected void onFirstResume() {
    }
}
