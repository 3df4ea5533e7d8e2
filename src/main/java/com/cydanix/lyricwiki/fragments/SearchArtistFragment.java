/*
 * Searches for artists and lists the matches. performSearch shows the progress bar and passes this
 * fragment to Wikia.searchArtist as both the success listener and the error listener. onResponse
 * turns the "result" array into SearchResult rows and feeds them to the adapter. onErrorResponse
 * only logs the error and resets the view. Both callbacks leave the UI alone unless isAlive() is
 * true, because a request can finish after the fragment is gone. Tapping a row opens
 * ArtistActivity with that artist's name and URL.
 */
package com.cydanix.lyricwiki.fragments;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydanix.lyricwiki.activities.ArtistActivity;
import com.cydanix.lyricwiki.models.SearchResult;
import com.cydanix.lyricwiki.networking.Wikia;
import com.cydanix.lyricwiki.tracker.TrackerUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchArtistFragment extends BaseSearchFragment<SearchResult> implements Response.ErrorListener,
  Response.Listener<JSONObject> {
  private static final String TAG = SearchArtistFragment.class.getSimpleName();


  @Override
  protected String getEmptyText() {
    return getString(2131165334);
  }

  // ERROR LISTENER

  @Override
  public void onErrorResponse(final VolleyError error) {
    // Logged before the isAlive check, so the failure is recorded even when the view is no longer
    // updated.
    Log.e(TAG, "Volley error when searching for artist!", error);

    if(isAlive()) {
      hideProgressBar();
      enableEmptyView();
    }
  }

  @Override
  protected void onItemClick(final SearchResult item, final int position) {
    ArtistActivity.start(this, item.getName(), item.getUrl());
  }

  // RESPONSE LISTENER

  @Override
  public void onResponse(final JSONObject response) {
    if(isAlive()) {
      try {
        // If "result" is missing or is not an array, this throws JSONException and the adapter
        // keeps its previous list.
        final JSONArray results = response.getJSONArray("result");
        final ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();

        for(int i = 0; i < results.length(); i++) {
          final JSONObject result = results.getJSONObject(i);
          final SearchResult searchResult = new SearchResult(result);
          searchResults.add(searchResult);
        }

        searchResults.trimToSize();

        // The first response creates the adapter. Later searches reuse the same instance and swap
        // in the new list.
        if(mAdapter == null) {
          mAdapter = new ArtistResultsAdapter(searchResults);
        }
        else {
          mAdapter.setList(searchResults);
        }
      }
      catch(JSONException e) {
        Log.e(TAG, "JSONException when parsing server response!", e);
      }

      // Runs after both a successful parse and a failed one, so a bad response does not leave the
      // progress bar spinning.
      hideProgressBar();
      enableEmptyView();

      TrackerUtil.searchResultsScreen("artist");
    }
  }

  @Override
  public void performSearch(final String query) {
    showProgressBar();
    Wikia.searchArtist(query, this, this);
  }

  public static SearchArtistFragment create() {
    return new SearchArtistFragment();
  }


  private final class ArtistResultsAdapter extends BaseSearchAdapter {

    private ArtistResultsAdapter(final ArrayList<SearchResult> list) {
      super(list);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
      // A recycled row already carries its ViewHolder in the tag, so only a new row is inflated
      // and looked up.
      if(view == null) {
        view = getActivity().getLayoutInflater().inflate(2130903087, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
      }

      final SearchResult searchResult = getItem(position);
      final ViewHolder holder = (ViewHolder) view.getTag();

      holder.mTitle.setText(searchResult.getName());

      return view;
    }

    private final class ViewHolder {
      private final TextView mTitle;

      private ViewHolder(final View view) {
        mTitle = (TextView) view.findViewById(2131624087);
      }

    }
  }

}
