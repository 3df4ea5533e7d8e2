/*
 * Exercises the now-playing player that sits inside the top tracks fragment of MainActivity. Tests
 * push playback state, transport flags and metadata through MusicListenerService, then check the
 * player's controls, its art and the intent its lyrics button starts. Without notification access,
 * the player asks for it through dialogs instead. A start counter stored in shared preferences
 * decides whether a rating prompt comes first. The dialog helpers read the newest AlertDialog
 * Robolectric tracked and idle the main looper after each click, so the next dialog or started
 * activity exists before the next assertion.
 */
package com.cydanix.lyricwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydanix.lyricwiki.activities.LyricsActivity;
import com.cydanix.lyricwiki.activities.MainActivity;
import com.cydanix.lyricwiki.fragments.TopTracksFragment;
import com.cydanix.lyricwiki.fragments.TopTracksPlayerFragment;
import com.cydanix.lyricwiki.music.MusicListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class NowPlayingTest extends AppTest {

    /**
     * The player is a child fragment added after setup returns, so runUntil is given the condition
     * that it exists before it is cast and returned.
     */
    static TopTracksPlayerFragment startPlayer(MainActivity home) throws Exception {
        final TopTracksFragment chart =
                (TopTracksFragment) home.getSupportFragmentManager().findFragmentById(R.id.top_tracks_fragment);
        runUntil(() -> chart.getChildFragmentManager().findFragmentById(R.id.frag_player_spotify) != null);
        return (TopTracksPlayerFragment) chart.getChildFragmentManager().findFragmentById(R.id.frag_player_spotify);
    }

    private static AlertDialog latestDialog() {
        // Returns null until a dialog has been shown since the last ShadowAlertDialog.reset().
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(int button) {
        latestDialog().getButton(button).performClick();
        // Idling runs the work the click posted, such as showing the next dialog or starting an
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void playingTrackShowsItsSongArtAndLyricsButton() throws Exception {
        MusicListenerService service = grantNotificationAccess();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        startPlayer(home);
        final ImageView background = (ImageView) home.findViewById(R.id.playerBackground);
        // The first drawable is kept so the test can detect when the blurred background replaces
        // it.
        final android.graphics.drawable.Drawable placeholder = background.getDrawable();

        service.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PLAYING);
        // Only the NEXT flag is set, so previous must end up disabled and next enabled.
        service.onClientTransportControlUpdate(RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
        RemoteController.MetadataEditor metadata = new RemoteController(home, service).editMetadata();
        // Only album artist and title are sent; the album checked later in the lyrics intent is
        // not part of this metadata.
        metadata.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The Lanterns");
        metadata.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "Harbour Song");
        service.onClientMetadataUpdate(metadata);

        assertEquals("The Lanterns", ((TextView) home.findViewById(R.id.playerArtist)).getText().toString());
        assertEquals("Harbour Song", ((TextView) home.findViewById(R.id.playerTrack)).getText().toString());
        assertFalse(home.findViewById(R.id.playerPrev).isEnabled());
        assertTrue(home.findViewById(R.id.playerNext).isEnabled());
        runUntil(() -> home.findViewById(R.id.playerLyricsButton).isEnabled());
        // The background must become a BitmapDrawable whose bitmap is a different object from the
        // album art's bitmap.
        runUntil(() -> background.getDrawable() != placeholder && background.getDrawable() instanceof BitmapDrawable);
        ImageView art = (ImageView) home.findViewById(R.id.playerAlbumArt);
        assertNotSame(((BitmapDrawable) art.getDrawable()).getBitmap(),
                ((BitmapDrawable) background.getDrawable()).getBitmap());

        home.findViewById(R.id.playerPlayAndPause).performClick();
        home.findViewById(R.id.playerLyricsButton).performClick();
        Intent lyrics = shadowOf(home).getNextStartedActivity();
        assertEquals(LyricsActivity.class.getName(), lyrics.getComponent().getClassName());
        assertEquals("Harbour Song", lyrics.getStringExtra(LyricsActivity.class.getName() + ".Song"));
        assertEquals("Harbour Nights", lyrics.getStringExtra(LyricsActivity.class.getName() + ".Album"));
        // The lyrics screen is opened with the player flag set.
        assertTrue(lyrics.getBooleanExtra(LyricsActivity.class.getName() + ".Player_Enabled", false));
    }

    @Test
    public void withoutNotificationAccessTheControlsAskForIt() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        startPlayer(home);
        // The access dialog appears after startup work, so the test waits for it; meanwhile the
        // initial play control stays disabled.
        runUntil(() -> latestDialog() != null);
        assertFalse(home.findViewById(R.id.playerPlayAndPauseInitial).isEnabled());
        assertEquals(home.getString(R.string.notification_access_disabled), message(latestDialog()));

        click(DialogInterface.BUTTON_POSITIVE);

        Intent settings = shadowOf(home).getNextStartedActivity();
        // The positive button opens the system's notification listener settings.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());

        // Back from the settings still without access: the user confirms going on without controls.
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(home.getString(R.string.confirm_music_controls_disable), message(latestDialog()));
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button of the confirm dialog opens the same settings screen again.
        assertEquals(settings.getAction(), shadowOf(home).getNextStartedActivity().getAction());
    }

    /**
     * Home after the given number of earlier starts, once its first dialog is up.
     */
    private static MainActivity startedAfter(int starts) throws Exception {
        // The file and key are the ones the player fragment reads the start count from; commit()
        // stores the value before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("TopTracksPlayerFragment", Context.MODE_PRIVATE)
                .edit().putInt("KEY_APP_START_COUNT", starts).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        startPlayer(home);
        runUntil(() -> latestDialog() != null);
        return home;
    }

    @Test
    public void thirdStartAsksForARatingOnce() throws Exception {
        // Two earlier starts make this the third, which opens with the rating question instead of
        // the access dialog.
        MainActivity home = startedAfter(2);
        assertEquals(home.getString(R.string.are_you_loving_lyricwiki_dialog_message), message(latestDialog()));

        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.would_you_rate_lyricwiki_dialog_message), message(latestDialog()));
        click(DialogInterface.BUTTON_POSITIVE);
        // Two positive answers open the app's own store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.cydanix.lyricwiki",
                shadowOf(home).getNextStartedActivity().getDataString());

        // reset() clears the old dialog, so latestDialog() can only return one shown by the new
        // activity.
        ShadowAlertDialog.reset();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        startPlayer(again);
        runUntil(() -> latestDialog() != null);
        // After the rating was answered, a later start shows only the access dialog.
        assertEquals(home.getString(R.string.notification_access_disabled), message(latestDialog()));
    }

    @Test
    public void noRatingBeforeTheThirdStart() throws Exception {
        MainActivity home = startedAfter(1);
        assertEquals(home.getString(R.string.notification_access_disabled), message(latestDialog()));
    }

    @Test
    public void declinedRatingOffersFeedback() throws Exception {
        // With seven earlier starts the rating question still comes first.
        MainActivity home = startedAfter(7);

        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(home.getString(R.string.would_you_send_feedback_dialog_message), message(latestDialog()));
        click(DialogInterface.BUTTON_POSITIVE);
        // Declining and then accepting feedback starts a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
    }
}
