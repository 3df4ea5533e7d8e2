/*
 * Runs a search screen that first shows a recent-searches fragment in a frame and, once a query is
 * submitted from the action bar SearchView, hides that frame and shows a three-page ViewPager of
 * song title, artist and lyrics results. A submitted query is trimmed, added to the recent
 * searches and run on the fragment of the selected tab. Swiping to another page runs the same
 * query there. The tab TextViews and the pager are kept in step through selectTab, and the
 * selected tab index is saved in the instance state and reselected on recreation. The page
 * fragments are created lazily and cached, and the adapter swaps in the restored fragments after
 * recreation.
 */
package com.cydanix.lyricwiki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydanix.lyricwiki.R;
import com.cydanix.lyricwiki.fragments.BaseSearchFragment;
import com.cydanix.lyricwiki.fragments.SearchArtistFragment;
import com.cydanix.lyricwiki.fragments.SearchLyricsFragment;
import com.cydanix.lyricwiki.fragments.SearchRecentFragment;
import com.cydanix.lyricwiki.fragments.SearchSongTitleFragment;
import com.cydanix.lyricwiki.misc.FullScreenAd;
import com.cydanix.lyricwiki.misc.Utils;
import com.cydanix.lyricwiki.models.Search;

public class SearchActivity extends BaseActivity implements MenuItemCompat.OnActionExpandListener,
        ViewPager.OnPageChangeListener, SearchView.OnQueryTextListener, SearchRecentFragment.Listener {

    /**
     * Bundle key for the selected tab index (0, 1 or 2), written by onSaveInstanceState and read
     * by initializeLayoutTabs.
     */
    private static final String KEY_CURRENT_TAB = "KEY_CURRENT_TAB";
    private FrameLayout mFrameLayout;
    private SearchArtistFragment mArtistFragment;
    private SearchLyricsFragment mLyricsFragment;
    /**
     * Last trimmed query that was submitted. It is null until the first submit and is reused by
     * searchTab when the user pages to another tab.
     */
    private String mQuery;
    private SearchRecentFragment mRecentFragment;
    /**
     * Makes the swap from the frame to the pager run once. It is never reset, so the recent list
     * stays hidden after the first search.
     */
    private boolean mSearchRecentAlreadyHidden;
    private SearchView mSearchView;
    /**
     * The menu is prepared again on every invalidation, so this flag limits the automatic
     * expansion of the search view to the first preparation.
     */
    private boolean mSearchViewAlreadyExpanded;
    private SearchSongTitleFragment mSongTitleFragment;
    private TextView mTabArtist;
    private TextView mTabLyrics;
    private TextView mTabSongTitle;
    private ViewPager mViewPager;

    @Override
    protected boolean actionBarEnableBaseMenu() {
        return false;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_search;
    }

    @Override
    protected int getOptionsMenu() {
        // Returns 0 while the drawer is open, so the search menu is only supplied while the drawer
        // is closed. prepareSearchView copes with the missing search item through its null check.
        return isDrawerOpen() ? 0 : R.menu.search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first, because the steps below use the view fields it fills.
        findViews();

        initializeSearchRecentFragment();
        initializeLayoutTabs(savedInstanceState);
        initializeViewPager();
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Returning true lets the action view collapse.
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the action view expand.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        prepareSearchView(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does nothing; a search runs only on submit.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns false for a query that Utils.validStrings rejects, which leaves the SearchView
        // to its default submit handling.
        boolean canSearch = false;

        if (Utils.validStrings(query)) {
            // Trimming keeps the recent entry and the query identical; for example "  hello "
            // becomes "hello".
            query = query.trim();
            canSearch = true;

            // On the first submit this swaps the recent-searches frame for the result pager.
            hideSearchRecentFragment();
            mRecentFragment.addRecentSearch(query);

            // Hiding the keyboard and clearing focus leave the results visible.
            Utils.hideKeyboard(mSearchView);
            mSearchView.clearFocus();

            // Stored before search(), which reads mQuery, and kept so that later page changes can
            // reuse it.
            mQuery = query;
            search();
        }

        return canSearch;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Syncs the tab highlight with a swipe. The setCurrentItem call inside selectTab targets
        // the page that is already current.
        selectTab(position);
        // mQuery may still be null here. BaseSearchFragment.search ignores invalid queries and
        // queries equal, ignoring case, to its last one, so paging back to a tab does not search
        // again.
        searchTab(position);
    }

    @Override
    public void onRecentSearchClick(Search search) {
        // Submitting through setQuery sends a recent item down the same onQueryTextSubmit path,
        // which also adds it to the recent searches again.
        mSearchView.setQuery(search.getName(), true); // Submit!
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        int tab = getCurrentTab();
        outState.putInt(KEY_CURRENT_TAB, tab);
    }

    private void findViews() {
        mTabSongTitle = (TextView) findViewById(R.id.search_tabs_title_tab);
        mTabArtist = (TextView) findViewById(R.id.search_tabs_artist_tab);
        mTabLyrics = (TextView) findViewById(R.id.search_tabs_lyrics_tab);

        mFrameLayout = (FrameLayout) findViewById(R.id.activity_search_recent_fragment_container);
        mViewPager = (ViewPager) findViewById(R.id.activity_search_view_pager);
    }

    /**
     * Creates the fragment on first use and caches it. instantiateItem may later replace the
     * cached instance with a restored one.
     */
    private SearchArtistFragment getArtistFragment() {
        if (mArtistFragment == null) {
            mArtistFragment = SearchArtistFragment.create();
        }

        return mArtistFragment;
    }

    /**
     * Derives the tab from which TextView is selected. When neither artist nor lyrics is selected,
     * it falls back to 0, the song title tab.
     */
    private int getCurrentTab() {
        int tab = 0;

        if (mTabArtist.isSelected()) {
            tab = 1;
        } else if (mTabLyrics.isSelected()) {
            tab = 2;
        }

        return tab;
    }

    private BaseSearchFragment getFragmentAtCurrentTab() {
        int tab = getCurrentTab();
        return getFragmentAtTab(tab);
    }

    /**
     * Any index other than 1 or 2 maps to the song title page; for example, 5 gives the song title
     * fragment.
     */
    private BaseSearchFragment getFragmentAtTab(int tab) {
        BaseSearchFragment fragment;

        switch (tab) {
            case 1:
                fragment = getArtistFragment();
                break;
            case 2:
                fragment = getLyricsFragment();
                break;
            default:
                fragment = getSongTitleFragment();
                break;
        }

        return fragment;
    }

    private SearchLyricsFragment getLyricsFragment() {
        if (mLyricsFragment == null) {
            mLyricsFragment = SearchLyricsFragment.create();
        }

        return mLyricsFragment;
    }

    private SearchSongTitleFragment getSongTitleFragment() {
        if (mSongTitleFragment == null) {
            mSongTitleFragment = SearchSongTitleFragment.create();
        }

        return mSongTitleFragment;
    }

    private void hideSearchRecentFragment() {
        if (!mSearchRecentAlreadyHidden) {
            mSearchRecentAlreadyHidden = true;

            mFrameLayout.setVisibility(View.GONE);
            mViewPager.setVisibility(View.VISIBLE);
        }
    }

    private void initializeLayoutTabs(Bundle savedInstanceState) {
        mTabSongTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });
        mTabArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });
        mTabLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
            }
        });

        // Only a non-empty bundle restores the saved tab, and a missing key falls back to 0.
        if (!(savedInstanceState == null || savedInstanceState.isEmpty())) {
            int tab = savedInstanceState.getInt(KEY_CURRENT_TAB, 0);
            selectTab(tab);
        } else {
            selectTab(0); // Song title.
        }
    }

    private void initializeSearchRecentFragment() {
        FragmentManager fManager = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the recent fragment into its
        // container, so it is looked up first to avoid adding a second copy.
        mRecentFragment = (SearchRecentFragment) fManager.findFragmentById(R.id.activity_search_recent_fragment_container);

        if (mRecentFragment == null) {
            mRecentFragment = SearchRecentFragment.create();
            FragmentTransaction fTransaction = fManager.beginTransaction();
            fTransaction.add(R.id.activity_search_recent_fragment_container, mRecentFragment);
            fTransaction.commit();
        }
    }

    private void initializeViewPager() {
        mViewPager.setAdapter(new SearchFragmentAdapter());
        mViewPager.setOffscreenPageLimit(3); // Keep all three tab fragments alive off screen.
        mViewPager.setOnPageChangeListener(this);
        // Add pager margin so that the drawable shows up.
        mViewPager.setPageMargin((int) getResources().getDimension(R.dimen.pager_margin));
        mViewPager.setPageMarginDrawable(R.drawable.view_pager_margin);
    }

    private void prepareSearchView(Menu menu) {
        MenuItem search = menu.findItem(R.id.action_search);

        if (search != null) {
            // mSearchView is only set here, so onQueryTextSubmit and onRecentSearchClick rely on
            // the menu having been prepared.
            mSearchView = (SearchView) MenuItemCompat.getActionView(search);

            MenuItemCompat.setOnActionExpandListener(search, this);
            mSearchView.setOnQueryTextListener(this);

            // Replaces the background of the SearchView's query plate with the app's own drawable.
            View searchEditPlate = mSearchView.findViewById(R.id.search_plate);
            searchEditPlate.setBackgroundResource(R.drawable.cb_numeric_editsearch);

            // Prevents the search view from expanding again after the user has collapsed it and
            // the menu is prepared once more.
            if (!mSearchViewAlreadyExpanded) {
                MenuItemCompat.expandActionView(search); // Expand once by default -- search.
                mSearchViewAlreadyExpanded = true;
            }
        }
    }

    private void search() {
        // Only the selected tab searches now; the other tabs receive the query through searchTab
        // when the user pages to them.
        BaseSearchFragment fragment = getFragmentAtCurrentTab();
        fragment.search(mQuery);
    }

    private void searchTab(int tab) {
        BaseSearchFragment fragment = getFragmentAtTab(tab);
        fragment.search(mQuery);
    }

    private void selectTab(int position) {
        // Exactly one tab is marked selected, which getCurrentTab relies on to read the position
        // back.
        mTabSongTitle.setSelected(position == 0);
        mTabArtist.setSelected(position == 1);
        mTabLyrics.setSelected(position == 2);

        // The second argument makes the pager scroll smoothly to the page.
        mViewPager.setCurrentItem(position, true); // The tabs indicate which page we're on.
    }

    // Activity helpers.

    private static Intent makeIntent(Context context) {
        return new Intent(context, SearchActivity.class);
    }

    /**
     * Shows a full-screen ad through displayAd and opens the search screen from the callback, once
     * the ad reports that it has finished.
     */
    public static void start(final BaseActivity activity) {
        final Intent intent = makeIntent(activity);
        final FullScreenAd.AdFinishedCallback callback = new FullScreenAd.AdFinishedCallback() {
            @Override
            public void onAdFinished() {
                activity.startActivity(intent);
            }
        };
        activity.displayAd(callback);
    }

    /**
     * Pages come from the cached getters, so getItem returns the same fragments that search()
     * uses, and restored pages replace the cached ones.
     */
    private final class SearchFragmentAdapter extends FragmentPagerAdapter {

        private SearchFragmentAdapter() {
            // Uses the activity's support FragmentManager, the same one that holds the
            // recent-searches fragment.
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return 3; // Song Title, Artist, Lyrics.
        }

        @Override
        public Fragment getItem(int i) {
            // Pages come from the same cached getters that search() and searchTab use.
            return getFragmentAtTab(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the pager hands back the restored pages instead of getItem's, so
            // those replace the cached pages that search() uses.
            Object fragment = super.instantiateItem(container, position);
            // The casts follow the mapping of getFragmentAtTab: 1 is the artist page, 2 the lyrics
            // page and every other position the song title page.
            if (position == 1) {
                mArtistFragment = (SearchArtistFragment) fragment;
            } else if (position == 2) {
                mLyricsFragment = (SearchLyricsFragment) fragment;
            } else {
                mSongTitleFragment = (SearchSongTitleFragment) fragment;
            }
            return fragment;
        }
    }
}
