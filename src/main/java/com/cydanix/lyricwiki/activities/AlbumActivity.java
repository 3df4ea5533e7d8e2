/*
 * Shows the songs of one album in a list, under a header with album name, artist and release year.
 * The intent extras written by makeIntent choose one of two paths. With a song name list,
 * OtherSongsAdapter shows those names at once. Without one, downloadAlbumData fetches album JSON
 * from the given url or through Wikia.getAlbum by name, builds an Album, fills in the header
 * thumbnail and year, and passes its Album.Song list to AlbumAdapter. Tapping a row opens
 * LyricsActivity for that song.
 */
package com.cydanix.lyricwiki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.cydanix.lyricwiki.LyricallyApp;
import com.cydanix.lyricwiki.R;
import com.cydanix.lyricwiki.misc.FullScreenAd;
import com.cydanix.lyricwiki.misc.Utils;
import com.cydanix.lyricwiki.models.Album;
import com.cydanix.lyricwiki.networking.API;
import com.cydanix.lyricwiki.networking.Wikia;
import com.cydanix.lyricwiki.tracker.TrackerUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/* Shows the list of songs from a single album */
public class AlbumActivity extends BaseListActivity {

    //////////////////////////////////////////////////////////////////////
    // Fields  //////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////

    private static final String TAG = AlbumActivity.class.getSimpleName();

    /**
     * The canonical class name prefixes each extra key, which keeps these keys apart from the
     * extras of other activities.
     */
    private final static String CNAME = AlbumActivity.class.getCanonicalName();

    private final static String EXTRA_ALBUM = CNAME + ".Album";
    private final static String EXTRA_ARTIST = CNAME + ".Artist";
    private final static String EXTRA_URL = CNAME + ".Url";
    private final static String EXTRA_YEAR = CNAME + ".Year";
    private final static String EXTRA_SONGS = CNAME + ".Songs";

    private String mAlbumName;
    private String mArtistName;
    private String mUrl;
    /**
     * 0 means the year is unknown, which matches the default given to getIntExtra.
     */
    private int mYear;
    /**
     * Null means the songs must be downloaded; this value picks both the adapter type and whether
     * a request is sent.
     */
    private ArrayList<String> mSongs;

    /**
     * Set only after a successful download, and stays null on the song-list path.
     */
    private Album mAlbum;

    private LinearLayout mHeader;

    private ProgressBar mProgress;
    private ListView mListView;
    private BaseAlbumAdapter mAdapter;
    private LinearLayout mNotFound;
    private NetworkImageView mThumbnail;

    //////////////////////////////////////////////////////////////////////
    // LifeCycle ////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////

    @Override
    protected int getContentView() {
        return R.layout.activity_album;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: later steps read the intent fields, prepareListViewHeader needs
        // mListView from findViews, and the header must exist before applyCustomViewMeasurements
        // and showIntentData use mThumbnail and its text views.
        grabIntentData();
        findViews();
        prepareListViewHeader();
        applyCustomViewMeasurements();
        prepareListViewAdapter();
        showIntentData();

        if (mSongs == null) { /* Searching for songs using specified metadata */
            downloadAlbumData();
        } else { /* We already have song list, just display it */
            mAdapter.setList(mSongs);
        }
    }

    @Override
    protected void onItemClick(Object item, int position) {
        // For plain string rows, albumName and url stay null, so LyricsActivity receives only the
        // artist and song names.
        String albumName = null;
        String name = null;
        String url = null;

        // Rows are Album.Song on the download path and String on the song-list path, matching the
        // adapter chosen in prepareListViewAdapter.
        if (item instanceof Album.Song) {
            albumName = mAlbumName;
            name = ((Album.Song) item).getName();
            url = ((Album.Song) item).getUrl();
        } else {
            name = (String) item;
        }

        LyricsActivity.start(this, albumName, mArtistName, name, url, null, false);
    }

    @Override
    protected void reportToAnalytics() {
        TrackerUtil.albumScreen();
    }

    ///////////////////////////////////////////////////////////////////
    // Private Methods  //////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////

