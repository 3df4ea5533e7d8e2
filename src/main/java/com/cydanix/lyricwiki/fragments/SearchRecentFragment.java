/*
 * Keeps a list of at most 100 past queries, newest first, and persists each one through
 * Preferences as a name-to-time entry under TAG. onActivityCreated reloads the stored entries and
 * sorts them, then builds the adapter. Because of that order, addRecentSearch must not be called
 * earlier, while mRecentSearches is still null. Adding a query either refreshes an existing
 * entry's time or appends a new one, then re-sorts, trims and refreshes the list. A tap is
 * forwarded to the host activity's Listener. A long press asks for confirmation before deleting
 * that entry from both memory and storage.
 */
package com.cydanix.lyricwiki.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydanix.lyricwiki.misc.Preferences;
import com.cydanix.lyricwiki.models.Search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class SearchRecentFragment extends BaseSearchFragment<Search> implements Comparator<Search> {
  private static final int MAX_RECENT_SEARCHES = 100;
  private static final String TAG = SearchRecentFragment.class.getSimpleName();

  private Listener mListener;
  private ArrayList<Search> mRecentSearches;
  private RecentSearchesAdapter mRecentSearchesAdapter;


  // Newest searches first
  @Override
  public int compare(final Search lhs, final Search rhs) {
    // Returns 1 when lhs is older. For example, times 5 and 9 sort as 9 first, then 5. The
    // explicit comparison avoids subtracting longs into an int.
    return lhs.getTime() < rhs.getTime() ? 1 : (lhs.getTime() == rhs.getTime() ? 0 : -1);
  }

  @Override
  protected String getEmptyText() {
    return getString(2131165399);
  }

  @Override
  protected String getHeaderText() {
    return getString(2131165374);
  }

  @Override
  protected boolean immediatelyEnableEmptyView() {
    return true;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    grabPreviousRecentSearches();

    mRecentSearchesAdapter = new RecentSearchesAdapter();
  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);

    // The host activity must implement Listener, or this cast throws ClassCastException when the
    // fragment attaches.
    mListener = (Listener) activity;
  }

  @Override
  protected void onItemClick(final Search item, final int position) {
    mListener.onRecentSearchClick(item);
  }

  @Override
  protected boolean onItemLongClick(final Search item, final int position) {
    new AlertDialog.Builder(getActivity()).setMessage(getString(2131165379, item.getName()))
      .setNegativeButton(2131165330, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          dialog.dismiss();
        }
      }).setPositiveButton(2131165447, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          // Removes the entry at the long-pressed position from the list and from stored
          // preferences, then redraws the list.
          deleteRecentSearch(position, item);

          notifyDataSetChanged();

          dialog.dismiss();
        }
      }).show();
    return true;
  }

  /**
   * Left empty: this tab only shows past queries and never starts a network search.
   */
  @Override
  public void performSearch(final String query) {
  }

  public void addRecentSearch(final String query) {
    Search search = new Search(query);

    // When an equal Search is already listed, its stored instance gets a fresh time instead of a
    // duplicate being appended.
    if(mRecentSearches.contains(search)) {
      final int index = mRecentSearches.indexOf(search);

      search = mRecentSearches.get(index);
      search.update();
    }
    else {
      mRecentSearches.add(search);
    }

    // Stored under the query text in the TAG group, the same name-to-time shape that
    // grabPreviousRecentSearches reads back.
    Preferences.storeLocal(TAG, search.getName(), search.getTime());

    // Sorting comes first, so trimming drops the oldest entries from the end. With 101 entries,
    // the single oldest one is removed.
    sortRecentSearches();
    trimRecentSearches();
    notifyDataSetChanged();
  }

  private void deleteRecentSearch(final int index) {
    final Search search = mRecentSearches.get(index);
    deleteRecentSearch(index, search);
  }

  private void deleteRecentSearch(final int index, final Search search) {
    mRecentSearches.remove(index);
    Preferences.removeLocal(TAG, search.getName());
  }

  private void grabPreviousRecentSearches() {
    // Always starts a new list, so mRecentSearches is non-null even when nothing has been stored
    // yet.
    mRecentSearches = new ArrayList<Search>();

    final HashMap<String,?> map = Preferences.getAllLocal(TAG);

    if(map != null && !map.isEmpty()) {
      final Set<String> keys = map.keySet();

      for(final String name : keys) {
        // Each value is unboxed as Long to match the times written by addRecentSearch. Any other
        // type would throw ClassCastException here.
        final long time = (Long) map.get(name);
        final Search search = new Search(name, time);

        mRecentSearches.add(search);
      }

      sortRecentSearches();
    }
  }

  /**
   * The adapter exists only after onActivityCreated. Calls made before then change data without
   * refreshing the view.
   */
  private void notifyDataSetChanged() {
    if(mRecentSearchesAdapter != null) {
      mRecentSearchesAdapter.notifyDataSetChanged();
    }
  }

  private void sortRecentSearches() {
    Collections.sort(mRecentSearches, this);
  }

  private void trimRecentSearches() {
    // After sorting, the last index holds the oldest search. Each removal also deletes that entry
    // from storage.
    while(mRecentSearches.size() > MAX_RECENT_SEARCHES) {
      deleteRecentSearch(mRecentSearches.size() - 1);
    }
  }

  public static SearchRecentFragment create() {
    return new SearchRecentFragment();
  }


  private final class RecentSearchesAdapter extends BaseSearchAdapter {

    private RecentSearchesAdapter() {
      super(mRecentSearches);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
      if(view == null) {
        view = getActivity().getLayoutInflater().inflate(2130903085, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
      }

      final Search recentSearch = getItem(position);
      final ViewHolder holder = (ViewHolder) view.getTag();

      holder.mTitle.setText(recentSearch.getName());

      return view;
    }

    private final class ViewHolder {
      private final TextView mTitle;

      private ViewHolder(final View view) {
        mTitle = (TextView) view.findViewById(2131624080);
      }

    }
  }

  /**
   * Implemented by the host activity to receive the Search whose row was tapped.
   */
  public interface Listener {
    void onRecentSearchClick(final Search search);
  }

}
