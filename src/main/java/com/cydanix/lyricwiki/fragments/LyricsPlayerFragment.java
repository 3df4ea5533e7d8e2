/*
 * Player controls panel (previous, play/pause, next) driven by a shared MusicHandler. The handler
 * is attached on resume, detached on pause and destroyed with the view. The buttons stay disabled
 * until an attach succeeds and stay disabled if it throws NotificationAccessException. As an
 * OnMusicEventListener, the fragment swaps the play/pause icon, enables previous and next as the
 * player allows, and passes metadata to the host activity only when the artist or the track
 * changes. The host activity must implement Listeners, and each button press is also logged
 * through TrackerUtil.
 */
package com.cydanix.lyricwiki.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.cydanix.lyricwiki.R;
import com.cydanix.lyricwiki.misc.NotificationAccessException;
import com.cydanix.lyricwiki.misc.Utils;
import com.cydanix.lyricwiki.music.MusicHandler;
import com.cydanix.lyricwiki.music.OnMusicEventListener;
import com.cydanix.lyricwiki.tracker.TrackerUtil;

public class LyricsPlayerFragment extends BaseFragment implements OnMusicEventListener {

    /**
     * The host activity, cast in onAttach; a host that does not implement Listeners makes that
     * cast throw.
     */
    private Listeners mListeners;
    private MusicHandler mMusicHandler;
    private ImageButton mNext;
    private ImageButton mPlayAndPause;
    /**
     * Last trimmed artist and track, used to suppress repeated change notifications.
     */
    private String mPrevArtist;
    private String mPrevTrack;
    private ImageButton mPrevious;

    @Override
    protected int getContentView() {
        return R.layout.fragment_lyrics_player;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        findViews();
        // The controls stay disabled until onResume attaches the handler.
        togglePlayerControls(false);

        // Obtained here, which comes before onResume, where the handler is attached.
        mMusicHandler = MusicHandler.getInstance();
    }

    @Override
    public void onArtworkChanged(Bitmap artwork) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListeners = (Listeners) activity;
    }

    @Override
    public void onControlFeaturesChanged(boolean allowPrevious, boolean allowNext) {
        // Events can arrive after the fragment has left, so isAlive guards the view updates.
        if (isAlive()) {
            mPrevious.setEnabled(allowPrevious);
            mNext.setEnabled(allowNext);
        }
    }

    @Override
    public void onDestroyView() {
        mMusicHandler.destroy();
        super.onDestroyView();
    }

    @Override
    public void onMetadataChanged(String album, String artist, String track) {
        // An event without a valid track is dropped, and the stored artist and track stay
        // unchanged.
        if (isAlive() && Utils.validStrings(track)) {
            // Trim the data before it is compared and passed to listeners.
            track = track.trim();
            // Missing values become "" so the comparisons below never call a method on null. The
            // first valid event always notifies, because "".equalsIgnoreCase(null) is false.
            artist = Utils.validStrings(artist) ? artist.trim() : "";
            album = Utils.validStrings(album) ? album.trim() : "";

            boolean differentArtist = !artist.equalsIgnoreCase(mPrevArtist);
            boolean differentTrack = !track.equalsIgnoreCase(mPrevTrack);

            // Example: "Song" followed by " song " trims to the same text ignoring case, so no
            // notification is sent. A change of album alone also sends none.
            if (differentArtist || differentTrack) {
                mListeners.onMusicChanged(album, artist, track);
            }

            // Remembered even when no notification was sent.
            mPrevArtist = artist;
            mPrevTrack = track;
        }
    }

    @Override
    public void onMusicPaused() {
        if (isAlive()) {
            mPlayAndPause.setImageResource(R.drawable.btn_small_play);
        }
    }

    @Override
    public void onMusicPlayed() {
        if (isAlive()) {
            mPlayAndPause.setImageResource(R.drawable.btn_small_pause);
        }
    }

    @Override
    public void onPause() {
        // Pairs with the attach in preparePlayerControls, which runs on every resume.
        mMusicHandler.detach();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        preparePlayerControls();
    }

    private void findViews() {
        View base = getView();

        mNext = (ImageButton) base.findViewById(R.id.item_lyrics_player_next);
        mPlayAndPause = (ImageButton) base.findViewById(R.id.item_lyrics_player_play_pause);
        mPrevious = (ImageButton) base.findViewById(R.id.item_lyrics_player_previous);
    }

    private void next() {
        mMusicHandler.next();
        TrackerUtil.lyricsControlsPressed("forward");
    }

    private void playAndPause() {
        mMusicHandler.playAndPause();
        TrackerUtil.lyricsControlsPressed("play pause");
    }

    private void preparePlayerControls() {
        try {
            // If attach throws, the controls are never enabled and the click listeners are not
            // set.
            mMusicHandler.attach(this);
            togglePlayerControls(true);

            // Set click listeners.
            mPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previous();
                }
            });

            mPlayAndPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAndPause();
                }
            });

            mNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        } catch (NotificationAccessException e) {
            togglePlayerControls(false);
        }
    }

    private void previous() {
        mMusicHandler.previous();
        TrackerUtil.lyricsControlsPressed("back");
    }

    private void togglePlayerControls(boolean enable) {
        // All three buttons change together; onControlFeaturesChanged can later disable previous
        // or next on its own.
        mPrevious.setEnabled(enable);
        mPlayAndPause.setEnabled(enable);
        mNext.setEnabled(enable);
    }

    public static LyricsPlayerFragment create() {
        return new LyricsPlayerFragment();
    }

    /**
     * Must be implemented by the host activity to receive trimmed album, artist and track names
     * when the music changes.
     */
    public interface Listeners {
        void onMusicChanged(String album, String artist, String track);
    }
}
