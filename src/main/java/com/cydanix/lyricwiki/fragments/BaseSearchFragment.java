/*
 * List fragment for one search category, with an optional header, a results list, an empty-state
 * text, a progress bar and a licensing footer. search() skips invalid or repeated queries, clears
 * the earlier results and hands the query to performSearch, which subclasses implement and use to
 * fill mAdapter. Subclasses may supply the header and empty texts and choose when the empty view
 * is enabled.
 */
package com.cydanix.lyricwiki.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydanix.lyricwiki.LyricallyApp;
import com.cydanix.lyricwiki.R;
import com.cydanix.lyricwiki.misc.Utils;

import java.util.ArrayList;

public abstract class BaseSearchFragment<T> extends BaseListFragment<T> {

    protected BaseSearchAdapter mAdapter;
    private TextView mEmpty;
    private TextView mHeader;
    private ListView mList;
    private ProgressBar mProgress;
    /**
     * Last query searched. It is compared ignoring case so that a repeated query does not run
     * again.
     */
    private String mQuery;

    @Override
    protected int getContentView() {
        return R.layout.fragment_base_search;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up here because getView returns the inflated view only after
        // onCreateView.
        findViews();
        prepareViews();
    }

    private void findViews() {
        View base = getView();

        mEmpty = (TextView) base.findViewById(R.id.fragment_base_search_empty);
        mHeader = (TextView) base.findViewById(R.id.fragment_base_search_header);
        mList = (ListView) base.findViewById(R.id.fragment_base_search_list);
        mProgress = (ProgressBar) base.findViewById(R.id.fragment_base_search_progress); // The progress bar.
    }

    protected void hideProgressBar() {
        mProgress.setVisibility(View.GONE);
    }

    private void prepareViews() {
        String headerText = getHeaderText();
        // The header is shown only when the subclass supplies text for it.
        if (Utils.validStrings(headerText)) {
            mHeader.setText(headerText);
            mHeader.setVisibility(View.VISIBLE);
        }

        // By default the empty text is not attached at first, so it does not show before any
        // search; subclasses call enableEmptyView once results arrive.
        if (immediatelyEnableEmptyView()) {
            enableEmptyView();
        }

        addLicensingFooter();
    }

    private void addLicensingFooter() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View divider = inflater.inflate(R.layout.item_spacer, mList, false);

        TextView footer = (TextView) inflater.inflate(R.layout.item_detail_licensing, mList, false);
        footer.setText(LyricallyApp.getLicensingTextWithLink());
        // LinkMovementMethod makes the link inside the licensing text clickable.
        footer.setMovementMethod(LinkMovementMethod.getInstance());

        // The divider is added first, so it sits between the results and the licensing text.
        mList.addFooterView(divider);
        mList.addFooterView(footer);
    }

    protected void enableEmptyView() {
        String emptyText = getEmptyText();

        if (Utils.validStrings(emptyText)) {
            mEmpty.setText(emptyText);
            mList.setEmptyView(mEmpty);
        }
    }

    public void search(String query) {
        // For example, "Hello" after "hello" is ignored. mQuery is updated before performSearch
        // runs.
        if (Utils.validStrings(query) && !query.equalsIgnoreCase(mQuery)) {
            mQuery = query;

            // mAdapter stays null until a subclass creates it, so the first search has nothing to
            // clear.
            if (mAdapter != null) { // Clear list.
                // The empty view is detached before clearing, so the empty text does not flash
                // while the new results load.
                mList.setEmptyView(null);
                mAdapter.clearList();
            }

            performSearch(query);
        }
    }

    protected void showProgressBar() {
        mProgress.setVisibility(View.VISIBLE);
    }

    protected String getEmptyText() {
        return null;
    }

    protected String getHeaderText() {
        return null;
    }

    protected boolean immediatelyEnableEmptyView () {
        return false;
    }

    protected abstract void performSearch(String query);

    protected abstract class BaseSearchAdapter extends ListAdapter {

        protected BaseSearchAdapter(ArrayList<T> list) {
            // Binds to this fragment's list, which is set only in onViewCreated, so the adapter
            // must be built after that.
            super(list, BaseSearchFragment.this.mList);
        }

    }

}
