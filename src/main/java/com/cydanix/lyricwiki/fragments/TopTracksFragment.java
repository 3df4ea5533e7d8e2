/*
 * Shows a one-section list of chart tracks fetched over the network, with a player child fragment
 * above it. onActivityCreated binds the views, then reuses an existing player fragment or adds a
 * new one. When the placeholder layout's body holds at least three children, it first measures an
 * image from that placeholder. downloadTopTracks requests the chart through the app's Volley
 * queue, turns each usable entry into a TopTrack and installs a TopTracksAdapter. On failure it
 * shows an error text and reveals a refresh menu item; choosing refresh hides the item and repeats
 * the download. Tapping a cell opens LyricsActivity for that track.
 */
package com.cydanix.lyricwiki.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.velosmobile.utils.SectionableAdapter;
import com.cydanix.lyricwiki.LyricallyApp;
import com.cydanix.lyricwiki.R;
import com.cydanix.lyricwiki.activities.LyricsActivity;
import com.cydanix.lyricwiki.models.TopTrack;
import com.cydanix.lyricwiki.tracker.TrackerUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class TopTracksFragment extends BaseFragment implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String KEY_ENTRIES = "entries";
    private static final String KEY_ITEMS = "items";
    /**
     * Asks for at most 50 chart entries starting at offset 0; the reply is read as an object under
     * entries that holds the array items.
     */
    private static final String URL_SPOTIFY_TOP_CHARTS = "https://charts.example/api/?type=regional&country=global&recurrence=daily&date=latest&limit=50&offset=0";
    /**
     * Child fragment in the frag_player_spotify container. It stays null until
     * prepareTopTracksPlayerFragment finds or creates it, or, in the measuring path, until
     * onGlobalLayout runs, which is why onActivityResult checks it first.
     */
    private TopTracksPlayerFragment mPlayerFragment;
    /**
     * Set after a failed download so onPrepareOptionsMenu shows the refresh item; refresh clears
     * it again.
     */
    private boolean mIsRefreshEnabled;
    private FrameLayout mPlayerFragmentView;
    private TextView mErrorText;
    private ListView mListView;
    private ProgressBar mProgress;
    private LinearLayout mGridPlaceholder;

    @Override
    protected boolean enableOptionsMenu() {
        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_top_tracks;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
        // Must follow findViews, because it reads mGridPlaceholder.
        prepareTopTracksPlayerFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mPlayerFragment != null) {
            // Every result is also passed on to the player fragment once it exists.
            mPlayerFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_browse, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("NewApi")
    @Override
    public void onGlobalLayout() {
        // The listener removes itself on the first layout pass, so later passes neither measure
        // again nor add a second player fragment.
        ViewTreeObserver observer = mGridPlaceholder.getViewTreeObserver();
        // removeOnGlobalLayoutListener exists from API 16; older releases only offer the
        // deprecated removeGlobalOnLayoutListener name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(this);
        } else {
            observer.removeGlobalOnLayoutListener(this);
        }

        // The placeholder grid has been laid out; use its image size as the standard album art size
        ImageView image = findImageView(mGridPlaceholder);
        // Read after a layout pass; before the first pass both sizes would be 0.
        int height = image.getHeight();
        int width = image.getWidth();

        // Hidden only after the measurement has been read, so the size values come from the
        // laid-out placeholder.
        mGridPlaceholder.setVisibility(View.GONE);

        LyricallyApp.setStandardAlbumArtDimensions(height, width);
        mPlayerFragment = TopTracksPlayerFragment.create();

        FragmentManager fManager = getChildFragmentManager();
        FragmentTransaction fTransaction = fManager.beginTransaction();

        // Adding into frag_player_spotify lets prepareTopTracksPlayerFragment find this fragment
        // by id after re-creation, so no second one is added.
        fTransaction.add(R.id.frag_player_spotify, mPlayerFragment);

        fTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.menu_fragment_refresh:
                refresh();
                handled = true;
                break;

            // Any item other than refresh goes to the base class, which decides whether it was
            // handled.
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Makes the refresh item visible when the last download has failed.
        if (mIsRefreshEnabled) {
            menu.findItem(R.id.menu_fragment_refresh).setVisible(true);
        }
    }

    /**
     * Shared failure path for a network error and for a reply that cannot be parsed. It stops the
     * spinner, shows the error text and has the options menu rebuilt so onPrepareOptionsMenu
     * reveals refresh.
     */
    private void errorWhenDownloadingTopTracks() {
        mProgress.setVisibility(View.GONE);
        mErrorText.setVisibility(View.VISIBLE);

        mIsRefreshEnabled = true;
        supportInvalidateOptionsMenu();
    }

    /**
     * Depth-first search in child order. It returns the first ImageView met, descending into each
     * ViewGroup before its next sibling, and returns null when the tree holds none. For a root
     * whose first child is a layout wrapping an ImageView, followed by a second ImageView, the
     * wrapped one is returned.
     */
    private ImageView findImageView(ViewGroup root) {
        int children = root.getChildCount();

        for (int i = 0; i < children; i++) {
            View view = root.getChildAt(i);
            if (view instanceof ImageView) {
                return (ImageView) view;
            } else if (view instanceof ViewGroup) {
                ViewGroup newRoot = (ViewGroup) view;
                ImageView image = findImageView(newRoot);
                if (image != null) {
                    return image;
                }
            }
        }

        return null;
    }

    /**
     * The casts must match the layout's view types; a mismatch fails here with a
     * ClassCastException.
     */
    private void findViews() {
        View view = getView();

        mPlayerFragmentView = (FrameLayout) view.findViewById(R.id.frag_player_spotify);
        mErrorText = (TextView) view.findViewById(R.id.view_top_tracks_error);
        mListView = (ListView) view.findViewById(R.id.list_top_tracks);
        mProgress = (ProgressBar) view.findViewById(R.id.view_top_tracks_progress);
        mGridPlaceholder = (LinearLayout) view.findViewById(R.id.layout_top_tracks_placeholder);
    }

    /**
     * Both getters return null until onActivityCreated has bound the views.
     */
    public ListView getListView() {
        return mListView;
    }

    public FrameLayout getPlayerFragmentView() {
        return mPlayerFragmentView;
    }

    private void prepareTopTracksPlayerFragment() {
        FragmentManager fManager = getChildFragmentManager();

        // A fragment already in the container, as after re-creation from saved state, is reused,
        // so only the placeholder is hidden.
        mPlayerFragment = (TopTracksPlayerFragment) fManager.findFragmentById(R.id.frag_player_spotify);
        if (mPlayerFragment == null) {
            LinearLayout body = (LinearLayout) mGridPlaceholder.findViewById(R.id.layout_top_tracks_body);

            // With three or more children in the placeholder body, the album art size comes from a
            // real layout pass. With fewer, nothing is measured and the player fragment is added
            // at once.
            if (body.getChildCount() >= 3) {
                // Wait for layout so the placeholder image can be measured
                ViewTreeObserver observer = mGridPlaceholder.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(this);
            } else {
                mGridPlaceholder.setVisibility(View.GONE);

                mPlayerFragment = TopTracksPlayerFragment.create();

                FragmentTransaction fTransaction = fManager.beginTransaction();
                fTransaction.add(R.id.frag_player_spotify, mPlayerFragment);

                fTransaction.commit();
            }

        } else {
            mGridPlaceholder.setVisibility(View.GONE);
        }

    }

    /**
     * Hides refresh first so it cannot be pressed again during this download; only the error path
     * shows it again.
     */
    private void refresh() {
        mIsRefreshEnabled = false;
        supportInvalidateOptionsMenu();

        downloadTopTracks();
    }

    /**
     * Each call queues a new request, and a successful reply replaces the list's adapter.
     */
    public void downloadTopTracks() {
        mErrorText.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);

        // Volley delivers both listeners on the main thread, so the views can be changed directly
        // inside them.
        JsonObjectRequest request = new JsonObjectRequest(URL_SPOTIFY_TOP_CHARTS, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Views are touched and the adapter made only while the fragment is alive.
                if (!isAlive()) {
                    return;
                }
                try {
                    // A missing entries object or items array throws JSONException and lands in
                    // the error path.
                    JSONArray tracks = response.getJSONObject(KEY_ENTRIES).getJSONArray(KEY_ITEMS);
                    JSONObject jsonTrack;
                    TopTrack topTrack;

                    ArrayList<TopTrack> topTracks = new ArrayList<>();

                    for (int i = 0; i < tracks.length(); i++) {
                        jsonTrack = tracks.getJSONObject(i);
                        topTrack = TopTrack.fromJson(jsonTrack);

                        // A null from fromJson drops that entry; 50 entries with 2 unusable ones
                        // show 48 rows.
                        if (topTrack != null) {
                            topTracks.add(topTrack);
                        }
                    }

                    TopTracksAdapter adapter = new TopTracksAdapter(topTracks);
                    mListView.setAdapter(adapter);

                    // The spinner is hidden once the adapter is set. An empty array still gives an
                    // empty list, not the error text.
                    mProgress.setVisibility(View.GONE);

                } catch (JSONException e) {
                    errorWhenDownloadingTopTracks();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAlive()) {
                    errorWhenDownloadingTopTracks();
                }
            }
        });

        LyricallyApp.getRequestQueue().add(request);
    }

    /**
     * Single-section adapter over the parsed tracks: one header with the top_tracks_header string,
     * then every track. One click listener serves all cells and reads the row position from a view
     * tag.
     */
    private final class TopTracksAdapter extends SectionableAdapter {
        /**
         * Resource ids serve as tag keys because View.setTag(int, Object) rejects keys that are
         * not app resource ids.
         */
        private static final int KEY_POSITION = R.id.cell_top_track_image;
        private static final int KEY_VIEW_HOLDER = R.layout.cell_top_track;

        private final ArrayList<TopTrack> mList;
        private final View.OnClickListener mClickListener;

        private TopTracksAdapter(ArrayList<TopTrack> list) {
            super(getActivity().getLayoutInflater(), R.layout.cell_header, R.id.cell_header_text, R.id.layout_top_tracks_body, 1);

            mList = list;
            mClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Holds the position the cell was last bound to, so a recycled cell opens the
                    // track it now shows.
                    int position = (Integer) v.getTag(KEY_POSITION);

                    TopTrack topTrack = (TopTrack) getItem(position);
                    LyricsActivity.start(TopTracksFragment.this, topTrack, false);

                    TrackerUtil.topTrackPressed();
                }
            };
        }

        @Override
        protected void bindView(View cell, int position) {
            // The holder is built on a cell's first bind and cached on it, so later binds of a
            // recycled cell skip the findViewById lookups.
            ViewHolder viewHolder = (ViewHolder) cell.getTag(KEY_VIEW_HOLDER);
            if (viewHolder == null) {
                viewHolder = new ViewHolder(cell);
                cell.setTag(KEY_VIEW_HOLDER, viewHolder);
            }

            TopTrack topTrack = (TopTrack) getItem(position);

            viewHolder.mSubTitle.setText(topTrack.getSubTitle());
            viewHolder.mTitle.setText(topTrack.getTitle());

            if (topTrack.hasImages()) {
                String url = topTrack.getThumbnail().getUrl();
                viewHolder.mThumbnail.setImageUrl(url, LyricallyApp.getImageLoader());
            } else {
                // Drops the earlier track's address, so its cover is not loaded again.
                viewHolder.mThumbnail.setImageUrl(null, LyricallyApp.getImageLoader());
                viewHolder.mThumbnail.setImageResource(R.drawable.lw_cover);
            }

            // Set again on every bind because cells are reused for different positions.
            cell.setTag(KEY_POSITION, position);
            cell.setOnClickListener(mClickListener);
        }

        @Override
        protected int getCountInSection(int index) {
            // With one section, that section holds the whole list whatever index is passed.
            return getDataCount();
        }

        @Override
        protected int getDataCount() {
            return mList.size();
        }

        @Override
        protected String getHeaderForSection(int section) {
            return getString(R.string.top_tracks_header);
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        protected int getSectionsCount() {
            return 1;
        }

        @Override
        protected int getTypeFor(int position) {
            // Every row reports the same type, 1.
            return 1;
        }

        private final class ViewHolder {
            private final NetworkImageView mThumbnail;

            private final TextView mSubTitle;

            private final TextView mTitle;

            private ViewHolder(View view) {
                mThumbnail = (NetworkImageView) view.findViewById(R.id.cell_top_track_image);
                mSubTitle = (TextView) view.findViewById(R.id.cell_top_track_artist);
                mTitle = (TextView) view.findViewById(R.id.cell_top_track_song);
            }
        }
    }
}
