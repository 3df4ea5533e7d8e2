/*
 * Turns music-player metadata broadcasts into calls on a weakly held listener. MusicV10 registers
 * it, sets itself as the listener, and passes it the last matching intent through readIntent;
 * onReceive sends each later broadcast through that same method.
 */
package com.cydanix.lyricwiki.music;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cydanix.lyricwiki.misc.Utils;

import java.lang.ref.WeakReference;

/**
 * {@link android.content.BroadcastReceiver BroadcastReceiver}
 * for the metadata broadcasts that music players send out when
 * the playing song changes
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
final
class MusicBroadcastReceiver extends BroadcastReceiver {

    /**
     * Weak so the receiver does not keep the listener alive; once it is collected, broadcasts are
     * silently dropped.
     */
    private
    WeakReference<OnMusicEventListener> mOnMusicEventListener;

    @Override
    public
    void onReceive(final Context context, final Intent intent) {
        readIntent(intent);
    }

    private
    OnMusicEventListener getOnMusicEventListener() {
        return mOnMusicEventListener == null ? null : mOnMusicEventListener.get();
    }

    /**
     * Also called directly with the result of registerReceiver, which can be null when no matching
     * broadcast exists yet; the null check covers that.
     */
    protected
    void readIntent(final Intent intent) {
        if (intent != null) {
            final OnMusicEventListener onMusicEventListener = getOnMusicEventListener();
            if (onMusicEventListener != null) {
                String artist = intent.getStringExtra("artist");
                // Falls back to the album_artist extra when Utils.validStrings rejects the artist
                // extra.
                if (!Utils.validStrings(artist)) {
                    artist = intent.getStringExtra("album_artist");
                }

                final String album = intent.getStringExtra("album");
                final String track = intent.getStringExtra("track");

                onMusicEventListener.onMetadataChanged(album, artist, track);

                // Checked first because getBooleanExtra would otherwise give false and signal a
                // pause for broadcasts that carry no play state.
                if (intent.hasExtra("playing")) {
                    final boolean playing = intent.getBooleanExtra("playing", false);
                    if (playing) {
                        onMusicEventListener.onMusicPlayed();
                    } else {
                        onMusicEventListener.onMusicPaused();
                    }
                }
            }
        }
    }

    void setOnMusicEventListener(final OnMusicEventListener onMusicEventListener) {
        if (onMusicEventListener == null) {
            mOnMusicEventListener = null;
        } else {
            mOnMusicEventListener = new WeakReference<>(onMusicEventListener);
        }
    }
}
