/*
 * Drives SearchActivity by finding its SearchView and submitting queries. Each query runs on a
 * song title, an artist and a lyrics page, and is recorded in the "SearchRecentFragment"
 * preferences, where each key is a query and a larger long value sorts it nearer the top. results
 * waits until a page's list has its wrapped adapter and its progress view is gone, then drops the
 * two footer rows from the count. The tests cover trimmed and blank queries, recreation, a repeat
 * that differs only in case, a cap of 100 recent searches, and tapping or long-pressing a recent
 * one.
 */
package com.cydanix.lyricwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cydanix.lyricwiki.activities.ArtistActivity;
import com.cydanix.lyricwiki.activities.LyricsActivity;
import com.cydanix.lyricwiki.activities.SearchActivity;
import com.cydanix.lyricwiki.fragments.SearchArtistFragment;
import com.cydanix.lyricwiki.fragments.SearchLyricsFragment;
import com.cydanix.lyricwiki.fragments.SearchRecentFragment;
import com.cydanix.lyricwiki.fragments.SearchSongTitleFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchTest extends AppTest {

    private static SharedPreferences recent() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SearchRecentFragment", Context.MODE_PRIVATE);
    }

    private static SearchActivity startSearch() {
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    private static SearchView searchView(View view) {
        // Depth-first walk over the view tree; the first SearchView in child order is returned, or
        // null if there is none.
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        // The instanceof check is in the loop condition, so a leaf view skips the loop and falls
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void submit(SearchActivity search, String query) {
        // true submits the query rather than only filling the field; a tree without a SearchView
        // throws NullPointerException here.
        searchView(search.getWindow().getDecorView()).setQuery(query, true);
    }

    private static ListView list(SearchActivity search, Class<? extends Fragment> page) {
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                // Returns the list of the first fragment of the given class; a missing fragment
                // fails the test.
                return (ListView) fragment.getView().findViewById(R.id.fragment_base_search_list);
            }
        }
        throw new AssertionError(page + " is not there");
    }

    /**
     * The results of a page, once they arrived: the list's rows without its two footers.
     */
    private static int results(final SearchActivity search, final Class<? extends Fragment> page) throws Exception {
        // Each check fetches the list again; the results count only once the adapter is wrapped
        // with its footers, the inner adapter is set, the list is attached and the progress view
        // is GONE.
        runUntil(() -> list(search, page).getAdapter() instanceof android.widget.HeaderViewListAdapter
                && ((android.widget.HeaderViewListAdapter) list(search, page).getAdapter()).getWrappedAdapter() != null
                && list(search, page).getParent() != null
                && ((View) list(search, page).getParent()).findViewById(R.id.fragment_base_search_progress)
                .getVisibility() == View.GONE);
        // The adapter's count includes two footer rows, so one result reads as 3 - 2 = 1.
        return list(search, page).getAdapter().getCount() - 2;
    }

    private static String rowText(ListView list, int position, int id) {
        // getView with no convertView builds a fresh row, so the text comes from the adapter's
        // data rather than from an on-screen row.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void submittedQueryRunsOnTheThreePages() throws Exception {
        SearchActivity search = startSearch();
        // The query is stored trimmed, as "harbour", and the recent searches pane is hidden once a
        // search runs.
        submit(search, " harbour ");

        assertTrue(recent().contains("harbour"));
        assertEquals(View.GONE, search.findViewById(R.id.activity_search_recent_fragment_container).getVisibility());
        assertEquals(1, results(search, SearchSongTitleFragment.class));
        ListView songs = list(search, SearchSongTitleFragment.class);
        assertEquals("The Lanterns", rowText(songs, 0, 0x7f0e00a3));
        assertEquals("Harbour Song", rowText(songs, 0, 0x7f0e00a4));

        search.findViewById(R.id.search_tabs_artist_tab).performClick();
        assertEquals(0, results(search, SearchArtistFragment.class));
        ListView artists = list(search, SearchArtistFragment.class);
        // No artist matches, so the list shows its empty view.
        assertEquals(View.VISIBLE, artists.getEmptyView().getVisibility());

        search.findViewById(R.id.search_tabs_lyrics_tab).performClick();
        assertEquals(1, results(search, SearchLyricsFragment.class));
        ListView lyrics = list(search, SearchLyricsFragment.class);
        assertTrue(rowText(lyrics, 0, 0x7f0e009f).startsWith("Lights along the harbour wall"));

        // Tapping the first lyrics result opens LyricsActivity with the song's API URL under the
        // ".URL" key.
        lyrics.performItemClick(null, 0, 0);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(LyricsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://lyrics.example/api/song?artist=The+Lanterns&song=Harbour+Song",
                opened.getStringExtra(LyricsActivity.class.getName() + ".URL"));
    }

    @Test
    public void pagesSearchAfterTheScreenIsRecreated() throws Exception {
        // recreate() destroys and rebuilds the activity before any query, so the pages must still
        // be wired to the new SearchView.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().recreate().get();
        submit(search, "harbour");
        assertEquals(1, results(search, SearchSongTitleFragment.class));
        search.findViewById(R.id.search_tabs_lyrics_tab).performClick();
        assertEquals(1, results(search, SearchLyricsFragment.class));
    }

    @Test
    public void artistResultOpensTheArtist() throws Exception {
        SearchActivity search = startSearch();
        search.findViewById(R.id.search_tabs_artist_tab).performClick();
        submit(search, "lantern");
        assertEquals(1, results(search, SearchArtistFragment.class));

        list(search, SearchArtistFragment.class).performItemClick(null, 0, 0);

        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(ArtistActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("The Lanterns", opened.getStringExtra(ArtistActivity.class.getName() + ".Artist"));
    }

    @Test
    public void pagesSkipARepeatedQueryAndBlankOnesDoNothing() throws Exception {
        SearchActivity search = startSearch();
        // A whitespace-only query stores nothing and leaves the recent pane visible.
        submit(search, "   ");
        assertEquals(View.VISIBLE, search.findViewById(R.id.activity_search_recent_fragment_container).getVisibility());
        assertTrue(recent().getAll().isEmpty());

        submit(search, "road");
        assertEquals(1, results(search, SearchSongTitleFragment.class));
        View progress = ((View) list(search, SearchSongTitleFragment.class).getParent())
                .findViewById(R.id.fragment_base_search_progress);

        // "ROAD" equals the previous query except for case, so no new search starts: progress
        // stays GONE and the single result remains.
        submit(search, "ROAD");
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(1, list(search, SearchSongTitleFragment.class).getAdapter().getCount() - 2);

        submit(search, "song");
        // A different query shows progress again.
        assertEquals(View.VISIBLE, progress.getVisibility());
    }

    @Test
    public void recentSearchesAreNewestFirstAndAtMostAHundred() throws Exception {
        SharedPreferences.Editor editor = recent().edit();
        for (int i = 1; i <= 100; i++) {
            // Values 1 to 100 act as the order; the highest is listed first.
            editor.putLong("query " + i, i);
        }
        editor.commit();
        SearchActivity search = startSearch();
        ListView recentList = list(search, SearchRecentFragment.class);
        assertEquals("query 100", rowText(recentList, 0, 0x7f0e0090));

        // Re-submitting an existing query raises it to the top without adding an entry.
        submit(search, "query 3");
        assertEquals("query 3", rowText(recentList, 0, 0x7f0e0090));
        assertEquals(100, recent().getAll().size());

        // A new query at the cap of 100 evicts the entry with the lowest value, "query 1", while
        // "query 2" stays.
        submit(search, "new query");
        assertEquals("new query", rowText(recentList, 0, 0x7f0e0090));
        assertEquals("query 3", rowText(recentList, 1, 0x7f0e0090));
        assertEquals(100, recent().getAll().size());
        assertFalse(recent().contains("query 1"));
        assertTrue(recent().contains("query 2"));
    }

    @Test
    public void recentSearchTapRerunsItAndLongPressDeletesIt() throws Exception {
        // road has the higher value, so it is row 0 and lantern is row 1.
        recent().edit().putLong("lantern", 1L).putLong("road", 2L).commit();
        SearchActivity search = startSearch();
        ListView recentList = list(search, SearchRecentFragment.class);

        // Tapping row 0 reruns "road" and raises its stored value above 2.
        recentList.performItemClick(null, 0, 0);
        assertEquals(1, results(search, SearchSongTitleFragment.class));
        assertTrue(recent().getLong("road", 0) > 2L);

        // The long-click listener is called directly for row 1, lantern, which raises a delete
        // confirmation.
        recentList.getOnItemLongClickListener().onItemLongClick(recentList, null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete \"lantern\" from recent searches?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(recent().contains("lantern"));
        // One stored query remains, and the adapter counts two more rows besides it.
        assertEquals(1 + 2, recentList.getAdapter().getCount());
        assertEquals("road", rowText(recentList, 0, 0x7f0e0090));
    }
}
