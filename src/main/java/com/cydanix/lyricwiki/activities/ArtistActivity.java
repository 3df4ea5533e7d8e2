/*
 * Lists an artist's albums, newest first, and adds the artist's other songs as one extra entry at
 * the end. onCreate reads the artist name and an optional url from the intent. downloadArtistData
 * then fetches JSON from that url or through Wikia.getArtist by name and builds an Artist.
 * showDiscography sorts the albums with this activity's compare and hands the list to
 * ArtistAdapter. Tapping an entry opens AlbumActivity; for the other-songs entry, the song names
 * are passed along so that screen shows them without downloading.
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
import com.cydanix.lyricwiki.R;
import com.cydanix.lyricwiki.fragments.BaseFragment;
import com.cydanix.lyricwiki.misc.FullScreenAd;
import com.cydanix.lyricwiki.misc.Utils;
import com.cydanix.lyricwiki.models.Artist;
import com.cydanix.lyricwiki.networking.API;
import com.cydanix.lyricwiki.networking.Wikia;
import com.cydanix.lyricwiki.tracker.TrackerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/* Shows the list of albums, and if provided extra songs from a single artist */
public class ArtistActivity extends BaseListActivity<Artist.Album> implements Comparator<Artist.Album> {

    //////////////////////////////////////////////////////////////////////
    // Fields  //////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////

    private static final String TAG = ArtistActivity.class.getSimpleName();

    /**
     * The class name prefixes each extra key, which keeps these keys apart from the extras of
     * other activities.
     */
    private final static String CNAME = ArtistActivity.class.getCanonicalName();

    private final static String EXTRA_ARTIST = CNAME + ".Artist";
    private final static String EXTRA_URL = CNAME + ".Url";

    private String mArtistName;
    private String mUrl;

    private Artist mArtist;

    private ProgressBar mProgress;
    private ListView mListView;
    private LinearLayout mNotFound;

    //////////////////////////////////////////////////////////////////////
    // LifeCycle ////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////

    @Override
    protected int getContentView() {
        return R.layout.activity_artist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must be read first, because setTitle and the download use mArtistName and
        // mUrl.
        grabIntentData();
        findViews();

        setTitle(mArtistName);
        downloadArtistData();
    }

    @Override
    protected void onItemClick(Artist.Album item, int position) {
        // Stays null for regular albums, which tells AlbumActivity to download the track list
        // itself.
        ArrayList<String> songs = null;

        // For the unknown-album entry, the song names are copied into a String list so that
        // AlbumActivity shows them directly.
        if (item.isUnknownAlbum()) {
            songs = new ArrayList<String>();
            ArrayList<Artist.Song> unknownSongs = item.getSongs();
            for (Artist.Song song : unknownSongs) {
                songs.add(song.getName());
            }
        }

        AlbumActivity.start(this, item.getName(), item.getYear(), mArtistName, item.getUrl(),
                songs);
    }

    @Override
    protected void reportToAnalytics() {
        TrackerUtil.artistScreen();
    }

    //////////////////////////////////////////////////////////////////////
    // Comparator ///////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////

    @Override
    public int compare(Artist.Album lhs, Artist.Album rhs) {
        /* Newest albums first - comparing rhs to lhs reverses the sorting direction */
        return rhs.getYear() - lhs.getYear();
    }

    ///////////////////////////////////////////////////////////////////
    // Private Methods  //////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////

    private void artistDataNotFound() {
        mNotFound.setVisibility(View.VISIBLE);
    }

    private void downloadArtistData() {
        // The spinner shows before the request, and each listener hides it again.
        mProgress.setVisibility(View.VISIBLE);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // If a response arrives after isAlive() turns false, it is ignored.
                if (isAlive()) {
                    try {
                        // A missing "result" key or malformed artist data throws JSONException,
                        // which shows the not-found panel.
                        final JSONObject result = response.getJSONObject("result");
                        mArtist = new Artist(result);
                        showDiscography();

                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException when creating Artist object!", e);
                        artistDataNotFound();
                    }

                    // Hidden after both success and parse failure.
                    mProgress.setVisibility(View.GONE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Volley error when downloading artist data!", error);
                if (isAlive()) {
                    mProgress.setVisibility(View.GONE);
                    artistDataNotFound();
                }
            }
        };

        // When Utils.validStrings accepts mUrl, that url is used; otherwise the artist is looked
        // up by name.
        if (Utils.validStrings(mUrl)) {
            API.sendRequest(mUrl, listener, errorListener);
        } else {
            Wikia.getArtist(mArtistName, listener, errorListener);
        }
    }

