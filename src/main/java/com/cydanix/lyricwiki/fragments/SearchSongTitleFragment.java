/*
 * Searches for songs by title and lists each match with its artist and song name. performSearch
 * shows the progress bar and calls Wikia.searchSong, registering this fragment for both the reply
 * and the failure. onResponse maps every element of the "result" array to a SearchSongTitleResult
 * and either builds the adapter or gives it the new list. onErrorResponse only logs and resets the
 * view. Both callbacks check isAlive() first, so a late reply never touches a view that is gone.
 * Choosing a song opens LyricsActivity with its album, artist, name, URL and images.
 */
package com.cydanix.lyricwiki.fragments;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydanix.lyricwiki.activities.LyricsActivity;
import com.cydanix.lyricwiki.models.SearchSongTitleResult;
import com.cydanix.lyricwiki.networking.Wikia;
import com.cydanix.lyricwiki.tracker.TrackerUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSongTitleFragment extends BaseSearchFragment<SearchSongTitleResult> implements Response.ErrorListener,
  Response.Listener<JSONObject> {
  private static final String TAG = SearchSongTitleFragment.class.getSimpleName();


  @Override
  protected String getEmptyText() {
    return getString(2131165348);
  }

  // ERROR LISTENER

  @Override
  public void onErrorResponse(final VolleyError error) {
    // The error is logged whether or not the fragment is still alive. Only the view reset depends
    // on isAlive().
    Log.e(TAG, "Volley error when searching for song title!", error);

    if(isAlive()) {
      hideProgressBar();
      enableEmptyView();
    }
  }

  @Override
  protected void onItemClick(final SearchSongTitleResult item, final int position) {
    // Same call shape as the lyrics search, with null and false as the fixed final arguments.
    LyricsActivity.start(this, item.getAlbum(), item.getArtist(), item.getName(), item.getUrl(), item.getImages(),
      null, false);
  }

  // RESPONSE LISTENER

  @Override
  public void onResponse(final JSONObject response) {
    if(isAlive()) {
      try {
        // A JSONException here, or in any element below, discards the whole batch. The previous
        // results stay in the adapter.
        final JSONArray results = response.getJSONArray("result");
        final ArrayList<SearchSongTitleResult> searchResults = new ArrayList<SearchSongTitleResult>();

        for(int i = 0; i < results.length(); i++) {
          final JSONObject result = results.getJSONObject(i);
          final SearchSongTitleResult searchResult = new SearchSongTitleResult(result);

          searchResults.add(searchResult);
        }

        searchResults.trimToSize();

        // The adapter is created lazily on the first reply. Subsequent searches replace its
        // contents through setList.
        if(mAdapter == null) {
          mAdapter = new SongTitleResultsAdapter(searchResults);
        }
        else {
          mAdapter.setList(searchResults);
        }
      }
      catch(JSONException e) {
        Log.e(TAG, "JSONException when parsing server response!", e);
      }

      // Runs whether parsing succeeded or failed, so the spinner is always hidden once a reply
      // arrives while alive.
      hideProgressBar();
      enableEmptyView();

      // Reports the results screen under the "title" label, distinct from the artist and lyrics
      // searches.
      TrackerUtil.searchResultsScreen("title");
    }
  }

  @Override
  public void performSearch(final String query) {
    showProgressBar();
    Wikia.searchSong(query, this, this);
  }

  public static SearchSongTitleFragment create() {
    return new SearchSongTitleFragment();
  }


  private final class SongTitleResultsAdapter extends BaseSearchAdapter {

    private SongTitleResultsAdapter(final ArrayList<SearchSongTitleResult> list) {
      super(list);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
      // Only a row that is not recycled is inflated. Its ViewHolder is cached in the tag so later
      // binds skip the view lookups.
      if(view == null) {
        view = getActivity().getLayoutInflater().inflate(2130903090, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
      }

      final SearchSongTitleResult searchResult = getItem(position);
      final ViewHolder holder = (ViewHolder) view.getTag();

      // The song name is the subtitle and the artist is the title, matching the layout used by the
      // lyrics results.
      holder.mSubTitle.setText(searchResult.getName());
      holder.mTitle.setText(searchResult.getArtist());

      return view;
    }

    private final class ViewHolder {
      private final TextView mSubTitle;
      private final TextView mTitle;

      private ViewHolder(final View view) {
        mSubTitle = (TextView) view.findViewById(2131624100);
        mTitle = (TextView) view.findViewById(2131624099);
      }

    }
  }

}