    private void albumDataNotFound() {
        mNotFound.setVisibility(View.VISIBLE);
    }

    private void applyCustomViewMeasurements() {
        final int height = LyricallyApp.getStandardAlbumArtHeight();
        final int width = LyricallyApp.getStandardAlbumArtWidth();

        // If either standard dimension is 0, the resize is skipped and the thumbnail keeps the
        // size set in its layout.
        if (height != 0 && width != 0) {
            // The existing params object is changed in place with no setLayoutParams call; this
            // takes effect because the view has not been laid out yet during onCreate.
            ViewGroup.LayoutParams params = mThumbnail.getLayoutParams();
            params.height = height;
            params.width = width;
        }
    }

    private void downloadAlbumData() {
        // The spinner shows before the request, and each listener hides it, so it is visible only
        // while a request is outstanding.
        mProgress.setVisibility(View.VISIBLE);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // If a response arrives after isAlive() turns false, it is dropped without
                // touching any view.
                if (isAlive()) {
                    try {
                        // The album data must sit under a "result" key; a missing key or a
                        // malformed album throws JSONException, which shows the not-found panel
                        // instead of the list.
                        final JSONObject result = response.getJSONObject("result");
                        mAlbum = new Album(result);
                        showAlbumData();
                        mAdapter.setList(mAlbum.getSongs());

                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException when creating Album object!", e);
                        albumDataNotFound();
                    }

                    // This runs after both success and parse failure, so the spinner never stays
                    // visible once a response has arrived.
                    mProgress.setVisibility(View.GONE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are logged even when the activity is no longer alive; only the view
                // updates are guarded.
                Log.e(TAG, "Volley error when downloading album data!", error);
                if (isAlive()) {
                    mProgress.setVisibility(View.GONE);
                    albumDataNotFound();
                }
            }
        };

        // When Utils.validStrings accepts mUrl, the request goes straight to that url; otherwise
        // the album is looked up by album and artist name.
        if (Utils.validStrings(mUrl)) {
            API.sendRequest(mUrl, listener, errorListener);
        } else {
            Wikia.getAlbum(mAlbumName, mArtistName, listener, errorListener);
        }
    }

    private void findViews() {
        mListView = (ListView) findViewById(R.id.listView);
        mNotFound = (LinearLayout) findViewById(R.id.not_found);
        mProgress = (ProgressBar) findViewById(R.id.progress);
    }

    private void grabIntentData() {
        final Intent intent = getIntent();

        mAlbumName = intent.getStringExtra(EXTRA_ALBUM);
        mArtistName = intent.getStringExtra(EXTRA_ARTIST);
        mUrl = intent.getStringExtra(EXTRA_URL);
        mYear = intent.getIntExtra(EXTRA_YEAR, 0);
        // Null when the caller passed no list, which selects the download path.
        mSongs = intent.getStringArrayListExtra(EXTRA_SONGS);
    }

    private void prepareListViewAdapter() {
        if (mSongs == null) { /* Searching for songs using specified metadata */
            mAdapter = new AlbumAdapter();
        } else { /* We already have song list, just display it */
            mAdapter = new OtherSongsAdapter();
        }
    }

