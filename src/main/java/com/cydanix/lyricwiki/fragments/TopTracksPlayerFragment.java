/*
 * Drives the now-playing header above the top tracks list. It shows the current track's artist,
 * title, album art and a blurred backdrop, wires the play, pause, next, previous and lyrics
 * buttons to the shared MusicHandler, and shrinks the header as the list scrolls.
 * onActivityCreated finds and sizes the views, inserts a spacer header into the parent fragment's
 * list and starts the top tracks download. onResume then either runs the rate-app dialog chain or
 * attaches to music playback. Metadata callbacks set mArtist and mTrack, and every asynchronous
 * result (song lookup, image load, blur) is checked against them, so responses for an earlier
 * track are dropped.
 */
package com.cydanix.lyricwiki.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.cydanix.lyricwiki.LyricallyApp;
import com.cydanix.lyricwiki.R;
import com.cydanix.lyricwiki.activities.LyricsActivity;
import com.cydanix.lyricwiki.misc.BlurBitmapTask;
import com.cydanix.lyricwiki.misc.NotificationAccessException;
import com.cydanix.lyricwiki.misc.Preferences;
import com.cydanix.lyricwiki.misc.Utils;
import com.cydanix.lyricwiki.models.Image;
import com.cydanix.lyricwiki.models.Images;
import com.cydanix.lyricwiki.models.Song;
import com.cydanix.lyricwiki.music.MusicHandler;
import com.cydanix.lyricwiki.music.OnMusicEventListener;
import com.cydanix.lyricwiki.networking.Wikia;
import com.cydanix.lyricwiki.tracker.TrackerUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list scroll listener, blur callback target and music event listener. The hosting
 * activity must implement Listener and the parent must be a TopTracksFragment, because both are
 * cast without a check.
 */
