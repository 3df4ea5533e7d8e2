/*
 * Drives LyricsActivity through intents that carry an album, an artist, a song and a player flag,
 * then checks what the screen shows. The cases cover the outcome of each song's rights answer, a
 * track change while answers are still arriving, where the album, artist, share and store buttons
 * lead, and a reload when the player reports new metadata. open builds the intent and runs the
 * activity lifecycle. loaded then waits until either the lyrics view or the not-found view is
 * visible, so later assertions read a settled screen.
 */
package com.cydanix.lyricwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RemoteController;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.cydanix.lyricwiki.activities.AlbumActivity;
import com.cydanix.lyricwiki.activities.ArtistActivity;
import com.cydanix.lyricwiki.activities.LyricsActivity;
import com.cydanix.lyricwiki.music.MusicListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

public class LyricsTest extends AppTest {

    /**
     * Prefix for every extra key: the class's full name plus a suffix such as ".Album" or
     * ".Player_Enabled".
     */
    private static final String EXTRA = LyricsActivity.class.getName();

    private static LyricsActivity open(String album, String artist, String song, boolean player) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LyricsActivity.class)
                .putExtra(EXTRA + ".Album", album).putExtra(EXTRA + ".Artist", artist)
                .putExtra(EXTRA + ".Song", song).putExtra(EXTRA + ".Player_Enabled", player);
        // setup() takes the activity through create, start and resume, so its loading has begun
        // when it is returned.
        return Robolectric.buildActivity(LyricsActivity.class, intent).setup().get();
    }

    private static boolean shown(LyricsActivity lyrics, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        return lyrics.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(LyricsActivity lyrics, int id) {
        // The cast assumes the id names a TextView; any other view type throws ClassCastException.
        return ((TextView) lyrics.findViewById(id)).getText().toString();
    }

    private static LyricsActivity loaded(String album, String artist, String song, boolean player) throws Exception {
        final LyricsActivity lyrics = open(album, artist, song, player);
        // The wait ends on either outcome, so callers must still assert which of the two views
        // appeared.
        runUntil(() -> shown(lyrics, R.id.lyrics) || shown(lyrics, R.id.lyrics_not_found));
        return lyrics;
    }

    @Test
    public void rightsCodeChoosesTheLyricsAndAttribution() throws Exception {
        LyricsActivity licensed = loaded("Harbour Nights", "The Lanterns", "Harbour Song", false);
        assertEquals("Lights along the harbour wall\nSing me home again", text(licensed, R.id.lyrics));
        assertEquals("Written by Ann Lantern", text(licensed, R.id.writer));
        assertEquals("(c) 2004 Lantern Songs", text(licensed, R.id.copyright));
        assertEquals("Lyrics licensed by LyricFind", text(licensed, R.id.licensedBy));
        assertTrue(shown(licensed, R.id.attribution));

        // A null album is put into the intent as a null string extra, so this lookup runs on
        // artist and song alone.
        LyricsActivity local = loaded(null, "The Lanterns", "Morning Tide", false);
        assertTrue(text(local, R.id.lyrics).startsWith("The morning tide"));
        assertTrue(shown(local, R.id.attribution) && shown(local, R.id.licensedBy));
        assertEquals(View.GONE, local.findViewById(R.id.writer).getVisibility());

        LyricsActivity unrestricted = loaded(null, "The Lanterns", "Demo Tape", false);
        assertTrue(text(unrestricted, R.id.lyrics).startsWith("Recorded in a kitchen"));
        assertEquals(View.GONE, unrestricted.findViewById(R.id.attribution).getVisibility());

        // Same album as the licensed case, so the album alone does not decide whether lyrics are
        // shown.
        LyricsActivity blocked = loaded("Harbour Nights", "The Lanterns", "Silent Pier", false);
        assertTrue(shown(blocked, R.id.lyrics_not_found));
        assertEquals(View.GONE, blocked.findViewById(R.id.lyrics).getVisibility());

        LyricsActivity unknown = loaded(null, "The Lanterns", "No Such Song", false);
        assertTrue(shown(unknown, R.id.lyrics_not_found));
    }

    @Test
    public void trackChangeDropsTheOldSongsAnswersAndArt() throws Exception {
        // Demo Tape loads with a thumbnail URL, which must be cleared once the song changes to one
        // without data.
        final LyricsActivity lyrics = loaded(null, "The Lanterns", "Demo Tape", false);
        NetworkImageView thumbnail = (NetworkImageView) lyrics.findViewById(R.id.thumbnail);
        assertNotNull(thumbnail.getImageURL());

        // The next song's rights answer is still on its way when the track changes again: the main
        // looper runs one task at a time until the song's data has arrived.
        lyrics.onMusicChanged(null, "The Lanterns", "Morning Tide");
        // mSong is private, so reflection reads it; the loop stops as soon as the second song's
        // data is set, before further queued tasks run.
        Field song = LyricsActivity.class.getDeclaredField("mSong");
        song.setAccessible(true);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // A 20 second ceiling turns a stalled load into a failed assertion instead of an endless
        // loop.
        long end = System.currentTimeMillis() + 20000;
        while (song.get(lyrics) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // An idle looper means the answer is still on a background thread, so the loop sleeps
            // 5 ms rather than spinning.
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
        // A third change arrives while earlier answers may still be pending; after half a second
        // the screen must reflect only this last song, not found and with no art.
        lyrics.onMusicChanged(null, "The Lanterns", "No Such Song");
        final long late = System.currentTimeMillis() + 500;
        runUntil(() -> System.currentTimeMillis() > late);
        assertTrue(shown(lyrics, R.id.lyrics_not_found));
        assertNull(thumbnail.getImageURL());
    }

    @Test
    public void linksShareAndSpotify() throws Exception {
        // The system's share chooser.
        ComponentName chooser = new ComponentName("android", "ChooserActivity");
        // The share button starts an ACTION_CHOOSER intent, so a chooser activity and a matching
        // filter are registered with the shadow package manager before the activity loads.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(chooser, choose);
        LyricsActivity lyrics = loaded("Harbour Nights", "The Lanterns", "Harbour Song", false);
        assertEquals("Harbour Nights", text(lyrics, R.id.album_label));
        assertEquals("The Lanterns", text(lyrics, R.id.artist_label));

        // The album URL is built from artist and album with spaces encoded as '+'.
        lyrics.findViewById(R.id.album_container).performClick();
        Intent album = nextStarted(lyrics);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("https://lyrics.example/api/album?artist=The+Lanterns&album=Harbour+Nights",
                album.getStringExtra(AlbumActivity.class.getName() + ".Url"));

        lyrics.findViewById(R.id.artist_container).performClick();
        Intent artist = nextStarted(lyrics);
        assertEquals(ArtistActivity.class.getName(), artist.getComponent().getClassName());
        assertEquals("The Lanterns", artist.getStringExtra(ArtistActivity.class.getName() + ".Artist"));

        lyrics.findViewById(R.id.share).performClick();
        // The chooser wraps the real share intent in EXTRA_INTENT; its text is song, "by", artist
        // and a wiki URL in which ':' becomes %3A.
        Intent share = nextStarted(lyrics).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Harbour Song by The Lanterns https://lyrics.example/wiki/The+Lanterns%3AHarbour+Song",
                share.getStringExtra(Intent.EXTRA_TEXT));

        lyrics.findViewById(R.id.spotify).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.spotify.music",
                nextStarted(lyrics).getDataString());
    }

    @Test
    public void playerReloadsTheLyricsWhenTheTrackChanges() throws Exception {
        // grantNotificationAccess returns the listener service through which the test feeds track
        // metadata.
        MusicListenerService service = grantNotificationAccess();
        final LyricsActivity lyrics = loaded(null, "The Lanterns", "Demo Tape", true);
        // The player's next button is attached and enabled later than the lyrics, so the test
        // waits for it before sending metadata.
        runUntil(() -> lyrics.findViewById(R.id.item_lyrics_player_next) != null
                && lyrics.findViewById(R.id.item_lyrics_player_next).isEnabled());

        // The RemoteController exists only to obtain a MetadataEditor; the editor is handed
        // straight to the service's update callback.
        RemoteController.MetadataEditor metadata = new RemoteController(lyrics, service).editMetadata();
        metadata.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Copper Fields");
        metadata.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Open Road");
        metadata.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "Open Road");
        service.onClientMetadataUpdate(metadata);

        // The new track replaces both the lyrics and the artist and album labels.
        runUntil(() -> text(lyrics, R.id.lyrics).startsWith("Miles of open road"));
        assertEquals("Copper Fields", text(lyrics, R.id.artist_label));
        assertEquals("Open Road", text(lyrics, R.id.album_label));
    }
}
