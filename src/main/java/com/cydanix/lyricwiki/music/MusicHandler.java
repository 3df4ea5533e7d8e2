/*
 * Process-wide entry point that picks a MusicBase implementation by API level and forwards the
 * listener and playback commands to it. Each getInstance call adds one to a count and each destroy
 * removes one, so the shared music object is torn down only when the count reaches zero. attach
 * has to come first, since next, playAndPause, previous and detach call straight into the music
 * object that attach creates.
 */
package com.cydanix.lyricwiki.music;

import android.os.Build;

import com.cydanix.lyricwiki.misc.NotificationAccessException;
import com.woodblockwithoutco.remotemetadataprovider.listeners.OnMediaPlayerDisconnectedListener;

import java.lang.ref.WeakReference;

/**
 * Handles music events taking appropriate actions based on the current API level
 */
public final
class MusicHandler implements OnMediaPlayerDisconnectedListener {

    private static
    MusicHandler sMusicHandler;

    /**
     * Number of getInstance calls not yet balanced by destroy; reset to 0 only when the singleton
     * is first created.
     */
    private static
    int sConnections;

    private
    MusicBase mMusic;

    private
    WeakReference<OnMusicEventListener> mOnMusicEventListener;

    /**
     * Synchronized so two threads cannot create two instances or lose an increment.
     */
    public static synchronized
    MusicHandler getInstance() {
        if (sMusicHandler == null) {
            sMusicHandler = new MusicHandler();
            sConnections = 0;
        }
        sConnections++;

        return sMusicHandler;
    }

    private
    MusicHandler() {

    }

    public
    void attach(final OnMusicEventListener onMusicEventListener) throws NotificationAccessException {
        // Kept so onMediaPlayerDisconnected can reattach the same listener to the replacement
        // object.
        mOnMusicEventListener = new WeakReference<>(onMusicEventListener);
        if (mMusic == null) {
            constructMusic();
        }
        mMusic.attach(onMusicEventListener);
    }

    private
    void constructMusic() {
        // KitKat and later use MusicV19, API 14 to 18 use MusicV14, which reports disconnects back
        // to this handler, and older devices use MusicV10; both sizes request 480 by 480 artwork.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mMusic = new MusicV19(480, 480);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mMusic = new MusicV14(this, 480, 480);
        } else {
            mMusic = new MusicV10();
        }
    }

    public
    void destroy() {
        // The guard keeps the count from going negative when destroy is called more often than
        // getInstance.
        if (sConnections >= 1) {
            sConnections--;
        }

        // The music object is released only when the last holder calls destroy(), if one was made.
        if (sConnections == 0 && mMusic != null) {
            mMusic.destroy();
            mMusic = null;
        }
    }

    public
    void detach() {
        mOnMusicEventListener = null;
        mMusic.detach();
    }

    @Override
    public
    void onMediaPlayerDisconnected() {
        // On disconnect the current implementation is replaced by MusicV10 broadcasts; if it
        // already is a MusicV10, nothing happens.
        if (mMusic != null && !(mMusic instanceof MusicV10)) {
            mMusic.detach();
            mMusic.destroy();
            mMusic = new MusicV10();

            final OnMusicEventListener onMusicEventListener = mOnMusicEventListener == null ? null : mOnMusicEventListener.get();
            if (onMusicEventListener != null) {
                try {
                    mMusic.attach(onMusicEventListener);
                } catch (final NotificationAccessException ignored) {

                }
            }
        }
    }

    public
    void next() {
        mMusic.next();
    }

    public
    void playAndPause() {
        mMusic.playAndPause();
    }

    public
    void previous() {
        mMusic.previous();
    }
}