public class TopTracksPlayerFragment extends BaseFragment implements AbsListView.OnScrollListener,
        BlurBitmapTask.BlurListener, OnMusicEventListener {

    private static final String TAG = TopTracksPlayerFragment.class.getSimpleName();

    /**
     * Duration in milliseconds of each album art slide; both directions use it.
     */
    private static final long ALBUM_ART_ANIM_LENGTH = 128L;

    /**
     * Preference keys stored under TAG. The start count gates the rate-app prompt, and the shown
     * flag keeps it from appearing a second time.
     */
    private static final String KEY_APP_START_COUNT = "KEY_APP_START_COUNT";
    private static final String KEY_RATE_APP_DIALOG_SHOWN = "KEY_RATE_APP_DIALOG_SHOWN";

    /**
     * Bundle keys for the blur task, so onBlurComplete can tell which track a finished blur
     * belongs to.
     */
    private static final String KEY_ARTIST = "KEY_ARTIST";
    private static final String KEY_TRACK = "KEY_TRACK";

    /**
     * Milliseconds after the first resume before reporting whether any music metadata has arrived.
     */
    private static final long CHECK_FOR_MUSIC_CALLBACK_DELAY = 3000;

    /**
     * Implemented by the hosting activity, which is cast in onAttach; called only from the
     * rate-app and feedback dialogs.
     */
    public interface Listener {
        void rateApp();
        void sendFeedback();
    }

    /**
     * Animates the album art by writing each interpolated value straight into its bottom margin;
     * the animator's own result is never used.
     */
    private final class BottomMarginEvaluator implements TypeEvaluator<Integer> {

        private final LayoutParams params;
        private final View animated;

        private BottomMarginEvaluator(LayoutParams params, View animated) {
            this.params = params;
            this.animated = animated;
        }

        // Hack to evaluate a fraction and manipulate a View without returning a value.
        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            // Linear interpolation between the start and end bottom margin.
            int bottomMargin =
                    (int) ((startValue * (1f - fraction)) + (endValue * fraction));

            // The same LayoutParams object is mutated and set again on every frame so the view
            // relays out. For example, start 0, end 120 and fraction 0.25 give a margin of 30.
            params.bottomMargin = bottomMargin;
            animated.setLayoutParams(params);
            return null;
        }
    }

    public static TopTracksPlayerFragment create() {
        return new TopTracksPlayerFragment();
    }

    /**
     * Obtained in onActivityCreated, attached in preparePlayerControls, detached in onPause and
     * destroyed in onDestroyView.
     */
    private MusicHandler mMusicHandler;
    private TopTracksFragment mParentFragment;
    /**
     * The blur in flight, or null. It is cleared on completion, on cancellation and when the view
     * is destroyed, and a new blur cancels the old one, so at most one runs.
     */
    private BlurBitmapTask mBlurTask;

    /**
     * The parent's container that holds this player; its top margin is moved so the header scrolls
     * with the list.
     */
    private FrameLayout mFrameLayout;
    private LayoutParams mFrameParams;

    /**
     * Layout params of mAlbumArt, shared with mAlbumArtEvaluator so the animators write straight
     * into them.
     */
    private LayoutParams mAlbumArtParams;
    private ImageView mAlbumArt;
    private ImageView mFrameBackground;

    private LinearLayout mBottomBanner;
    private TextView mArtistMain;
    private TextView mArtistSmall;
    private TextView mTrackMain;
    private TextView mTrackSmall;

    /**
     * Shown next to the initial play button before any metadata arrives; both are hidden once
     * metadata comes in, and the prev/play/next row takes their place.
     */
    private View mPlayerPlayAndPauseBuffer;
    private ImageButton mPlayerNext;
    private ImageButton mPlayerPlayAndPause;
    private ImageButton mPlayerPlayAndPauseInitial;
    private ImageButton mPlayerPrev;

    private Button mLyricsButton;

    /**
     * A new slide animator is created for each slide; these fields keep the latest one so a slide
     * in the other direction can cancel it.
     */
    private BottomMarginEvaluator mAlbumArtEvaluator;
    private ValueAnimator mAlbumArtSlideDown;
    private ValueAnimator mAlbumArtSlideUp;

    /**
     * Artist and title of the current track as displayed, including the no-info placeholder;
     * asynchronous results are compared against these.
     */
    private String mArtist;
    /**
     * Full header height, taken from the album art size plus padding or from a fallback dimension;
     * also used as the height of the list's spacer header.
     */
    private int mFrameHeightDefault;
    /**
     * Collapsed header height from a dimension resource; also the album art's bottom margin when
     * it has slid up.
     */
    private int mFrameHeightMinimum;

    private String mTrack;

    private Listener mListener; //handles rate app and send feedback requests

    /**
     * Null until the first successful song lookup; replaced by each later lookup that still
     * matches the current track.
     */
    private Song mPlayingSong; //current playing song

    //true once music metadata has arrived; until then the bottom banner is shown instead of the
    // small artist/track views
    private boolean mMusicCallbackHasBeenReceived;

    @Override
    protected int getContentView() {
        return R.layout.fragment_top_tracks_player;
    }

    /**
     * Order matters. Views must be found before they are sized, and the thumbnail sizing sets
     * mFrameHeightDefault, which prepareScrollingBehavior then uses for the spacer. The start
     * count is incremented here, before onResume reads it for the rate-app check.
     */
    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        findViews();
        applyCustomThumbnailViewMeasurements();
        applyCustomTextViewMeasurements();
        prepareScrollingBehavior(); //also finds the parent fragment used below

        mParentFragment.downloadTopTracks();

        mMusicHandler = MusicHandler.getInstance();
        incrementAppStartCount();
        startMusicLoggingTimer();
    }

    /**
     * Any returning activity result, whatever its code, retries attaching. Passing true for
     * confirmOptOut shows the opt-out confirmation if access is still missing, and the tablet flag
     * only decides whether the permission result is tracked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean tablet = getResources().getBoolean(R.bool.tablet);
        preparePlayerControls(true, tablet);
    }

    @Override
    public void onArtworkChanged(Bitmap bitmap) {
        //ignored
    }

    /**
     * The cast throws ClassCastException if the activity doesn't implement Listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mListener = (Listener) activity;
    }

    @Override
    public void onBlurCancelled() {
        mBlurTask = null;
    }

    /**
     * Discards the blurred bitmap if the track has changed since the blur started, judged by the
     * artist and track stored in the bundle. A null or recycled result falls back to the blurred
     * placeholder.
     */
    @Override
    public void onBlurComplete(Bitmap bitmap, Bundle bundle) {
        String artist = bundle.getString(KEY_ARTIST);
        String track = bundle.getString(KEY_TRACK);
        if(canContinueWithHttpResponse(artist, track)) {
            if(bitmap == null || bitmap.isRecycled()) {
                mFrameBackground.setImageResource(R.drawable.song_placeholder_blurred);
            } else {
                mFrameBackground.setImageBitmap(bitmap);
            }
        }
        mBlurTask = null;
    }

    /**
     * Enables previous and next according to what the player reports it supports; does nothing
     * while isAlive is false.
     */
    @Override
    public void onControlFeaturesChanged(boolean previous, boolean next) {
        if(isAlive()) {
            mPlayerPrev.setEnabled(previous);
            mPlayerNext.setEnabled(next);
        }
    }

    /**
     * Cancels any blur in flight before the views go away, then destroys the music handler, so
     * nothing later calls back into this player.
     */
    @Override
    public void onDestroyView() {
        boolean blurCurrentlyRunning = mBlurTask != null;
        if(blurCurrentlyRunning) {
            mBlurTask.cancel(true);
            mBlurTask = null;
        }

        mMusicHandler.destroy();

        super.onDestroyView();
    }

    /**
     * The first metadata switches from the placeholder banner to the real player. The lyrics
     * button is shown but stays disabled until the song lookup confirms lyrics. Missing fields are
     * shown as the no-info string, and mArtist and mTrack are replaced, so pending responses for
     * the previous track then fail canContinueWithHttpResponse.
     */
    @Override
    public void onMetadataChanged(String album, String artist, String trackTitle) {
        if(isAlive()) {
            mMusicCallbackHasBeenReceived = true;
            mLyricsButton.setVisibility(View.VISIBLE);
            mLyricsButton.setEnabled(false);

            // Utils.validStrings decides what counts as present. If, for example, the title is
            // invalid, both title views show the no-info string and no lookup is made.
            boolean validArtist = Utils.validStrings(artist);
            boolean validTrackTitle = Utils.validStrings(trackTitle);
            if(!validArtist) {
                artist = getString(R.string.no_info);
            }
            if(!validTrackTitle) {
                trackTitle = getString(R.string.no_info);
            }

            mArtist = artist;
            mTrack = trackTitle;

            mPlayerPlayAndPauseBuffer.setVisibility(View.GONE);
            mPlayerPlayAndPauseInitial.setVisibility(View.GONE);
            mBottomBanner.setVisibility(View.GONE); //use standard album art sliding view when
            // showing actual music, instead of a placeholder bottom
            mPlayerPrev.setVisibility(View.VISIBLE);
            mPlayerPlayAndPause.setVisibility(View.VISIBLE);
            mPlayerNext.setVisibility(View.VISIBLE);

            mArtistMain.setText(artist);
            mArtistSmall.setText(artist);
            mTrackMain.setText(trackTitle);
            mTrackSmall.setText(trackTitle);

            mTrackMain.setTextColor(getResources().getColor(R.color.lw_gray_text));

            // Do not allow network request unless BOTH fields are valid
            if(validArtist && validTrackTitle) {
                downloadSongData(artist, trackTitle);
            }
        }
    }

    @Override
    public void onMusicPaused() {
        if(isAlive()) {
            mPlayerPlayAndPause.setImageResource(R.drawable.controls_play);
        }
    }

    @Override
    public void onMusicPlayed() {
        if(isAlive()) {
            mPlayerPlayAndPause.setImageResource(R.drawable.controls_pause);
        }
    }

    /**
     * Detaches from the music handler while paused; onResume attaches again, either directly or at
     * the end of the dialog chain.
     */
    @Override
    public void onPause() {
        mMusicHandler.detach();
        super.onPause();
    }

    /**
     * On the qualifying resume the rate-app dialogs run first. Every button and cancel path
     * through them ends in preparePlayerControls, so the controls are attached once the dialogs
     * are dealt with.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(areYouLovingLyricWikiDialogFlowShouldShow()) {
            showAreYouLovingLyricWikiDialog();
        } else {
            preparePlayerControls();
        }
    }

    /**
     * The header follows the list only while the first row, the spacer, is visible. The spacer's
     * top, zero or negative, becomes the frame's top margin, clamped so the frame never shows less
     * than mFrameHeightMinimum. For example, with default 300, minimum 120 and rowTop -200,
     * scrolledTo is 100, which is below 120, so topMargin is clamped to -180 and the art slides
     * up. At rowTop -50, scrolledTo is 250 and the art slides back down if it had moved.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if(firstVisibleItem == 0 && visibleItemCount >= 1 && totalItemCount >= 1) {
            View firstVisibleRow = view.getChildAt(0);
            int rowTop = firstVisibleRow.getTop();
            int scrolledTo = mFrameHeightDefault + rowTop;
            if(scrolledTo < mFrameHeightMinimum) {
                rowTop = mFrameHeightMinimum - mFrameHeightDefault;
                albumArtSlideUp();
            } else {
                if(mAlbumArtParams.bottomMargin != 0) {
                    albumArtSlideDown();
                }
            }
            mFrameParams.topMargin = rowTop;
            mFrameLayout.requestLayout();
        } else if(firstVisibleItem >= 1) {
            //we're no longer at the top! show the minimum frame
            mFrameParams.topMargin = mFrameHeightMinimum - mFrameHeightDefault;
            mFrameLayout.requestLayout();
            albumArtSlideUp();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //we can assume this has already been laid out since there is a delay before the user can
        // scroll or be at the top (aka this would be pretty edge case for there NOT to be the first
        //visible item, a visible item itself, and a total item count)
        int firstVisibleItem = view.getFirstVisiblePosition();
        int visibleItemCount = view.getChildCount();
        int totalItemCount = view.getCount();
        // Reruns the scroll logic with the current positions, so the header settles when the
        // scroll state changes.
        onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Slides the margin back to 0 from wherever it is now, unless a slide-down is already running.
     * A running slide-up is cancelled first so the two animators never write the margin at once.
     * The small artist and track labels hide, or the placeholder banner does if no metadata has
     * arrived.
     */
    private void albumArtSlideDown() {
        if(mAlbumArtSlideDown == null || !mAlbumArtSlideDown.isRunning()) {
            if(mAlbumArtSlideUp != null && mAlbumArtSlideUp.isRunning()) {
                mAlbumArtSlideUp.cancel();
            }

            mAlbumArtSlideDown =
                    ValueAnimator.ofObject(mAlbumArtEvaluator, mAlbumArtParams.bottomMargin, 0);
            mAlbumArtSlideDown.setDuration(ALBUM_ART_ANIM_LENGTH);
            mAlbumArtSlideDown.start();

            if(mMusicCallbackHasBeenReceived) {
                mArtistSmall.setVisibility(View.GONE);
                mTrackSmall.setVisibility(View.GONE);
            } else {
                mBottomBanner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts only from the fully slid-down state, margin 0, so repeated scroll events while the
     * margin is non-zero do nothing. It animates the margin from 0 to mFrameHeightMinimum and
     * shows the small labels, or the banner if no metadata has arrived.
     */
    private void albumArtSlideUp() {
        if(mAlbumArtParams.bottomMargin == 0) {
            if(mAlbumArtSlideDown != null && mAlbumArtSlideDown.isRunning()) {
                mAlbumArtSlideDown.cancel();
            }

            if(mAlbumArtSlideUp == null || !mAlbumArtSlideUp.isRunning()) {
                mAlbumArtSlideUp =
                        ValueAnimator.ofObject(mAlbumArtEvaluator, 0, mFrameHeightMinimum);
                mAlbumArtSlideUp.setDuration(ALBUM_ART_ANIM_LENGTH);
                mAlbumArtSlideUp.start();

                if(mMusicCallbackHasBeenReceived) {
                    mArtistSmall.setVisibility(View.VISIBLE);
                    mTrackSmall.setVisibility(View.VISIBLE);
                } else {
                    mBottomBanner.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void applyCustomTextViewMeasurements() {
        // leave room to the right of the bottom banner for the initial play button and its
        // padding, once its width is known.

        final ViewTreeObserver vto = mPlayerPlayAndPauseInitial.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                          @Override
                                          public void onGlobalLayout() {
                                              ViewTreeObserver observer =
                                                      mPlayerPlayAndPauseInitial
                                                              .getViewTreeObserver();
                                              // The listener removes itself on its first call, so
                                              // the margin is set only once; the removal method
                                              // was renamed in API 16, hence the version check.
                                              if(Build.VERSION.SDK_INT >=
                                                 Build.VERSION_CODES.JELLY_BEAN) {
                                                  observer.removeOnGlobalLayoutListener(this);
                                              } else { //noinspection deprecation
                                                  observer.removeGlobalOnLayoutListener(this);
                                              }
                                              int padding = (int) getResources()
                                                      .getDimension(R.dimen.player_padding);
                                              int width = mPlayerPlayAndPauseInitial.getWidth();

                                              ViewGroup.MarginLayoutParams bottomParams =
                                                      (ViewGroup.MarginLayoutParams)
                                                              mBottomBanner.getLayoutParams();

                                              // A 48 px button with 16 px padding, for example,
                                              // gives the banner a right margin of 64.
                                              bottomParams.rightMargin = padding + width;
                                              mBottomBanner.requestLayout();
                                          }
                                      }
                                     );
    }

    /**
     * True only on the first resume of this instance, from the third counted start on, and only
     * while the stored flag is unset. showAreYouLovingLyricWikiDialog sets that flag, so the
     * prompt appears at most once while the preference persists.
     */
    private boolean areYouLovingLyricWikiDialogFlowShouldShow() {
        return isFirstResume() && getAppStartCount() >= 3 && !hasRateAppDialogAlreadyShown();
    }

    /**
     * The header height is the standard album art height plus player_padding above and below, e.g.
     * 200 + 2 × 16 = 232. If either standard dimension is 0, a fallback height is used and the art
     * keeps its layout size.
     */
    private void applyCustomThumbnailViewMeasurements() {
        Resources resources = getResources();
        int height = LyricallyApp.getStandardAlbumArtHeight();
        int width = LyricallyApp.getStandardAlbumArtWidth();

        if(height == 0 || width == 0) {
            //if either measurement wasn't defined, assume they both weren't.
            mFrameHeightDefault = (int) resources.getDimension(R.dimen.placeholder_image_height);
        } else {
            int padding = (int) resources.getDimension(R.dimen.player_padding);
            mFrameHeightDefault = height + (padding * 2);
        }

        View frame = getView();
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        // Applied to this fragment's root view params; prepareScrollingBehavior gives the spacer
        // the same height, so the two line up.
        params.height = mFrameHeightDefault;

        if(height != 0 && width != 0) {
            params = mAlbumArt.getLayoutParams();
            params.height = height;
            params.width = width;

            //also apply the width to the artist and track "mini" views
            mTrackSmall.getLayoutParams().width = width;
            mArtistSmall.getLayoutParams().width = width;
        }
    }

    /**
     * Guards every asynchronous callback. The fragment must be alive, and the request's artist and
     * track must equal the current ones ignoring case, so a response for "ABC" still applies to
     * "abc".
     */
    private boolean canContinueWithHttpResponse(String artist, String track) {
        return isAlive() && artist.equalsIgnoreCase(mArtist) && track.equalsIgnoreCase(
                mTrack);
    }

    /**
     * The final parameters are captured by every callback, so each can check that it still matches
     * the current track. Success builds mPlayingSong, loads its thumbnail or shows the
     * placeholders, and enables the lyrics button only if the song has lyrics.
     */
    private void downloadSongData(final String artist, final String track) {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(canContinueWithHttpResponse(artist, track)) {
                    try {
                        // The song sits under the "result" key. A missing key or a song that fails
                        // to parse throws JSONException, which shows placeholder art and leaves
                        // the lyrics button disabled.
                        JSONObject jSong = response.getJSONObject("result");
                        mPlayingSong = new Song(jSong);
                        if(mPlayingSong.hasImages()) {
                            loadAlbumArt();
                        } else {
                            showDefaultAlbumArt();
                        }
                        if(mPlayingSong.hasLyrics()) {
                            mLyricsButton.setEnabled(true);
                        } else {
                            mLyricsButton.setEnabled(false);
                        }
                    } catch(JSONException e) {
                        Log.e(TAG, "JSONException when creating Song object!", e);
                        showDefaultAlbumArt();
                    }
                }
            }

            // Requests the thumbnail through the app-wide Volley ImageLoader and hands the bitmap
            // to showAlbumArt, which also starts the background blur.
            private void loadAlbumArt() {
                Image firstImage = mPlayingSong.getThumbnail();
                ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //no need for network error handling/dialog here; I'll just show a
                        // placeholder since all other functionality should be intact
                        Log.e(TAG, "Volley error when downloading album art!", error);

                        if(canContinueWithHttpResponse(artist, track)) {
                            showDefaultAlbumArt();
                        }
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response,
                                           boolean isImmediate) {
                        // Volley's ImageLoader may first call back immediately with a null bitmap
                        // while the download runs. showAlbumArt shows placeholders for that call
                        // and the real art on the later one.
                        if(canContinueWithHttpResponse(artist, track)) {
                            Bitmap bitmap = response.getBitmap();
                            showAlbumArt(bitmap);
                        }
                    }
                };

                String url = firstImage.getUrl();
                ImageLoader loader = LyricallyApp.getImageLoader();
                loader.get(url, listener);
            }
        };

        // A failed lookup only swaps in placeholder art; the lyrics button stays disabled as
        // onMetadataChanged left it.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //no need for network error handling/dialog here; I'll just show a placeholder
                // since all other functionality should be intact
                Log.e(TAG, "Volley error when downloading playing song data!", error);

                if(canContinueWithHttpResponse(artist, track)) {
                    showDefaultAlbumArt();
                }
            }
        };

        // Callbacks arrive later, possibly after the track has changed, which is why each one
        // checks canContinueWithHttpResponse.
        Wikia.getSong(artist, track, successListener, errorListener);
    }

    /**
     * Reverses the disabled state set in findViews; called only after attaching to the music
     * handler has succeeded.
     */
    private void enablePlayerControls() {
        mPlayerNext.setEnabled(true);
        mPlayerPlayAndPause.setEnabled(true);
        mPlayerPlayAndPauseInitial.setEnabled(true);
        mPlayerPrev.setEnabled(true);
    }

    /**
     * Used when notification access is missing. Every player button then opens the access dialog
     * instead of controlling playback, and the lyrics button is left alone.
     */
    private void setListenerForDisabledControls() {
        View.OnClickListener genericDisabledListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotificationAccessDisabledDialog();
            }
        };

        mPlayerNext.setOnClickListener(genericDisabledListener);
        mPlayerPlayAndPause.setOnClickListener(genericDisabledListener);
        mPlayerPlayAndPauseInitial.setOnClickListener(genericDisabledListener);
        mPlayerPrev.setOnClickListener(genericDisabledListener);
    }

    /**
     * Finds every player view from this fragment's root view and disables the four player buttons
     * until preparePlayerControls succeeds.
     */
    private void findViews() {
        View parentView = getView();
        mLyricsButton = (Button) parentView.findViewById(R.id.playerLyricsButton);
        mPlayerNext = (ImageButton) parentView.findViewById(R.id.playerNext);
        mPlayerPlayAndPause = (ImageButton) parentView.findViewById(R.id.playerPlayAndPause);
        mPlayerPlayAndPauseInitial =
                (ImageButton) parentView.findViewById(R.id.playerPlayAndPauseInitial);
        mPlayerPrev = (ImageButton) parentView.findViewById(R.id.playerPrev);
        mAlbumArt = (ImageView) parentView.findViewById(R.id.playerAlbumArt);
        mFrameBackground = (ImageView) parentView.findViewById(R.id.playerBackground);
        mBottomBanner = (LinearLayout) parentView.findViewById(R.id.playerBottomBanner);
        mArtistMain = (TextView) parentView.findViewById(R.id.playerArtist);
        mArtistSmall = (TextView) parentView.findViewById(R.id.playerArtistSmall);
        mTrackMain = (TextView) parentView.findViewById(R.id.playerTrack);
        mTrackSmall = (TextView) parentView.findViewById(R.id.playerTrackSmall);
        mPlayerPlayAndPauseBuffer = parentView.findViewById(R.id.playerPlayAndPauseBuffer);

        mPlayerNext.setEnabled(false);
        mPlayerPlayAndPause.setEnabled(false);
        mPlayerPlayAndPauseInitial.setEnabled(false);
        mPlayerPrev.setEnabled(false);
    }

    /**
     * Stored count of onActivityCreated runs, or 0 if none has been stored yet.
     */
    private int getAppStartCount() {
        return Preferences.getLocalInt(TAG, KEY_APP_START_COUNT, 0);
    }

    private boolean hasRateAppDialogAlreadyShown() {
        return Preferences.getLocalBoolean(TAG, KEY_RATE_APP_DIALOG_SHOWN, false);
    }

    /**
     * Read, add one, store. It runs once for each onActivityCreated, so a fragment recreated after
     * a configuration change also counts.
     */
    private void incrementAppStartCount() {
        int startCount = getAppStartCount();
        startCount += 1;
        Preferences.storeLocal(TAG, KEY_APP_START_COUNT, startCount);
    }

    /**
     * The plain resume path, with no opt-out confirmation and no tablet tracking.
     */
    private void preparePlayerControls() {
        preparePlayerControls(false, false);
    }

    /**
     * mMusicHandler.attach throws NotificationAccessException when notification access hasn't been
     * granted, and the listeners below are then never installed. On success every button is
     * enabled and wired. On failure the buttons are routed to the access dialog, and either the
     * opt-out confirmation, when confirmOptOut is set, or the access dialog on first resume only
     * is shown.
     */
    private void preparePlayerControls(boolean confirmOptOut, boolean tablet) {
        try {
            mMusicHandler.attach(this);
            if (tablet) {
                TrackerUtil.notificationPermissionResult(true);
            }

            enablePlayerControls();

            mPlayerNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerUtil.playerWidgetPressed("forward");
                    mMusicHandler.next();
                }
            });

            mPlayerPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerUtil.playerWidgetPressed("back");
                    mMusicHandler.previous();
                }
            });

            // Reads mPlayingSong, which only a successful song lookup sets; this fragment enables
            // the button only when such a lookup reports lyrics.
            mLyricsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerUtil.playerWidgetPressed("lyrics");
                    String album = null;
                    if(mPlayingSong.hasAlbum()) {
                        album = mPlayingSong.getAlbum().getName();
                    }

                    Song.Artist artist = mPlayingSong.getArtist();
                    Images images = mPlayingSong.getImages();
                    LyricsActivity.start(TopTracksPlayerFragment.this, album, artist.getName(),
                            mPlayingSong.getName(), null, images, null, true);
                }
            });

            // The regular and the initial play buttons share one listener, since either of them
            // may be the visible one.
            View.OnClickListener playAndPauseListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerUtil.playerWidgetPressed("play pause");
                    mMusicHandler.playAndPause();
                }
            };
            mPlayerPlayAndPause.setOnClickListener(playAndPauseListener);
            mPlayerPlayAndPauseInitial.setOnClickListener(playAndPauseListener);
        } catch(NotificationAccessException nae) {
            Log.i(TAG, "User has not given the app Notification access privileges.",
                  nae);
            setListenerForDisabledControls();
            //show proper dialog (if needed)
            if (confirmOptOut) {
                showConfirmDisablingOfMusicControlsDialog();
            } else if (isFirstResume()) {
                showNotificationAccessDisabledDialog();
            }
            if (tablet) {
                TrackerUtil.notificationPermissionResult(false);
            }
        }
    }

    /**
     * Reads the parent's player frame and list view. The frame's params are cast to RelativeLayout
     * params, so the container must sit in a RelativeLayout. A spacer header of
     * mFrameHeightDefault pushes the first real row below the expanded header, and the list's
     * scroll events drive onScroll here.
     */
    private void prepareScrollingBehavior() {
        mParentFragment = (TopTracksFragment) getParentFragment();

        mFrameLayout = mParentFragment.getPlayerFragmentView();
        mFrameParams = (LayoutParams) mFrameLayout.getLayoutParams();

        mAlbumArtParams = (LayoutParams) mAlbumArt.getLayoutParams();
        mFrameHeightMinimum = (int) getResources().getDimension(R.dimen.placeholder_image_height_min);
        mAlbumArtEvaluator = new BottomMarginEvaluator(mAlbumArtParams, mAlbumArt);

        View headerView = new View(getActivity());
        AbsListView.LayoutParams absParam = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, mFrameHeightDefault);
        headerView.setLayoutParams(absParam);

        ListView list = mParentFragment.getListView();
        // Passing false for isSelectable keeps the spacer from reacting to taps.
        list.addHeaderView(headerView, null, false);
        list.setOnScrollListener(this);
    }

    /**
     * A null or recycled bitmap shows both placeholders. A real bitmap is shown at once, and a
     * blur of it is started for the background after any earlier blur is cancelled. The bundle
     * tags the blur with the current track so onBlurComplete can drop it if the track changes.
     */
    private void showAlbumArt(Bitmap bitmap) {
        if(isAlive() && mAlbumArt != null && mFrameBackground != null) {
            if(bitmap == null || bitmap.isRecycled()) {
                mAlbumArt.setImageResource(R.drawable.song_placeholder);
                mFrameBackground.setImageResource(R.drawable.song_placeholder_blurred);
            } else {
                mAlbumArt.setImageBitmap(bitmap);

                //start background blur process (will callback in onBlurComplete)
                if(mBlurTask != null) {
                    mBlurTask.cancel(true);
                }
                Bundle bundle = new Bundle();
                bundle.putString(KEY_ARTIST, mArtist);
                bundle.putString(KEY_TRACK, mTrack);
                mBlurTask = new BlurBitmapTask(bitmap, bundle, this);
                mBlurTask.execute();
            }
        }
    }

    /**
     * Stores the shown flag before displaying, so the prompt is not repeated even if it is
     * dismissed. "No" leads to the feedback dialog, the positive button leads to the rate dialog,
     * and cancel attaches the player controls.
     */
    private void showAreYouLovingLyricWikiDialog() {
        Preferences.storeLocal(TAG, KEY_RATE_APP_DIALOG_SHOWN, true);
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.are_you_loving_lyricwiki_dialog_message)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showSendFeedbackDialog();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        preparePlayerControls();
                    }
                }).setPositiveButton(R.string.of_course, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showRateAppDialog();
                    }
                }).show();
    }

    /**
     * Shown after returning from settings with access still missing. "Yes" accepts the disabled
     * controls, and "no" opens the notification settings again.
     */
    private void showConfirmDisablingOfMusicControlsDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirm_music_controls_disable)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startNotificationSettingsActivity();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    //show the placeholder album art and background
    private void showDefaultAlbumArt() {
        showAlbumArt(null);
    }

    /**
     * Cancel, by button or back, reports a declined dialog. Setup opens the notification listener
     * settings and reports acceptance. The controls stay disabled either way until a later attach
     * succeeds.
     */
    private void showNotificationAccessDisabledDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.notification_access_disabled)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        TrackerUtil.notificationPermissionDialog(false);
                    }
                }).setPositiveButton(R.string.setup_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startNotificationSettingsActivity();
                        TrackerUtil.notificationPermissionDialog(true);
                    }
                }).show();
    }

    /**
     * Every exit ends in preparePlayerControls. "No thanks" cancels the dialog, which fires the
     * cancel listener, and the rate button first asks the activity to rate the app.
     */
    private void showRateAppDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.would_you_rate_lyricwiki_dialog_message)
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        preparePlayerControls();
                    }
                }).setPositiveButton(R.string.rate_lyricwiki, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mListener.rateApp();
                        preparePlayerControls();
                    }
                }).show();
    }

    /**
     * Same shape as the rate dialog, but the positive button asks the activity to send feedback.
     */
    private void showSendFeedbackDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.would_you_send_feedback_dialog_message)
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        preparePlayerControls();
                    }
                }).setPositiveButton(R.string.send_feedback, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mListener.sendFeedback();
                        preparePlayerControls();
                    }
                }).show();
    }

    /**
     * Runs only on first resume: after three seconds it reports whether any metadata callback has
     * arrived by then. new Handler() binds to the calling thread's looper, here the main thread
     * that ran onActivityCreated.
     */
    private void startMusicLoggingTimer() {
        if (isFirstResume()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    TrackerUtil.homeScreen(mMusicCallbackHasBeenReceived);
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, CHECK_FOR_MUSIC_CALLBACK_DELAY);
        }
    }

    /**
     * Opens the system notification listener settings screen, launched through the parent
     * fragment.
     */
    private void startNotificationSettingsActivity() {
        String action = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
        Intent i = new Intent(action);
        mParentFragment.startActivityForResult(i, 1);
    }
}
