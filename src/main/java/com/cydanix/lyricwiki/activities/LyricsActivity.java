package com.cydanix.lyricwiki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.cydanix.lyricwiki.LyricallyApp;
import com.cydanix.lyricwiki.R;
import com.cydanix.lyricwiki.fragments.BaseFragment;
import com.cydanix.lyricwiki.fragments.LyricsPlayerFragment;
import com.cydanix.lyricwiki.misc.FullScreenAd;
import com.cydanix.lyricwiki.misc.SpotifyHelper;
import com.cydanix.lyricwiki.misc.Utils;
import com.cydanix.lyricwiki.models.Image;
import com.cydanix.lyricwiki.models.Images;
import com.cydanix.lyricwiki.models.Song;
import com.cydanix.lyricwiki.models.TopTrack;
import com.cydanix.lyricwiki.networking.API;
import com.cydanix.lyricwiki.networking.LyricFind;
import com.cydanix.lyricwiki.networking.Wikia;
import com.cydanix.lyricwiki.tracker.TrackerUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LyricsActivity extends BaseActivity
        implements LyricsPlayerFragment.Listeners {
    
    /**
     * The canonical class name prefixes every extra key, keeping these keys apart from extras set
     * by other classes.
     */
    private static final String CNAME = LyricsActivity.class.getCanonicalName();
    private static final String EXTRA_ALBUM = CNAME + ".Album";
    private static final String EXTRA_ARTIST = CNAME + ".Artist";
    private static final String EXTRA_PLAYER_ENABLED = CNAME + ".Player_Enabled";
    private static final String EXTRA_IMAGES = CNAME + ".Images";
    private static final String EXTRA_SONG = CNAME + ".Song";
    private static final String EXTRA_URL = CNAME + ".URL";
    private static final String EXTRA_SPOTIFY_URI = CNAME + ".SpotifyUri";
    private static final String TAG = LyricsActivity.class.getSimpleName();
    
    /**
     * Identity of the track now shown; canContinueWithHttpResponse compares each response's
     * captured artist and song against these, and onMusicChanged replaces them.
     */
    private String mAlbumName;
    private String mArtistName;
    private String mSongName;

    private Images mImages;
    /**
     * Null until a Wikia response parses, and set back to null on a failed request or a track
     * change; showSongData, showAttributionData and queryLyricFind read it only after it is set.
     */
    private Song mSong;
    /**
     * When non-empty, a direct request to this URL replaces the Wikia artist/song lookup; cleared
     * on track change.
     */
    private String mUrl;
    /**
     * When null, the Spotify button runs a search instead of opening a specific song.
     */
    private String mSpotifyUri;
    
    private TextView mCopyright;
    private NetworkImageView mThumbnail;
    private TextView mLyrics;
    private TextView mWriter;
    private TextView mLicensedBy;
    private ProgressBar mProgress;
    private ImageButton mSpotifyButton;
    private ImageButton mShare;
    private LinearLayout mLyricsNotFound;
    private RelativeLayout mAlbumContainer;
    private RelativeLayout mArtistContainer;
    private TextView mArtistHeader;
    private TextView mAlbumHeader;
    private TextView mAlbumLabel;
    private TextView mArtistLabel;
    private LinearLayout mAttribution;
    private boolean mPlayerEnabled;

    @Override
    protected int getContentView() {
        return 2130903073;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent data must be read before the metadata download, and views must be found before
        // they are resized or filled.
        grabIntentData();
        findViews();
        applyCustomViewMeasurements();

        // Artwork passed in the Intent is shown at once; otherwise showSongData fills the
        // thumbnail once a Song arrives.
        if ((mImages != null) && (mImages.hasImages())) {
            setThumbnailImage(mImages.getThumbnail());
        }
        
        downloadAndShowMetadata();

        if (mPlayerEnabled) {
            enablePlayerFragment();
        }
    }

    @Override
    public void onMusicChanged(String album, String artist, String song) {
        // Every per-track field is cleared, so no Song, images, URL or Spotify URI from the last
        // track survives. Clearing the thumbnail URL matters because showSongData only sets
        // artwork while no URL is set.
        if (isAlive()) {
            mAlbumName = album;
            mArtistName = artist;
            mSongName = song;
            mImages = null;
            mSong = null;
            mThumbnail.setImageUrl(null, LyricallyApp.getImageLoader());
            mUrl = null;
            mSpotifyUri = null;
            downloadAndShowMetadata();
        }
    }

    @Override
    protected void reportToAnalytics() {
        TrackerUtil.lyricScreen();
    }

    /**
     * Expand out thumbnail to standard measurement for the current screen.
     */
    private void applyCustomViewMeasurements() {
        int artworkHeight = LyricallyApp.getStandardAlbumArtHeight();
        int artworkWidth = LyricallyApp.getStandardAlbumArtWidth();

        // If either standard dimension is zero, the layout's own thumbnail size is kept.
        if ((artworkHeight != 0) && (artworkWidth != 0)) {
            ViewGroup.LayoutParams params = mThumbnail.getLayoutParams();
            params.height = artworkHeight;
            params.width  = artworkWidth;
        }
    }

    /**
     * Matching ignores case, so a response started for "Adele"/"Hello" is still applied when the
     * current values are "ADELE"/"hello".
     */
    private boolean canContinueWithHttpResponse(final String artist,final String song) {
        return isAlive() && artist.equalsIgnoreCase(mArtistName) && song.equalsIgnoreCase
                (mSongName);
    }
    
    private void downloadAndShowMetadata() {
        // Every result view is hidden first, so lyrics, attribution or the not-found panel from a
        // previous track are not left on screen while the new request runs.
        mAttribution.setVisibility(View.GONE);
        mCopyright.setVisibility(View.GONE);
        mWriter.setVisibility(View.GONE);
        mLyrics.setVisibility(View.GONE);
        mLyricsNotFound.setVisibility(View.GONE);
        setTitle(mSongName);
        if (Utils.validStrings(mAlbumName)) {
            showAlbumData();
        } else {
            hideAlbumData();
        }
        showArtistData();
        prepareSpotifyButton();
        // The share button is built here without an article URL and rebuilt once the Song arrives.
        prepareShareButton();
        downloadSongDataFromWikia();
    }

    private void downloadSongDataFromWikia() {
        mProgress.setVisibility(View.VISIBLE);
        // Artist and song are captured at request time so the callbacks can detect a track change
        // in the meantime.
        final String artist = mArtistName;
        final String song = mSongName;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (canContinueWithHttpResponse(artist, song)) {
                    try {
                        JSONObject result = response.getJSONObject("result");
                        // The progress bar stays visible; the LyricFind step decides when loading
                        // ends.
                        mSong = new Song(result);
                        queryLyricFind();
                        // Rebuilt now that mSong can supply an article URL for the share text.
                        prepareShareButton();
                        TrackerUtil.lyricsFound(artist, song);
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException when creating Song object!", e);
                        lyricsNotFound();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Volley error when downloading song data!", error);
                if (canContinueWithHttpResponse(artist, song)) {
                    mSong = null;
                    mProgress.setVisibility(View.GONE);
                    // With a null image, the placeholder is shown only if no artwork URL is
                    // already set.
                    setThumbnailImage(null);
                    lyricsNotFound();
                    TrackerUtil.lyricsNotFound(artist, song);
                }
            }
        };

        // A URL from the Intent takes precedence over the artist/song lookup.
        if (Utils.validStrings(mUrl)) {
            API.sendRequest(mUrl, listener, errorListener);
        } else {
            Wikia.getSong(artist, song, listener, errorListener);
        }
    }

    private void updateSongDataFromLyricFind() {
        mProgress.setVisibility(View.VISIBLE);
        final String artist = mArtistName;
        final String song = mSongName;
        final String album = mAlbumName;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (canContinueWithHttpResponse(artist, song)) {
                    try {
                        JSONObject track = response.getJSONObject("track");
                        // optString returns an empty string for a missing key rather than
                        // throwing, so only a missing "track" object reaches the catch block.
                        mSong.setLyrics(track.optString("lyrics"));
                        mSong.setCopyright(track.optString("copyright"));
                        mSong.setWriter(track.optString("writer"));
                        showSongData();
                        showAttributionData();
                    } catch (JSONException e) {
                        Log.e(TAG, "Track JSONObject does not exist!", e);
                        lyricsNotFound();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Volley error when downloading song data!", error);
                if (canContinueWithHttpResponse(artist, song)) {
                    mSong = null;
                    mProgress.setVisibility(View.GONE);
                    setThumbnailImage(null);
                    lyricsNotFound();
                }
            }
        };

        // The album passed here is the current album name, whereas queryLyricFind reports the
        // Song's own album name.
        LyricFind.fetchLyrics(album, artist, song, listener, errorListener);
    }
    
    private void enablePlayerFragment() {
        FragmentManager fManager = getSupportFragmentManager();
        // The container is checked first, so an existing player fragment is not added a second
        // time.
        Fragment fragment = fManager.findFragmentById(R.id.player_fragment);
        if (fragment == null) {
            LyricsPlayerFragment lyricsPlayerFragment = LyricsPlayerFragment.create();
            FragmentTransaction fTransaction = fManager.beginTransaction();
            fTransaction.add(R.id.player_fragment,lyricsPlayerFragment);
            fTransaction.commit();
        }
    }
    
    private void findViews() {
        mAttribution = (LinearLayout) findViewById(R.id.attribution);
        mCopyright = (TextView) findViewById(R.id.copyright);
        mWriter = (TextView) findViewById(R.id.writer);
        mLyrics = (TextView) findViewById(R.id.lyrics);
        mLicensedBy = (TextView) findViewById(R.id.licensedBy);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mSpotifyButton = (ImageButton) findViewById(R.id.spotify);
        mShare = (ImageButton) findViewById(R.id.share);
        mLyricsNotFound = (LinearLayout) findViewById(R.id.lyrics_not_found);
        mThumbnail = (NetworkImageView) findViewById(R.id.thumbnail);
        mAlbumContainer = (RelativeLayout) findViewById(R.id.album_container);
        mArtistContainer = (RelativeLayout) findViewById(R.id.artist_container);
        mAlbumHeader = (TextView) findViewById(R.id.album_header);
        mAlbumLabel = (TextView) findViewById(R.id.album_label);
        mArtistHeader = (TextView) findViewById(R.id.artist_header);
        mArtistLabel = (TextView) findViewById(R.id.artist_label);
    }

    private void grabIntentData() {
        Intent intent = getIntent();
        mAlbumName = intent.getStringExtra(EXTRA_ALBUM);
        mArtistName = intent.getStringExtra(EXTRA_ARTIST);
        mImages = intent.getParcelableExtra(EXTRA_IMAGES);
        mSpotifyUri = intent.getStringExtra(EXTRA_SPOTIFY_URI);
        // Missing extras read as null; the player flag defaults to false.
        mPlayerEnabled = intent.getBooleanExtra(EXTRA_PLAYER_ENABLED, false);
        mSongName = intent.getStringExtra(EXTRA_SONG);
        mUrl = intent.getStringExtra(EXTRA_URL);
    }

    private void hideAlbumData() {
        mAlbumLabel.setText(null);
        mAlbumHeader.setEnabled(false);
        // Removing the listener stops a track without an album from opening the album screen
        // through a listener left by an earlier track.
        mAlbumContainer.setOnClickListener(null);
    }

    private void lyricsNotFound() {
        mProgress.setVisibility(View.GONE);
        mLyricsNotFound.setVisibility(View.VISIBLE);
    }

    private Intent makeShareIntent() {
        // The article URL is available only after a Song has loaded; before that the share text is
        // built with null.
        String articleUrl = (mSong == null) ? null : mSong.getArticleUrl();
        String text = Utils.makeShareText(mSongName, mArtistName, articleUrl);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_TITLE, mSongName);
        String dialogTitle = getString(2131165404);
        Intent shareIntent = Intent.createChooser(intent, dialogTitle);
        // Returns null when no activity can handle the chooser, and prepareShareButton then sets
        // no listener.
        if (shareIntent.resolveActivity(getPackageManager()) == null) {
            shareIntent = null;
        }
        return shareIntent;
    }

    private void prepareSpotifyButton() {
        mSpotifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either way, the tap is reported to analytics.
                if (SpotifyHelper.isSpotifyInstalled(getBaseContext())) {
                    startSpotifyIntent();
                } else {
                    startActivity(SpotifyHelper.getSpotifyGooglePlayIntent());
                }
                TrackerUtil.spotifyTapped();
            }
        });
    }
    
    private void startSpotifyIntent(){
        if (mSpotifyUri != null) {
            startActivity(SpotifyHelper.getSpotifySongIntent(mSpotifyUri));
        } else {
            // The query joins artist and song with a space, e.g. "Adele" and "Hello" give "Adele
            // Hello".
            startActivity(SpotifyHelper.getSpotifySearchIntent(mArtistName+" "+mSongName));
        }
    }

    private void prepareShareButton() {
        final Intent shareIntent = makeShareIntent();

        if (shareIntent!=null) {
            mShare.setEnabled(true);
            // The listener keeps the intent built on this call, so the second call per track
            // replaces it with one that carries the article URL.
            mShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(shareIntent);
                    TrackerUtil.lyricsSharePressed();
                }
            });
        }
    }

    /**
     * Second step of the chain, run after the Song is built. It reports the song and reads
     * "response.code". The code is tested against the LyricFind checks in order, and the first
     * match decides between fetching LyricFind lyrics, showing local lyrics with attribution,
     * showing local lyrics alone, or the not-found panel.
     */
    private void queryLyricFind() {
        final String artistName = mArtistName;
        final String songName = mSongName;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (canContinueWithHttpResponse(artistName, songName)) {
                    try {
                        JSONObject responseObject = response.getJSONObject("response");
                        int code = responseObject.getInt("code");

                        if (LyricFind.showLyricFindLyricsAndCopyright(code)) {
                            updateSongDataFromLyricFind();
                        } else if (LyricFind.showLocalLyricsAndCopyright(code)) {
                            showSongData();
                            showAttributionData();
                        } else if (LyricFind.showLocalLyrics(code)) {
                            showSongData();
                        } else {
                            lyricsNotFound();
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException when parsing LyricFind response!", e);
                        lyricsNotFound();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Volley error when querying LyricFind for song rights!", error);
                if (canContinueWithHttpResponse(artistName, songName)) {
                    lyricsNotFound();
                }
            }
        };

        // The album name is null when the Song has no album; the artist name comes from the Song
        // rather than the Intent.
        String album = mSong.hasAlbum() ? mSong.getAlbum().getName() : null;
        String artist = mSong.getArtist().getName();
        LyricFind.report(album, artist, mSongName, listener, errorListener);
    }

    private void setThumbnailImage(Image image) {
        // An image with a URL is loaded through the shared image loader. Otherwise the placeholder
        // is set only when no URL is set yet, so a null image never replaces artwork already
        // loading or shown.
        if ((image != null) && (image.hasUrl())) {
            mThumbnail.setImageUrl(image.getUrl(), LyricallyApp.getImageLoader());
        } else if (mThumbnail.getImageURL() == null) {
            mThumbnail.setImageResource(2130837568);
        }
    }
    
    private void showAlbumData() {
        mAlbumLabel.setText(mAlbumName);
        mAlbumHeader.setEnabled(true);
        mAlbumContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAlbumActivity();
            }
        });
    }

    private void showArtistData() {
        mArtistLabel.setText(mArtistName);
        mArtistHeader.setEnabled(true);
        mArtistContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startArtistActivity();
            }
        });
    }
    
    private void showSongData() {
        // Artwork already set, for example from the Intent's images, wins over the Song's own
        // thumbnail.
        if (mThumbnail.getImageURL() == null) {
            if (mSong.hasImages()) {
                setThumbnailImage(mSong.getThumbnail());
            } else {
                setThumbnailImage(null);
            }
        }
        // Hiding the progress bar here marks the end of loading on every path that shows lyrics.
        mProgress.setVisibility(View.GONE);
        mLyrics.setText(mSong.getLyrics());
        mLyrics.setVisibility(View.VISIBLE);
    }

    private void showAttributionData(){
        String writer = mSong.getWriter();
        String copyright = mSong.getCopyright();
        
        if (Utils.validStrings(writer)) {
            mWriter.setText(getString(2131165464, writer));
            mWriter.setVisibility(View.VISIBLE);
        }
        if (Utils.validStrings(copyright)) {
            mCopyright.setText(copyright);
            mCopyright.setVisibility(View.VISIBLE);
        }
        mLicensedBy.setText(LyricallyApp.getLicensingTextWithLink());
        // LinkMovementMethod makes the link in the licensing text tappable.
        mLicensedBy.setMovementMethod(LinkMovementMethod.getInstance());
        mLicensedBy.setVisibility(View.VISIBLE);
        mAttribution.setVisibility(View.VISIBLE);
    }

    private void startAlbumActivity() {
        // The album URL comes from the Song when it has loaded and has an album; otherwise null is
        // passed.
        String url = mSong!=null && mSong.hasAlbum() ? mSong.getAlbum().getUrl() : null;
        AlbumActivity.start(this, mAlbumName, 0, mArtistName, url, null);
    }

    private void startArtistActivity() {
        // Null before a Song has loaded.
        String url = mSong==null ? null : mSong.getArtist().getUrl();
        ArtistActivity.start(this, mArtistName, url);
    }
    
    /**
     * Packs the arguments under the same keys grabIntentData reads back; images is read back with
     * getParcelableExtra.
     */
    private static Intent makeIntent(Context context, String album, String artist, String song,
            String url, Images images, String spotifyUri, boolean enablePlayer) {
        Intent intent = new Intent(context, LyricsActivity.class);
        intent.putExtra(EXTRA_ALBUM, album);
        intent.putExtra(EXTRA_ARTIST, artist);
        intent.putExtra(EXTRA_SONG, song);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_IMAGES, images);
        intent.putExtra(EXTRA_SPOTIFY_URI, spotifyUri);
        intent.putExtra(EXTRA_PLAYER_ENABLED, enablePlayer);
        return intent;
    }

    public static void start(final BaseActivity activity, final String album, final String
            artist, final String song, final String url, final Images images, final
            boolean enablePlayer) {

        // This variant passes a null Spotify URI, so the Spotify button on the new screen falls
        // back to a search.
        final Intent intent = makeIntent(activity, album, artist, song, url, images,
                null, enablePlayer);
        // The Intent is built up front, but the screen starts only from this callback, after the
        // ad.
        FullScreenAd.AdFinishedCallback callback = new FullScreenAd.AdFinishedCallback() {
            @Override
            public void onAdFinished() {
                activity.startActivity(intent);
            }
        };
        activity.displayAd(callback);
    }

    public static void start(final BaseFragment fragment, final String album, final String
            artist, final String song, final String  url, final Images images, final String
            spotifyUri, final boolean enablePlayer) {

        // The fragment's host must be a BaseActivity, since that supplies displayAd; the activity
        // itself is launched through the fragment.
        BaseActivity activity = (BaseActivity) fragment.getActivity();
        final Intent intent = makeIntent(activity, album, artist, song, url, images, spotifyUri,
                enablePlayer);
        FullScreenAd.AdFinishedCallback callback = new FullScreenAd.AdFinishedCallback() {
            @Override
            public void onAdFinished() {
                fragment.startActivity(intent);
            }
        };
        activity.displayAd(callback);
    }

    public static void start(final BaseFragment fragment, final TopTrack topTrack, final boolean
            enablePlayer) {
        // No request URL is passed, so the new screen looks the song up by artist and song name.
        start(fragment, topTrack.getAlbum(), topTrack.getArtist(), topTrack.getName(), null,
                topTrack.getImages(), topTrack.getSpotifyUri(), enablePlayer);
    }
}
