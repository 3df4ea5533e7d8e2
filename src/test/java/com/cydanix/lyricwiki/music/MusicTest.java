/*
 * Tests MusicHandler, the shared object that passes what MusicListenerService learns about playing
 * music to one attached OnMusicEventListener. A Recorder turns each callback into a string, so the
 * order of calls can be compared as one list, and play() feeds the service a metadata update,
 * transport flags and a play state directly. The tests cover replaying the known state to a
 * listener attached later, releasing that state once destroy has been called as often as
 * getInstance, and what the service returns when bound.
 */
package com.cydanix.lyricwiki.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.service.notification.NotificationListenerService;

import com.cydanix.lyricwiki.AppTest;
import com.cydanix.lyricwiki.LyricallyApp;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MusicTest extends AppTest {

    /**
     * Notes each event it gets.
     */
    private static final class Recorder implements OnMusicEventListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onArtworkChanged(Bitmap artwork) {
            events.add("artwork " + (artwork != null));
        }

        @Override
        public void onControlFeaturesChanged(boolean allowsPrevious, boolean allowsNext) {
            events.add("controls " + allowsPrevious + " " + allowsNext);
        }

        @Override
        public void onMetadataChanged(String album, String artist, String track) {
            events.add(album + "/" + artist + "/" + track);
        }

        @Override
        public void onMusicPaused() {
            events.add("paused");
        }

        @Override
        public void onMusicPlayed() {
            events.add("played");
        }
    }

    private static MusicHandler attached(Recorder listener) throws Exception {
        MusicHandler handler = MusicHandler.getInstance();
        handler.attach(listener);
        runUntil(() -> true);
        return handler;
    }

    /**
     * The 4×4 bitmap is returned so a test can see when the handler recycles it; only the
     * previous-track flag is set, which arrives as "controls true false", and the paused state as
     * "paused".
     */
    private static Bitmap play(MusicListenerService service) {
        Bitmap artwork = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        RemoteController.MetadataEditor metadata = new RemoteController(LyricallyApp.getContext(), service).editMetadata();
        metadata.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Copper Fields");
        metadata.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Open Road");
        metadata.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "Interlude");
        metadata.putBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, artwork);
        service.onClientMetadataUpdate(metadata);
        service.onClientTransportControlUpdate(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
        service.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PAUSED);
        return artwork;
    }

    @Test
    public void aNewListenerGetsTheStateReplayedOnceMusicWasHeard() throws Exception {
        MusicListenerService service = grantNotificationAccess();
        Recorder first = new Recorder();
        MusicHandler handler = attached(first);
        handler.detach();
        Recorder early = new Recorder();
        handler.attach(early);
        // No music has been heard yet, so attaching replays nothing.
        assertTrue(early.events.isEmpty());

        play(service);
        assertTrue(early.events.contains("Open Road/Copper Fields/Interlude"));
        handler.detach();
        Recorder late = new Recorder();
        handler.attach(late);

        // The late listener gets the whole state in this order: artwork, controls, metadata as
        // album/artist/track, then play state.
        assertEquals("[artwork true, controls true false, Open Road/Copper Fields/Interlude, paused]",
                late.events.toString());
    }

    @Test
    public void musicIsReleasedWithItsLastConnection() throws Exception {
        MusicListenerService service = grantNotificationAccess();
        MusicHandler handler = attached(new Recorder());
        // A second getInstance after the one in attached(), so the artwork survives the first
        // destroy and is recycled by the second; the third destroy only has to not throw.
        MusicHandler.getInstance();
        Bitmap artwork = play(service);

        handler.destroy();
        assertFalse(artwork.isRecycled());
        handler.destroy();
        assertTrue(artwork.isRecycled());
        handler.destroy();
    }

    @Test
    public void theSystemBindGetsTheListenerInterface() throws Exception {
        MusicListenerService service = grantNotificationAccess();
        // Binding with the notification-listener action must give the INotificationListener
        // binder.
        assertEquals("android.service.notification.INotificationListener",
                service.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE)).getInterfaceDescriptor());
    }
}
