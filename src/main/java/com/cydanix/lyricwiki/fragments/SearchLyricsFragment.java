/*
 * Searches lyrics text and lists each hit with its artist, song name and highlighted snippet.
 * performSearch shows the progress bar and starts Wikia.searchLyrics, with this fragment receiving
 * both the result and the error. onResponse builds SearchLyricsResult objects from the "result"
 * array, then creates the adapter or replaces its list. Both callbacks skip all UI work unless
 * isAlive() holds. Selecting a hit opens LyricsActivity with the song's album, artist, name, URL
 * and images.
 */
package com.cydanix.lyricwiki.fragments;

import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydanix.lyricwiki.activities.LyricsActivity;
import com.cydanix.lyricwiki.models.SearchLyricsResult;
import com.cydanix.lyricwiki.networking.Wikia;
import com.cydanix.lyricwiki.tracker.TrackerUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLyricsFragment extends BaseSearchFragment<SearchLyricsResult> implements Response.ErrorListener,
  Response.Listener<JSONObject> {
  private static final String TAG = SearchLyricsFragment.class.getSimpleName();


  @Override
  protected String getEmptyText() {
    return getString(2131165336);
  }

  // ERROR LISTENER

  @Override
  public void onErrorResponse(final VolleyError error) {
    Log.e(TAG, "Volley error when searching for lyrics!", error);

    // A late error after the fragment has gone is only logged. Otherwise the spinner is hidden and
    // the empty view is enabled.
    if(isAlive()) {
      hideProgressBar();
      enableEmptyView();
    }

  }

  @Override
  protected void onItemClick(final SearchLyricsResult item, final int position) {
    // Every field comes straight from the search result. The last two arguments are fixed at null
    // and false for any search hit.
    LyricsActivity.start(this, item.getAlbum(), item.getArtist(), item.getName(), item.getUrl(), item.getImages(),
      null, false);
  }

  // RESPONSE LISTENER

  @Override
  public void onResponse(final JSONObject response) {
    if(isAlive()) {
      try {
        // A malformed response jumps to the catch block without touching the adapter. The spinner
        // is still hidden afterwards.
        final JSONArray results = response.getJSONArray("result");
        final ArrayList<SearchLyricsResult> searchResults = new ArrayList<SearchLyricsResult>();

        for(int i = 0; i < results.length(); i++) {
          final JSONObject result = results.getJSONObject(i);
          final SearchLyricsResult searchResult = new SearchLyricsResult(result);

          searchResults.add(searchResult);
        }

        searchResults.trimToSize();

        // On the first response there is no adapter yet, so one is built around the parsed list.
        // Later responses reuse it through setList.
        if(mAdapter == null) {
          mAdapter = new LyricsResultsAdapter(searchResults);
        }
        else {
          mAdapter.setList(searchResults);
        }
      }
      catch(JSONException e) {
        Log.e(TAG, "JSONException when parsing server response!", e);
      }

      hideProgressBar();
      enableEmptyView();

      TrackerUtil.searchResultsScreen("lyrics");
    }
  }

  @Override
  public void performSearch(final String query) {
    showProgressBar();
    Wikia.searchLyrics(query, this, this);
  }

  public static SearchLyricsFragment create() {
    return new SearchLyricsFragment();
  }


  private final class LyricsResultsAdapter extends BaseSearchAdapter {

    private LyricsResultsAdapter(final ArrayList<SearchLyricsResult> list) {
      super(list);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
      if(view == null) {
        view = getActivity().getLayoutInflater().inflate(2130903089, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
      }

      final SearchLyricsResult searchResult = getItem(position);
      final ViewHolder holder = (ViewHolder) view.getTag();

      // The snippet is parsed as HTML, so markup in the server's highlights shows as styled text
      // instead of raw tags.
      holder.mLyrics.setText(Html.fromHtml(searchResult.getHighlights()));
      holder.mSubTitle.setText(searchResult.getName());
      // The artist is shown as the main title and the song name as the subtitle beneath it.
      holder.mTitle.setText(searchResult.getArtist());

      return view;
    }

    private final class ViewHolder {
      private final TextView mLyrics;
      private final TextView mSubTitle;
      private final TextView mTitle;

      private ViewHolder(final View view) {
        mLyrics = (TextView) view.findViewById(2131624095);
        mSubTitle = (TextView) view.findViewById(2131624096);
        mTitle = (TextView) view.findViewById(2131624094);
      }

    }
  }

}
