package com.cydanix.lyricwiki.music;

import android.annotation.TargetApi;
import android.os.Build;

import com.cydanix.lyricwiki.misc.Utils;
import com.woodblockwithoutco.remotemetadataprovider.RemoteMetadataProvider;
import com.woodblockwithoutco.remotemetadataprovider.enums.ControlFeature;
import com.woodblockwithoutco.remotemetadataprovider.enums.MediaCommand;
import com.woodblockwithoutco.remotemetadataprovider.enums.PlayState;
import com.woodblockwithoutco.remotemetadataprovider.factory.RemoteMetadataProviderFactory;
import com.woodblockwithoutco.remotemetadataprovider.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.listeners.OnControlFeaturesChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.listeners.OnMediaPlayerDisconnectedListener;
import com.woodblockwithoutco.remotemetadataprovider.listeners.OnMetadataChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.listeners.OnPlaybackStateChangeListener;

import java.util.ArrayList;

/**
 * {@link com.cydanix.lyricwiki.music.MusicBase MusicBase} class
 * used by {@link com.cydanix.lyricwiki.music.MusicHandler MusicHandler}
 * on API levels 14 through 18. Uses and also controls
 * {@link com.woodblockwithoutco.remotemetadataprovider.RemoteMetadataProvider RemoteMetadataProvider}
 * library instance to accomplish the broadcasting and listening
 * actions
 *
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final
class MusicV14 extends MusicBase implements OnArtworkChangeListener, OnControlFeaturesChangeListener, OnMetadataChangeListener, OnPlaybackStateChangeListener {

    /**
     * Created in onAttach. onDetach, onDestroy and sendMediaCommand need attach to have run first.
     */
    private RemoteMetadataProvider mRemoteMetadataProvider;

    private OnMediaPlayerDisconnectedListener mDisconnectedListener;

    MusicV14(final OnMediaPlayerDisconnectedListener disconnectedListener, final int artworkWidth, final int artworkHeight) {
        super(artworkWidth, artworkHeight);
        // MusicHandler passes itself here, so a disconnect swaps this object for MusicV10.
        mDisconnectedListener = disconnectedListener;
    }

    @Override
    protected
    void next() {
        sendMediaCommand(MediaCommand.NEXT);
    }

    /**
     * Initializes mRemoteMetadataProvider library instance
     */
    @Override
    protected
    void onAttach() {
        // Built once and reused across attach and detach cycles. Events go to this object, and
        // disconnects go to the handler.
        if (mRemoteMetadataProvider == null) {
            mRemoteMetadataProvider = new RemoteMetadataProviderFactory(getContext())
                    .setArtworkDimensions(getArtworkWidth(), getArtworkHeight())
                    .setOnArtworkChangeListener(this)
                    .setOnControlFeaturesChangeListener(this)
                    .setOnMediaPlayerDisconnectedListener(mDisconnectedListener)
                    .setOnMetadataChangeListener(this)
                    .setOnPlaybackStateChangeListener(this)
                    .build();
        }
        // Acquired on every attach, paired with dropRemoteControls(false) in onDetach.
        mRemoteMetadataProvider.acquireRemoteControls();
    }

    /**
     * Checks if the incoming song control features list is not
     * null and that it contains stuff
     * @param controlFeatures the list of supported by player
     *                        features
     */
    @Override
    public
    void onControlFeaturesChanged(final ArrayList<ControlFeature> controlFeatures) {
        // A null list yields false for both controls, unlike the base default of true.
        final boolean allowsPrevious = controlFeatures != null && controlFeatures.contains(ControlFeature.USES_PREVIOUS);
        final boolean allowsNext = controlFeatures != null && controlFeatures.contains(ControlFeature.USES_NEXT);

        super.onControlFeaturesChanged(allowsPrevious, allowsNext);
    }

    /**
     * Drops remote controls for good
     */
    @Override
    protected
    void onDestroy() {
        // Passes true here, while onDetach passes false so the controls can be acquired again.
        mRemoteMetadataProvider.dropRemoteControls(true);
    }

    /**
     * Drops remote controls so that they can be acquired again
     */
    @Override
    protected
    void onDetach() {
        mRemoteMetadataProvider.dropRemoteControls(false);
    }

    /**
     * Checks if the incoming song artist is valid and takes
     * its album artist if it isn't
     * @param artist the artist of the song
     * @param track the song track name
     * @param album the album name this song belongs to
     * @param albumArtist the album artist
     * @param duration the song duration
     */
    @Override
    public
    void onMetadataChanged(final String artist, final String track, final String album, final String albumArtist, final long duration) {
        // The library gives artist, track, album while the base takes album, artist, track, so the
        // order is rearranged here. Duration is dropped.
        super.onMetadataChanged(album, Utils.validStrings(artist) ? artist : albumArtist, track);
    }

    /**
     * Reports music as played or paused depending on the new play state
     */
    @Override
    public
    void onPlaybackStateChanged(final PlayState playState) {
        // Any state other than PLAYING is reported as paused.
        if (playState == PlayState.PLAYING) {
            onMusicPlayed();
        } else {
            onMusicPaused();
        }
    }

    /**
     * Ignores position and speed and forwards the play state
     * @param playState the PlayState
     * @param positionInMilliseconds the position in milliseconds
     * @param playbackSpeed the speed
     */
    @Override
    public
    void onPlaybackStateChanged(final PlayState playState, final long positionInMilliseconds, final float playbackSpeed) {
        onPlaybackStateChanged(playState);
    }

    @Override
    protected
    void playAndPause() {
        sendMediaCommand(MediaCommand.PLAY_PAUSE);
    }

    @Override
    protected
    void previous() {
        sendMediaCommand(MediaCommand.PREVIOUS);
    }

    /**
     * Tries to send one of the
     * {@link com.woodblockwithoutco.remotemetadataprovider.enums.MediaCommand MediaCommands}
     * to the underlying
     * {@link com.woodblockwithoutco.remotemetadataprovider.RemoteMetadataProvider RemoteMetadataProvider}
     * instance and falls back to a broadcast if that fails
     * @param mediaCommand {@link com.woodblockwithoutco.remotemetadataprovider.enums.MediaCommand MediaCommands.NEXT | PLAY_PAUSE | PREVIOUS}
     */
    private
    void sendMediaCommand(final MediaCommand mediaCommand) {
        // sendMediaCommand returns false when the direct command fails, and only then is the
        // broadcast form sent.
        if (!mRemoteMetadataProvider.sendMediaCommand(mediaCommand)) {
            mRemoteMetadataProvider.sendBroadcastMediaCommand(mediaCommand);
        }
    }
}
