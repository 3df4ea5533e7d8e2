/*
 * Bridges KitKat remote-control callbacks to a listener. The system binds it as a notification
 * listener, while MusicV19 binds it with its own intent and gets an MLSBinder, through which it
 * sets itself as listener and creates a RemoteController on this service. That controller then
 * delivers metadata, artwork, play state and transport flags here, and each callback turns them
 * into OnMusicEventListener calls on the weakly held listener, dropping them when none is set.
 * Unbinding or destroying the service clears the listener.
 */
package com.cydanix.lyricwiki.music;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.cydanix.lyricwiki.misc.Utils;

import java.lang.ref.WeakReference;

/**
 * Listener service which listens for incoming updates from installed media
 * player via
 * {@link android.media.RemoteController.OnClientUpdateListener OnClientUpdateListener}.
 * It calls appropriate methods to forward incoming information to the
 * {@link com.cydanix.lyricwiki.music.MusicHandler MusicHandler}
 * internals
 *
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public final
class MusicListenerService extends NotificationListenerService implements RemoteController.OnClientUpdateListener {

    /**
     * Created on the app's first bind and reused for every later one.
     */
    private MLSBinder mBinder;

    /**
     * Weak so the service does not keep MusicV19 alive; cleared in onUnbind and onDestroy.
     */
    private
    WeakReference<OnMusicEventListener> mOnMusicEventListener;

    @Override
    public
    IBinder onBind(final Intent intent) {
        // The system binds as notification listener and gets the listener interface.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        // The same binder is handed to every app bind, so each client's getMusicListenerService
        // returns this one service.
        if (mBinder == null) {
            mBinder = new MLSBinder();
        }
        return mBinder;
    }

    /**
     * Not used at the moment
     */
    @Override
    public
    void onClientChange(final boolean clearing) {

    }

    /**
     * Updates metadata information if it's present
     */
    @Override
    public
    void onClientMetadataUpdate(final RemoteController.MetadataEditor metadataEditor) {
        final OnMusicEventListener onMusicEventListener = getOnMusicEventListener();
        if (onMusicEventListener != null) {

            // Artist falls back to the album artist when Utils.validStrings rejects the first
            // value; missing keys come back as null.
            String artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, null);
            if (!Utils.validStrings(artist)) {
                artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, null);
            }
            final String album = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, null);
            final String track = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, null);

            onMusicEventListener.onMetadataChanged(album, artist, track);

            // Artwork is forwarded on every metadata update, so a null bitmap replaces any earlier
            // artwork.
            final Bitmap artwork = metadataEditor.getBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, null);
            onMusicEventListener.onArtworkChanged(artwork);
        }
    }

    @Override
    public
    void onClientPlaybackStateUpdate(final int state) {
        final OnMusicEventListener onMusicEventListener = getOnMusicEventListener();
        if (onMusicEventListener != null) {
            // Only PLAYSTATE_PLAYING counts as playing; every other state, such as buffering or
            // stopped, is reported as paused.
            if (state == RemoteControlClient.PLAYSTATE_PLAYING) {
                onMusicEventListener.onMusicPlayed();
            } else {
                onMusicEventListener.onMusicPaused();
            }
        }
    }

    @Override
    public
    void onClientPlaybackStateUpdate(final int state, final long stateChangeTimeMs, final long currentPosMs, final float speed) {
        // The extended callback drops time, position and speed so both variants produce the same
        // play or pause events.
        onClientPlaybackStateUpdate(state);
    }

    @Override
    public
    void onClientTransportControlUpdate(final int transportControlFlags) {
        final OnMusicEventListener onMusicEventListener = getOnMusicEventListener();
        if (onMusicEventListener != null) {
            // Each flag is tested by bit mask; for example, flags with only FLAG_KEY_MEDIA_NEXT
            // set give allowsPrevious false and allowsNext true.
            final boolean allowsPrevious = (transportControlFlags & RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS) != 0;
            final boolean allowsNext = (transportControlFlags & RemoteControlClient.FLAG_KEY_MEDIA_NEXT) != 0;
            onMusicEventListener.onControlFeaturesChanged(allowsPrevious, allowsNext);
        }
    }

    @Override
    public
    void onDestroy() {
        super.onDestroy();

        mBinder = null;
        mOnMusicEventListener = null;
    }

    /**
     * Not used at the moment
     */
    @Override
    public
    void onNotificationPosted(final StatusBarNotification statusBarNotification) {

    }

    /**
     * Not used at the moment
     */
    @Override
    public
    void onNotificationRemoved(final StatusBarNotification statusBarNotification) {

    }

    @Override
    public
    boolean onUnbind(final Intent intent) {
        // Cleared on unbind so controller callbacks arriving after the client unbinds go nowhere.
        mOnMusicEventListener = null;

        return super.onUnbind(intent);
    }

    private
    OnMusicEventListener getOnMusicEventListener() {
        return mOnMusicEventListener == null ? null : mOnMusicEventListener.get();
    }

    /**
     * Null clears the listener; otherwise only a weak reference is held.
     */
    void setOnMusicEventListener(final OnMusicEventListener onMusicEventListener) {
        if (onMusicEventListener == null) {
            mOnMusicEventListener = null;
        } else {
            mOnMusicEventListener = new WeakReference<>(onMusicEventListener);
        }
    }

    /**
     * Local binder for in-process clients; its one job is to hand back the service instance so
     * MusicV19 can call it directly.
     */
    final
    class MLSBinder extends Binder {

        MusicListenerService getMusicListenerService() {
            return MusicListenerService.this;
        }
    }
}