    private void prepareListViewHeader() {
        mHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.header_album, null);
        mThumbnail = (NetworkImageView) mHeader.findViewById(R.id.thumbnail);
        // Passing false makes the header not selectable, and the null data object means the header
        // carries no item.
        mListView.addHeaderView(mHeader, null, false);
    }

    private void showAlbumData() {
        // If the album has no images, the thumbnail is left as it is. showReleasedIn then runs
        // every time, so the downloaded year replaces any year that came from the intent.
        if (mAlbum.hasImages()) {
            final String imageUrl = mAlbum.getThumbnail().getUrl();
            mThumbnail.setImageUrl(imageUrl, LyricallyApp.getImageLoader());
        }

        showReleasedIn(mAlbum.getYear());
    }

    private void showIntentData() {
        setTitle(mAlbumName);

        final TextView album = (TextView) mHeader.findViewById(R.id.album);
        album.setEnabled(true);
        album.setText(mAlbumName);

        final TextView albumLabel = (TextView) mHeader.findViewById(R.id.album_label);
        albumLabel.setEnabled(true);

        final TextView artist = (TextView) mHeader.findViewById(R.id.artist);
        artist.setEnabled(true);
        artist.setText(mArtistName);

        final TextView artistLabel = (TextView) mHeader.findViewById(R.id.artist_label);
        artistLabel.setEnabled(true);

        /* 0 means no year was passed in */
        if (mYear != 0) {
            showReleasedIn(mYear);
        }
    }

    private void showReleasedIn(int year) {
        final TextView releasedIn = (TextView) mHeader.findViewById(R.id.year);
        // Each value is enabled together with its label, so a year label stays disabled until a
        // year is known.
        releasedIn.setEnabled(true);
        releasedIn.setText(String.valueOf(year));

        final TextView releasedInLabel = (TextView) mHeader.findViewById(R.id.year_label);
        releasedInLabel.setEnabled(true);
    }

    private static Intent makeIntent(Context context, String album, int year,
            String artist, String url, ArrayList<String> songs) {
        // Every extra is written even when it is null or 0; the receiving side treats a null song
        // list and a year of 0 as absent.
        final Intent intent = new Intent(context, AlbumActivity.class);
        intent.putExtra(EXTRA_ALBUM, album);
        intent.putExtra(EXTRA_YEAR, year);
        intent.putExtra(EXTRA_ARTIST, artist);
        intent.putExtra(EXTRA_URL, url);
        intent.putStringArrayListExtra(EXTRA_SONGS, songs);
        return intent;
    }

    ///////////////////////////////////////////////////////////////////
    // Public Static Methods  ////////////////////////////////////////
    /////////////////////////////////////////////////////////////////

    /**
     * Opens the album screen after the full screen ad has finished.
     *
     * @param activity the activity starting this screen
     * @param album name of the album to be displayed
     * @param year release year, 0 if unknown
     * @param artist name of the artist
     * @param url url of the album (optional)
     * @param songs (list of) song names from this album, or null to download them
     */
    public static void start(final BaseActivity activity, String album, int year, String artist,
            String url, ArrayList<String> songs) {
        // The intent is built now, but the album screen opens only inside onAdFinished.
        final Intent intent = makeIntent(activity, album, year, artist, url, songs);

        FullScreenAd.AdFinishedCallback callback = new FullScreenAd.AdFinishedCallback() {
            @Override
            public void onAdFinished() {
                activity.startActivity(intent);
            }
        };

        activity.displayAd(callback);
    }

    //////////////////////////////////////////////////////////////////////
    // Nested Classes  /////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////

    private final class ViewHolder {
        private final TextView mTitle;

        /**
         * Keeps the title view so that recycled rows skip findViewById.
         */
        private ViewHolder(View view) {
            mTitle = (TextView) view.findViewById(R.id.title);
        }
    }

    private abstract class BaseAlbumAdapter extends ListAdapter {

        protected BaseAlbumAdapter() {
            // Starts with no list; the data arrives later through setList, from onCreate or from
            // the download listener.
            super(null, mListView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated and tagged with a ViewHolder only once; a recycled view reuses the
            // holder stored in its tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_basic_text, parent,
                        false);

                final ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();
            getView(position, holder);
            return convertView;
        }

        /**
         * Each subclass casts getItem to its own row type, so each adapter must be paired with a
         * list of that type.
         */
        protected abstract void getView(int position, ViewHolder holder);
    }

    private final class AlbumAdapter extends BaseAlbumAdapter {

        @Override
        protected void getView(int position, ViewHolder holder) {
            // This cast holds because AlbumAdapter is used only on the download path and is filled
            // from mAlbum.getSongs().
            final Album.Song item = (Album.Song) getItem(position);
            holder.mTitle.setText(item.getName());
        }
    }

    private final class OtherSongsAdapter extends BaseAlbumAdapter {

        @Override
        protected void getView(int position, ViewHolder holder) {
            // Rows here are the plain song names passed in the intent.
            final String item = (String) getItem(position);
            holder.mTitle.setText(item);
        }
    }
}
