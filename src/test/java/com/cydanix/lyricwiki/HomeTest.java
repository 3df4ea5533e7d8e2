/*
 * Tests the home screen: the top-tracks chart, its error and refresh path, the search menu item,
 * the drawer items and the home button. Chart rows are read through the adapter's getView after
 * runUntil sees more than one entry. Row 1 holds the "Top tracks" header and a body of cells, and
 * each cell opens lyrics for its own song. Each click is checked by the intent it starts, read
 * with nextStarted, and the stub server's outage is switched on only around the start that must
 * fail.
 */
package com.cydanix.lyricwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cydanix.lyricwiki.activities.AboutActivity;
import com.cydanix.lyricwiki.activities.LyricsActivity;
import com.cydanix.lyricwiki.activities.MainActivity;
import com.cydanix.lyricwiki.activities.SearchActivity;
import com.cydanix.lyricwiki.fragments.TopTracksFragment;
import com.cydanix.lyricwiki.misc.GooglePlayServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class HomeTest extends AppTest {

    private static MainActivity startHome() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Waits on the main looper until the chart answer has filled the adapter, then returns a
     * freshly built view for the requested row.
     */
    private static View loadedChartRow(MainActivity home, int row) throws Exception {
        final ListView chart = (ListView) home.findViewById(R.id.list_top_tracks);
        runUntil(() -> chart.getAdapter() != null && chart.getAdapter().getCount() > 1);
        return chart.getAdapter().getView(row, null, chart);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void chartCellOpensItsLyrics() throws Exception {
        MainActivity home = startHome();
        View row = loadedChartRow(home, 1);
        // The track cells are children of the row's body layout, and child 1 is the second track.
        ViewGroup cells = (ViewGroup) row.findViewById(R.id.layout_top_tracks_body);
        assertEquals("Top tracks", text(row, R.id.cell_header_text));
        assertEquals("Open Road", text(cells.getChildAt(1), R.id.cell_top_track_song));
        assertEquals("Copper Fields", text(cells.getChildAt(1), R.id.cell_top_track_artist));

        // The click must start LyricsActivity with the cell's song and artist as extras.
        cells.getChildAt(1).performClick();

        Intent lyrics = nextStarted(home);
        assertEquals(LyricsActivity.class.getName(), lyrics.getComponent().getClassName());
        assertEquals("Open Road", lyrics.getStringExtra(LyricsActivity.class.getName() + ".Song"));
        assertEquals("Copper Fields", lyrics.getStringExtra(LyricsActivity.class.getName() + ".Artist"));
    }

    @Test
    public void chartAnsweredAfterLeavingTheScreenIsDropped() throws Exception {
        // This screen starts its chart request during setup and is destroyed before the looper
        // delivers any answer.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        NowPlayingTest.startPlayer(left.get());
        left.pause().stop().destroy();
        // The late answer for the destroyed screen is delivered while this runs, so the test fails
        // if handling it throws or stops the new screen's chart from loading.
        loadedChartRow(startHome(), 1);
    }

    @Test
    public void failedChartDownloadOffersRefresh() throws Exception {
        final MainActivity home;
        // The outage is on before the screen starts, so its first chart request fails. The finally
        // block turns it off even if the wait times out, so later tests are not affected.
        outage(true);
        try {
            home = startHome();
            runUntil(() -> home.findViewById(R.id.view_top_tracks_error).getVisibility() == View.VISIBLE);
        } finally {
            outage(false);
        }
        TopTracksFragment chart =
                (TopTracksFragment) home.getSupportFragmentManager().findFragmentById(R.id.top_tracks_fragment);
        // The PopupMenu only provides an empty Menu to inflate into, so no anchor view is needed.
        Menu menu = new PopupMenu(home, null).getMenu();
        chart.onCreateOptionsMenu(menu, home.getMenuInflater());
        // The refresh item is hidden as inflated, and onPrepareOptionsMenu shows it because the
        // chart failed to load.
        assertFalse(menu.findItem(R.id.menu_fragment_refresh).isVisible());
        chart.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_fragment_refresh).isVisible());

        // Selecting refresh hides the error view at once and requests the chart again, which now
        // loads because the outage is off.
        chart.onOptionsItemSelected(menu.findItem(R.id.menu_fragment_refresh));

        assertEquals(View.GONE, home.findViewById(R.id.view_top_tracks_error).getVisibility());
        loadedChartRow(home, 1);
    }

    @Test
    public void searchItemOpensSearchAtOnceWithoutPlayServices() {
        MainActivity home = startHome();
        // The test relies on Play services being reported unavailable here; only then does search
        // open at once.
        assertFalse(GooglePlayServices.isAvailable());

        home.onOptionsItemSelected(new RoboMenuItem(R.id.base_search));

        assertEquals(SearchActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity home = startHome();

        home.findViewById(R.id.drawer_about).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        home.findViewById(R.id.drawer_rate).performClick();
        // Only the data string of the rate intent is checked, not its action.
        assertEquals("https://play.google.com/store/apps/details?id=com.cydanix.lyricwiki",
                nextStarted(home).getDataString());

        home.findViewById(R.id.drawer_feedback).performClick();
        // The feedback mail is wrapped in a chooser, so the mail intent is read from its
        // EXTRA_INTENT.
        Intent mail = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        // The prefilled body must include the device's Android release.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android " + android.os.Build.VERSION.RELEASE));

        home.findViewById(R.id.drawer_home).performClick();
        Intent main = nextStarted(home);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP brings back the existing main screen instead of stacking another one on top.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void homeButtonTogglesTheDrawerOrNavigatesUp() throws Exception {
        MainActivity home = startHome();
        final DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);

        // The drawer slides as the screen is drawn.
        final Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // The first home press opens the drawer, and drawing the screen inside runUntil lets the
        // slide animation advance until it is fully open.
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        runUntil(() -> {
            home.getWindow().getDecorView().draw(screen);
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        runUntil(() -> {
            home.getWindow().getDecorView().draw(screen);
            // isDrawerVisible stays true while any part of the drawer shows, so this waits until
            // it is fully closed, not just closing.
            return !drawer.isDrawerVisible(GravityCompat.START);
        });

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The about screen has no drawer, so its home button acts as up, and the check is that the
        // home-as-up display option is set.
        assertNull(about.findViewById(R.id.drawer_layout));
        assertTrue((about.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
