/*
 * Music backend for pre-4.0 devices built on the stock music broadcasts. onAttach registers a
 * MusicBroadcastReceiver for metachanged and replays the last matching intent, and commands go out
 * as musicservicecommand broadcasts. Play state from the receiver is not passed on as is: each
 * play or pause event, and each playAndPause, schedules a check one second later that asks
 * AudioManager whether music is active and reports that result through MusicBase.
 */
package com.cydanix.lyricwiki.music;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

/**
 *  {@link com.cydanix.lyricwiki.music.MusicBase MusicBase} class
 *  used by {@link com.cydanix.lyricwiki.music.MusicHandler MusicHandler}
 *  on API levels prior to Android 4.0. See description for
 *  {@link com.cydanix.lyricwiki.music.MusicBroadcastReceiver MusicBroadcastReceiver}
 *
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
final
class MusicV10 extends MusicBase {

    private
    MusicBroadcastReceiver mMusicBroadcastReceiver;

    private
    Handler mHandler;

    private
    Runnable mCheckMusicPlaying;

    MusicV10() {
        super();
    }

    @Override
    protected
    void next() {
        sendBroadcast("next");
    }

    @Override
    protected
    void onAttach() {
        if (mMusicBroadcastReceiver == null) {
            mMusicBroadcastReceiver = new MusicBroadcastReceiver();
        }
        // The receiver calls back into this object, so metadata passes through MusicBase and play
        // events through the overridden pause and play methods below.
        mMusicBroadcastReceiver.setOnMusicEventListener(this);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.music.metachanged");

        final Context context = getContext();
        // registerReceiver returns the last sticky broadcast matching the filter, or null, so
        // readIntent can report the current song without waiting for the next change.
        final Intent intent = context.registerReceiver(mMusicBroadcastReceiver, intentFilter);
        mMusicBroadcastReceiver.readIntent(intent);
    }

    @Override
    protected
    void onDetach() {
        final Context context = getContext();
        context.unregisterReceiver(mMusicBroadcastReceiver);
    }

    /**
     * If music is paused waits one second to check that one more time
     */
    @Override
    public
    void onMusicPaused() {
        waitThenCheckIfMusicIsPlaying();
    }

    /**
     * If music is played waits one second to check that one more time
     */
    @Override
    public
    void onMusicPlayed() {
        waitThenCheckIfMusicIsPlaying();
    }

    @Override
    protected
    void playAndPause() {
        // The command is chosen from AudioManager's current state rather than from the last
        // reported event.
        if (isMusicPlaying()) {
            sendBroadcast("pause");
        } else {
            sendBroadcast("play");
        }

        waitThenCheckIfMusicIsPlaying();
    }

    @Override
    protected
    void previous() {
        sendBroadcast("previous");
    }

    private
    void sendBroadcast(final String playerCommand) {
        final Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", playerCommand);

        final Context context = getContext();
        context.sendBroadcast(intent);
    }

    private
    void waitThenCheckIfMusicIsPlaying() {
        if (mCheckMusicPlaying == null) {
            mCheckMusicPlaying = new Runnable() {

                @Override
                public
                void run() {
                    if (isMusicPlaying()) {
                        // Calls the MusicBase versions directly; calling this object's overrides
                        // would schedule another check and repeat every second.
                        MusicV10.super.onMusicPlayed();
                    } else {
                        MusicV10.super.onMusicPaused();
                    }
                }
            };
        }

        if (mHandler == null) {
            // new Handler() binds to the looper of the calling thread, so the first call must come
            // from a thread that has one.
            mHandler = new Handler();
        } else {
            // Cancelling pending checks means a burst of events within a second yields one check,
            // one second after the last event.
            mHandler.removeCallbacksAndMessages(null);
        }

        mHandler.postDelayed(mCheckMusicPlaying, 1000L);
    }
}
