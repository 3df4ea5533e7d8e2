/*
 * Generic base for list screens, with list handling built on BaseActivity. ListAdapter attaches
 * itself to a ListView and registers the enclosing activity for item clicks and long clicks. The
 * activity casts each tapped item to T and passes it to typed hooks that subclasses override.
 * Subclasses supply the row views and replace the data through setList, which refreshes the list.
 */
package com.cydanix.lyricwiki.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public abstract class BaseListActivity<T> extends BaseActivity implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast relies on the list being backed by a ListAdapter of T, whose getItem returns T.
        T item = (T) parent.getItemAtPosition(position);
        onItemClick(item, position);
    }

    protected void onItemClick(final T item, final int position) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        T item = (T) parent.getItemAtPosition(position);
        // The result tells the list whether the long press was handled; the default hook returns
        // false.
        return onItemLongClick(item, position);
    }

    protected boolean onItemLongClick(final T item, final int position) {
        return false;
    }

    /**
     * An inner, non-static class, so it can register the enclosing activity as the listener.
     */
    protected abstract class ListAdapter extends BaseAdapter {

        private ArrayList<T> mList;

        protected ListAdapter(final ArrayList<T> list, final ListView listView) {
            // Keeps the given list reference as is; later changes to that list show only after
            // notifyDataSetChanged.
            mList = list;

            listView.setAdapter(this);
            listView.setOnItemClickListener(BaseListActivity.this);
            listView.setOnItemLongClickListener(BaseListActivity.this);
        }

        @Override
        public int getCount() {
            // A null or empty list counts as zero rows.
            return (mList == null || mList.isEmpty()) ? 0 : mList.size();
        }

        @Override
        public T getItem(int position) {
            return (mList == null || mList.isEmpty()) ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, so they change when the list changes.
            return position;
        }

        protected void setList(final ArrayList<T> list) {
            // Swaps in the new list and notifies the view so it redraws with it.
            mList = list;
            notifyDataSetChanged();
        }
    }
}
