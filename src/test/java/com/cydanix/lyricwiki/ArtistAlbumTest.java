/*
 * Tests the artist and album screens against the stub server's catalogue. Screens are opened with
 * intents whose extra keys are the activity's class name plus a suffix, and intents the app starts
 * are read back with the same keys. List rows are built by calling the adapter's getView directly,
 * so rows can be read without being laid out on screen. The tests cover the order of an artist's
 * albums, the "Other songs" entry, an artist the server does not know, and which extras the album
 * screen passes to the lyrics screen.
 */
package com.cydanix.lyricwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydanix.lyricwiki.activities.AlbumActivity;
import com.cydanix.lyricwiki.activities.ArtistActivity;
import com.cydanix.lyricwiki.activities.LyricsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

public class ArtistAlbumTest extends AppTest {

    /**
     * Extra keys are built as the class name plus a suffix such as ".Artist", e.g. ALBUM +
     * ".Songs".
     */
    private static final String ARTIST = ArtistActivity.class.getName();
    private static final String ALBUM = AlbumActivity.class.getName();

    private static ArtistActivity openArtist(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArtistActivity.class)
                .putExtra(ARTIST + ".Artist", name);
        return Robolectric.buildActivity(ArtistActivity.class, intent).setup().get();
    }

    private static AlbumActivity openAlbum(String album, String artist, ArrayList<String> songs) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
                .putExtra(ALBUM + ".Album", album).putExtra(ALBUM + ".Artist", artist)
                .putStringArrayListExtra(ALBUM + ".Songs", songs);
        return Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int position, int id) {
        // Passing a null convertView makes the adapter build a fresh row, so any position can be
        // read, whether or not it is on screen.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    @Test
    public void artistListsAlbumsNewestFirstThenOtherSongs() throws Exception {
        ArtistActivity artist = openArtist("the lanterns");
        final ListView albums = (ListView) artist.findViewById(R.id.artist_list_view);
        // This waits only for an adapter, and the count is checked right after, so the adapter
        // must arrive already filled.
        runUntil(() -> albums.getAdapter() != null);

        // Three rows: two albums and the "Other songs" entry, with the newest album, Harbour
        // Nights from 2004, first.
        assertEquals(3, albums.getAdapter().getCount());
        assertEquals("Harbour Nights", row(albums, 0, R.id.album_title));
        assertEquals("2004", row(albums, 0, R.id.album_year));
        assertEquals("First Light", row(albums, 1, R.id.album_title));
        assertEquals("Other songs", row(albums, 2, R.id.album_title));
        // The "Other songs" row has no year, so its year field shows empty text.
        assertEquals("", row(albums, 2, R.id.album_year));

        // The clicked view is null, so the position alone decides which album opens.
        albums.performItemClick(null, 0, 0);
        Intent album = nextStarted(artist);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(2004, album.getIntExtra(ALBUM + ".Year", 0));
        assertEquals("https://lyrics.example/api/album?artist=The+Lanterns&album=Harbour+Nights",
                album.getStringExtra(ALBUM + ".Url"));
        // A real album passes its URL and year but no song list, so the album screen must download
        // its songs.
        assertNull(album.getStringArrayListExtra(ALBUM + ".Songs"));

        // Position 2 is "Other songs", which passes its songs directly in the intent instead of a
        // URL.
        albums.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("Demo Tape"), nextStarted(artist).getStringArrayListExtra(ALBUM + ".Songs"));
    }

    @Test
    public void unknownArtistIsNotFound() throws Exception {
        final ArtistActivity artist = openArtist("Nobody Known");
        // Once the not-found view shows, the progress view must be GONE, so the two states are
        // never shown together.
        runUntil(() -> artist.findViewById(R.id.artist_not_found).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, artist.findViewById(R.id.artist_progress).getVisibility());
    }

    @Test
    public void albumShowsItsHeaderAndSongsThatOpenLyrics() throws Exception {
        // A null song list makes the album screen load its tracklist from the server.
        AlbumActivity album = openAlbum("harbour nights", "The Lanterns", null);
        final ListView songs = (ListView) album.findViewById(R.id.listView);
        // The count must exceed 1 because row 0 is the album header, not a song.
        runUntil(() -> songs.getAdapter().getCount() > 1);

        // The album name is shown exactly as it came in the intent, in lower case.
        assertEquals("harbour nights", text(album, R.id.album));
        assertEquals("The Lanterns", text(album, R.id.artist));
        assertEquals("2004", text(album, R.id.year));
        // One header row plus the album's two songs.
        assertEquals(1 + 2, songs.getAdapter().getCount());
        assertEquals("Silent Pier", row(songs, 2, R.id.title));

        // Position 1 is the first song, Harbour Song.
        songs.performItemClick(null, 1, 0);
        Intent lyrics = nextStarted(album);
        assertEquals(LyricsActivity.class.getName(), lyrics.getComponent().getClassName());
        assertEquals("Harbour Song", lyrics.getStringExtra(LyricsActivity.class.getName() + ".Song"));
        // The Album extra carries the album name as this screen received it, not as the server
        // spells it.
        assertEquals("harbour nights", lyrics.getStringExtra(LyricsActivity.class.getName() + ".Album"));
        assertEquals("https://lyrics.example/api/song?artist=The+Lanterns&song=Harbour+Song",
                lyrics.getStringExtra(LyricsActivity.class.getName() + ".URL"));
    }

    @Test
    public void otherSongsNeedNoDownload() {
        // The songs come in the intent, so the list is filled during setup and no runUntil is
        // needed.
        AlbumActivity album = openAlbum("Other songs", "The Lanterns", new ArrayList<>(Arrays.asList("Demo Tape")));
        ListView songs = (ListView) album.findViewById(R.id.listView);
        assertEquals("Demo Tape", row(songs, 1, R.id.title));

        songs.performItemClick(null, 1, 0);
        Intent lyrics = nextStarted(album);
        assertEquals("Demo Tape", lyrics.getStringExtra(LyricsActivity.class.getName() + ".Song"));
        // Only the song title is passed on here, with no album and no lookup URL.
        assertNull(lyrics.getStringExtra(LyricsActivity.class.getName() + ".Album"));
        assertNull(lyrics.getStringExtra(LyricsActivity.class.getName() + ".URL"));
    }

    /**
     * Activity overload: reads the text from the window's decor view, because the helper above
     * searches within a view.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
