/*
 * Generic list fragment that turns ListView click and long-click positions into typed items for
 * overridable subclass hooks. The nested adapter attaches itself to a ListView in its constructor
 * and registers this fragment as the listener for both clicks, so building the adapter is what
 * wires up the list. It treats a null or empty list as having no rows.
 */
package com.cydanix.lyricwiki.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public abstract class BaseListFragment<T> extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    @Override
    @SuppressWarnings("unchecked")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For a footer row, such as the licensing footer of BaseSearchFragment, the ListView
        // returns the footer's data, which is null when the footer was added without data.
        T item = (T) parent.getItemAtPosition(position);
        onItemClick(item, position);
    }

    protected void onItemClick(T item, int position) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        T item = (T) parent.getItemAtPosition(position);
        return onItemLongClick(item, position);
    }

    protected boolean onItemLongClick(T item, int position) {
        // By default a long click is not consumed.
        return false;
    }

    protected abstract class ListAdapter extends BaseAdapter {

        private ArrayList<T> mList;

        protected ListAdapter(ArrayList<T> list, ListView listView) {
            mList = list;
            // The adapter is set on the list as soon as it is constructed.
            listView.setAdapter(this);
            listView.setOnItemClickListener(BaseListFragment.this);
            listView.setOnItemLongClickListener(BaseListFragment.this);
        }

        @Override
        public int getCount() {
            int count = 0;

            // A null list and an empty list both count as 0 rows.
            if (!(mList == null || mList.isEmpty())) {
                count = mList.size();
            }

            return count;
        }

        @Override
        public T getItem(int position) {
            T item = null;

            if (!(mList == null || mList.isEmpty())) {
                // Returns null when there is no list. Otherwise an out-of-range position throws
                // from ArrayList.get.
                item = mList.get(position);
            }

            return item;
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        protected void clearList() {
            // The list is set to null rather than emptied, and getCount then reports 0.
            mList = null;
            notifyDataSetChanged();
        }

        protected void setList(ArrayList<T> list) {
            // The list is held by reference; later changes made to it by callers are only shown
            // after another notifyDataSetChanged.
            mList = list;
            notifyDataSetChanged();
        }
    }

}
