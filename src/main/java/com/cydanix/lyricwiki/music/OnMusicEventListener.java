package com.cydanix.lyricwiki.music;

import android.graphics.Bitmap;

/**
 * Interface which is used as glue between music system
 * features utilization and extracting information about
 * music playing by the user music player. It consists of
 * required methods that receive the details about
 * the music user is listening right now. Passed to the
 * {@link com.cydanix.lyricwiki.music.MusicHandler MusicHandler}
 */
public
interface OnMusicEventListener {

    /**
     * Called when the album art has changed
     * @param artwork the new album art
     */
    void onArtworkChanged(final Bitmap artwork);

    /**
     * Called when control features have changed
     * @param allowsPrevious true if music player allows skipping to the previous track
     * @param allowsNext true if music player allows skipping to the next track
     */
    void onControlFeaturesChanged(final boolean allowsPrevious, final boolean allowsNext);

    /**
     * Called when the metadata of the playing music has changed
     * @param album the new album of the playing music
     * @param artist the new artist of the playing music
     * @param track the new track of the playing music
     */
    void onMetadataChanged(final String album, final String artist, final String track);

    /**
     * Called when the music has stopped playing
     */
    void onMusicPaused();

    /**
     * Called when the music has started playing
     */
    void onMusicPlayed();
}