    private void findViews() {
        mListView = (ListView) findViewById(R.id.artist_list_view);
        mNotFound = (LinearLayout) findViewById(R.id.artist_not_found);
        mProgress = (ProgressBar) findViewById(R.id.artist_progress);
    }

    private void grabIntentData() {
        final Intent intent = getIntent();
        mArtistName = intent.getStringExtra(EXTRA_ARTIST);
        mUrl = intent.getStringExtra(EXTRA_URL);
    }

    private void showDiscography() {
        // Collects the regular albums and the other-songs entry into one list for the adapter.
        ArrayList<Artist.Album> albums = new ArrayList<Artist.Album>();

        if (mArtist.hasAlbums()) {
            albums.addAll(mArtist.getAlbums());
            // Sorting runs before the other-songs entry is added, so that entry always stays last,
            // whatever its year.
            Collections.sort(albums, this);
        }

        if (mArtist.hasOtherSongs()) {
            albums.add(mArtist.getOtherSongs());
        }

        albums.trimToSize();

        // An artist with neither albums nor other songs shows the not-found panel rather than an
        // empty list.
        if (albums.isEmpty()) {
            artistDataNotFound();
        } else {
            // The adapter is not kept in a field; its constructor receives mListView through
            // ListAdapter.
            new ArtistAdapter(albums);
        }
    }

    /**
     * The url may be null, in which case the download falls back to a lookup by name.
     */
    private static Intent makeIntent(Context context, String artist, String url) {
        final Intent intent = new Intent(context, ArtistActivity.class);
        intent.putExtra(EXTRA_ARTIST, artist);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    ///////////////////////////////////////////////////////////////////
    // Public Static Methods  ////////////////////////////////////////
    /////////////////////////////////////////////////////////////////

    public static void start(final BaseActivity activity, String artist, String url) {
        // The intent is built now, but the screen starts only when the ad callback runs.
        final Intent intent = makeIntent(activity, artist, url);

        FullScreenAd.AdFinishedCallback callback = new FullScreenAd.AdFinishedCallback() {
            @Override
            public void onAdFinished() {
                activity.startActivity(intent);
            }
        };

        activity.displayAd(callback);
    }

    public static void start(final BaseFragment fragment, String artist, String url) {
        // The fragment's host activity is cast to BaseActivity so it can show the ad; the intent
        // is then started from the fragment itself.
        final BaseActivity activity = (BaseActivity) fragment.getActivity();
        final Intent intent = makeIntent(activity, artist, url);

        FullScreenAd.AdFinishedCallback callback = new FullScreenAd.AdFinishedCallback() {
            @Override
            public void onAdFinished() {
                fragment.startActivity(intent);
            }
        };

        activity.displayAd(callback);
    }

    //////////////////////////////////////////////////////////////////////
    // Nested Classes  /////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////

    private final class ArtistAdapter extends ListAdapter {

        private ArtistAdapter(ArrayList<Artist.Album> list) {
            super(list, mListView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row view and its ViewHolder are created once, then reused from the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_with_year, parent,
                        false);

                final ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            Artist.Album item = getItem(position);
            final ViewHolder holder = (ViewHolder) convertView.getTag();

            holder.mTitle.setText(item.getName());

            // Rows without a year get null text, which clears any year left over from a recycled
            // row.
            if (item.hasYear()) {
                holder.mYear.setText(String.valueOf(item.getYear()));
            } else {
                holder.mYear.setText(null);
            }

            return convertView;
        }

        private final class ViewHolder {
            private final TextView mTitle;
            private final TextView mYear;

            private ViewHolder(View view) {
                mTitle = (TextView) view.findViewById(R.id.album_title);
                mYear = (TextView) view.findViewById(R.id.album_year);
            }
        }
    }
}
