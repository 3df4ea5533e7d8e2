/*
 * Checks model parsing and helper rules with the Robolectric runner alone, without the app setup
 * the other tests inherit from AppTest. The cases are fallback between image slots, when a song
 * counts as having lyrics, dropping incomplete chart entries, how share text shrinks to fit 140
 * characters, and the blur task's output.
 */
package com.cydanix.lyricwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.cydanix.lyricwiki.misc.BlurBitmapTask;
import com.cydanix.lyricwiki.misc.Utils;
import com.cydanix.lyricwiki.models.Images;
import com.cydanix.lyricwiki.models.Song;
import com.cydanix.lyricwiki.models.TopTrack;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds the smallest Song JSON with fields this test treats as required; extra goes before
     * the closing brace, so it must be empty or begin with a comma.
     */
    private static Song song(String extra) throws Exception {
        return new Song(new JSONObject("{\"articleUrl\":\"a\",\"name\":\"n\",\"artist\":{\"name\":\"r\",\"url\":\"u\"}"
                + extra + "}"));
    }

    @Test
    public void imagesFallBackToTheNearestFilledSlot() throws Exception {
        // With only the small slot filled, the large and medium getters both return the small URL.
        Images onlySmall = new Images(new JSONObject("{\"small_image\":\"s\"}"));
        assertEquals("s", onlySmall.getLarge().getUrl());
        assertEquals("s", onlySmall.getMedium().getUrl());
        Images mediumAndLarge = new Images(new JSONObject("{\"icon\":\"m\",\"icon400\":\"l\"}"));
        assertEquals("m", mediumAndLarge.getThumbnail().getUrl());
        // Two filled slots give the title "2 images".
        assertEquals("2 images", mediumAndLarge.getTitle());
        assertFalse(new Images(new JSONObject("{}")).hasImages());
    }

    @Test
    public void songHasLyricsUnlessBlankOrInstrumental() throws Exception {
        assertTrue(song(",\"lyrics\":\"La la\"").hasLyrics());
        assertFalse(song(",\"lyrics\":\"  \"").hasLyrics());
        // Whitespace-only lyrics and the exact word INSTRUMENTAL both count as no lyrics.
        assertFalse(song(",\"lyrics\":\"INSTRUMENTAL\"").hasLyrics());
        assertFalse(song("").hasLyrics());
        assertFalse(song("").hasAlbum());
        assertFalse(song("").hasImages());
        assertNull(song("").getThumbnail());
    }

    @Test
    public void incompleteChartEntriesAreDropped() throws Exception {
        // An entry without an id yields null rather than a track.
        assertNull(TopTrack.fromJson(new JSONObject("{\"track\":{\"name\":\"n\",\"artists\":[]}}")));
        // Id 7 gives "spotify:track:7"; an empty artist list gives no subtitle, and a null image
        // gives no images.
        TopTrack track = TopTrack.fromJson(new JSONObject("{\"track\":{\"name\":\"n\",\"id\":\"7\",\"artists\":[],"
                + "\"image\":null}}"));
        assertEquals("spotify:track:7", track.getSpotifyUri());
        assertNull(track.getSubTitle());
        assertFalse(track.hasImages());
    }

    @Test
    public void shareTextShortensPast140Characters() {
        String url = "https://lyrics.example/wiki/x";
        assertEquals("Song by Artist " + url, Utils.makeShareText("Song", "Artist", url));
        String longTrack = new String(new char[100]).replace('\0', 't');
        String longArtist = new String(new char[30]).replace('\0', 'a');
        // The URL has 29 characters; the full form is 100 + 4 + 30 + 1 + 29 = 164, over 140, so
        // the artist is dropped: 100 + 1 + 29 = 130.
        assertEquals(longTrack + " " + url, Utils.makeShareText(longTrack, longArtist, url));
        String tooLong = new String(new char[120]).replace('\0', 't');
        // 120 + 1 + 29 = 150 is still too long, so the title is replaced by the "Lyrics: " prefix.
        assertEquals("Lyrics: " + url, Utils.makeShareText(tooLong, null, url));
        String longUrl = "https://lyrics.example/" + tooLong;
        // This URL is 143 characters, so even "Lyrics: " plus the URL exceeds 140 and a fixed
        // sentence without the URL is returned.
        assertEquals("Found these lyrics with Lyrically", Utils.makeShareText("Song", "Artist", longUrl));
    }

    @Test
    public void blurReturnsABlurredCopyOfTheSameSize() throws Exception {
        // A 21 by 13 black bitmap with a single white pixel at its centre (10, 6).
        final Bitmap dot = Bitmap.createBitmap(21, 13, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.BLACK);
        dot.setPixel(10, 6, Color.WHITE);
        final Bitmap[] blurred = new Bitmap[1];
        final Bundle bundle = new Bundle();
        new BlurBitmapTask(dot, bundle, new BlurBitmapTask.BlurListener() {
            @Override
            public void onBlurComplete(Bitmap bitmap, Bundle given) {
                // The listener must receive the same Bundle instance that was passed in.
                assertTrue(given == bundle);
                blurred[0] = bitmap;
            }

            @Override
            public void onBlurCancelled() {
            }
        }).execute();

        // execute() delivers its result asynchronously, so the test waits for the callback.
        AppTest.runUntil(() -> blurred[0] != null);
        assertNotSame(dot, blurred[0]);
        assertEquals(21, blurred[0].getWidth());
        assertEquals(13, blurred[0].getHeight());
        // The source bitmap is left unchanged; only the copy is blurred.
        assertEquals(Color.WHITE, dot.getPixel(10, 6));
        int center = Color.red(blurred[0].getPixel(10, 6));
        // The centre turns grey, the pixel two steps right and down has the same red value, and
        // the corner stays black.
        assertTrue(center > 0 && center < 255);
        assertEquals(center, Color.red(blurred[0].getPixel(12, 8)));
        assertEquals(0, Color.red(blurred[0].getPixel(0, 0)));
    }
}
