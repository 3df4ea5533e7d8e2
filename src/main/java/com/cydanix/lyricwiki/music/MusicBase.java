package com.cydanix.lyricwiki.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;

import com.cydanix.lyricwiki.LyricallyApp;
import com.cydanix.lyricwiki.misc.NotificationAccessException;

import java.lang.ref.WeakReference;

/**
 * Base class that is used to hold common parts of the music classes
 * that {@link com.cydanix.lyricwiki.music.MusicHandler MusicHandler}
 * uses for different API levels. Implements
 * {@link com.cydanix.lyricwiki.music.OnMusicEventListener OnMusicEventListener},
 * keeps the latest received music state and passes every event on
 * to the attached listener
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
abstract class MusicBase implements OnMusicEventListener {

    private
    String mAlbum;

    private
    String mArtist;

    private
    String mTrack;

    private
    Bitmap mArtwork;

    private
    boolean mMusicPlaying;

    private final
    int mArtworkWidth;

    private final
    int mArtworkHeight;

    private
    boolean mAllowsPrevious;

    private
    boolean mAllowsNext;

    /**
     * Held weakly so this object never keeps the listener alive. get() can return null once the
     * listener has been collected.
     */
    private
    WeakReference<OnMusicEventListener> mOnMusicEventListener;

    protected
    MusicBase() {
        // Artwork size 0 x 0. MusicV10 uses this constructor because it never receives artwork.
        this(0, 0);
    }

    @SuppressWarnings("WeakerAccess")
    protected
    MusicBase(final int artworkWidth, final int artworkHeight) {
        mArtworkWidth = artworkWidth;
        mArtworkHeight = artworkHeight;
        // Previous and next count as allowed until a player reports its control features, so a
        // poll before any report sends true, true.
        mAllowsPrevious = true;
        mAllowsNext = true;
    }

    /**
     * Attaches listener
     */
    void attach(final OnMusicEventListener onMusicEventListener) throws NotificationAccessException {
        if (onMusicEventListener == null) {
            mOnMusicEventListener = null;
        } else {
            mOnMusicEventListener = new WeakReference<>(onMusicEventListener);
        }
        // Runs after the listener is stored, so subclasses can push the current state to it at
        // once.
        onAttach();
    }

    void detach() {
        mOnMusicEventListener = null;
        onDetach();
    }

    void destroy() {
        mAlbum = null;
        mArtist = null;
        mTrack = null;

        if (mArtwork != null) {
            // recycle() frees the pixel memory. This same bitmap was passed to the listener, so
            // the listener must not draw it after destroy.
            mArtwork.recycle();
            mArtwork = null;
        }

        onDestroy();
    }

    protected
    void onAttach() throws NotificationAccessException {

    }

    protected
    void onDetach() {

    }

    protected
    void onDestroy() {

    }

    /**
     * Returns height of song artwork
     */
    protected
    int getArtworkHeight() {
        return mArtworkHeight;
    }

    /**
     * Returns width of song artwork
     */
    protected
    int getArtworkWidth() {
        return mArtworkWidth;
    }

    protected
    AudioManager getAudioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    protected
    boolean isMusicPlaying() {
        // AudioManager reports whether any app is playing music, not only the player whose
        // metadata was received.
        return getAudioManager().isMusicActive();
    }

    @SuppressWarnings("WeakerAccess")
    protected
    Context getContext() {
        return LyricallyApp.getContext();
    }

    private
    OnMusicEventListener getOnMusicEventListener() {
        // Null when nothing is attached or the listener has been collected.
        return mOnMusicEventListener == null ? null : mOnMusicEventListener.get();
    }

    /**
     * Saves new album artwork to its own field and passes it to the listener
     * @param artwork
     */
    @Override
    public
    void onArtworkChanged(final Bitmap artwork) {
        // Stored even when no listener is attached, so poll() can replay it later.
        mArtwork = artwork;

        final OnMusicEventListener onMusicEventListener = getOnMusicEventListener();
        if (onMusicEventListener != null) {
            onMusicEventListener.onArtworkChanged(artwork);
        }
    }

    @Override
    public
    void onControlFeaturesChanged(final boolean allowsPrevious, final boolean allowsNext) {
        mAllowsPrevious = allowsPrevious;
        mAllowsNext = allowsNext;

        final OnMusicEventListener onMusicEventListener = getOnMusicEventListener();
        if (onMusicEventListener != null) {
            onMusicEventListener.onControlFeaturesChanged(allowsPrevious, allowsNext);
        }
    }

    /**
     * Saves new metadata to its own fields and passes it to the listener
     * @param album song album name
     * @param artist song artist name
     * @param track song track name
     */
    @Override
    public
    void onMetadataChanged(final String album, final String artist, final String track) {
        mAlbum = album;
        mArtist = artist;
        mTrack = track;

        final OnMusicEventListener onMusicEventListener = getOnMusicEventListener();
        if (onMusicEventListener != null) {
            onMusicEventListener.onMetadataChanged(album, artist, track);
        }
    }

    /**
     * Sets new state to its own field and passes it to listener
     */
    @Override
    public
    void onMusicPaused() {
        mMusicPlaying = false;

        final OnMusicEventListener onMusicEventListener = getOnMusicEventListener();
        if (onMusicEventListener != null) {
            onMusicEventListener.onMusicPaused();
        }
    }

    /**
     * Sets new state to its own field and passes it to listener
     */
    @Override
    public
    void onMusicPlayed() {
        mMusicPlaying = true;

        final OnMusicEventListener onMusicEventListener = getOnMusicEventListener();
        if (onMusicEventListener != null) {
            onMusicEventListener.onMusicPlayed();
        }
    }

    protected abstract
    void next();

    protected abstract
    void playAndPause();

    protected abstract
    void previous();

    /**
     * Sends information about song that is already been played or
     * about no music playing at all to speed up listener waiting
     */
    protected
    void poll() {
        // Replays through the public methods so subclass overrides run too. MusicV19 marks
        // metadata as received, and MusicV10 schedules a play-state recheck instead of forwarding.
        // The order is artwork, controls, metadata, then play state.
        onArtworkChanged(mArtwork);
        onControlFeaturesChanged(mAllowsPrevious, mAllowsNext);
        onMetadataChanged(mAlbum, mArtist, mTrack);

        if (mMusicPlaying) {
            onMusicPlayed();
        } else {
            onMusicPaused();
        }
    }
}
