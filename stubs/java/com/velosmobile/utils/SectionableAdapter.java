// Stub: a small working replacement, written from its one caller (TopTracksFragment), for a
// sectioned grid adapter that no package registry serves.
package com.velosmobile.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows data items as a grid of sections in a ListView. Each list row is the row layout: a header
 * text, shown with the section's header on the section's first row only, and a body whose child
 * views are the row's cells. Cells are bound with bindView(cell, position), positions counting the
 * data items over all sections; cells past a section's last item are hidden.
 */
public abstract class SectionableAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final int mRowLayoutId;
    private final int mHeaderTextId;
    private final int mBodyId;
    private final int mCellsPerRow;

    /**
     * Rows always hold as many cells as the row layout's body, whatever the resize mode.
     */
    public SectionableAdapter(LayoutInflater inflater, int rowLayoutId, int headerTextId, int bodyId,
                              int resizeMode) {
        mInflater = inflater;
        mRowLayoutId = rowLayoutId;
        mHeaderTextId = headerTextId;
        mBodyId = bodyId;
        ViewGroup row = (ViewGroup) inflater.inflate(rowLayoutId, null);
        mCellsPerRow = ((ViewGroup) row.findViewById(bodyId)).getChildCount();
    }

    protected abstract void bindView(View cell, int position);

    protected abstract int getCountInSection(int index);

    protected abstract int getDataCount();

    protected abstract String getHeaderForSection(int section);

    protected abstract int getSectionsCount();

    /**
     * The type of the data item at a position, for the subclass's own use.
     */
    protected abstract int getTypeFor(int position);

    private int getRowsInSection(int section) {
        return (getCountInSection(section) + mCellsPerRow - 1) / mCellsPerRow;
    }

    @Override
    public int getCount() {
        int rows = 0;
        for (int section = 0; section < getSectionsCount(); section++) {
            rows += getRowsInSection(section);
        }
        return rows;
    }

    @Override
    public long getItemId(int row) {
        return row;
    }

    @Override
    public View getView(int row, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mRowLayoutId, parent, false);
        }

        int section = 0;
        int firstPosition = 0;
        while (row >= getRowsInSection(section)) {
            row -= getRowsInSection(section);
            firstPosition += getCountInSection(section);
            section++;
        }

        TextView header = (TextView) convertView.findViewById(mHeaderTextId);
        header.setVisibility(row == 0 ? View.VISIBLE : View.GONE);
        header.setText(row == 0 ? getHeaderForSection(section) : null);

        ViewGroup body = (ViewGroup) convertView.findViewById(mBodyId);
        for (int i = 0; i < mCellsPerRow; i++) {
            View cell = body.getChildAt(i);
            int inSection = row * mCellsPerRow + i;
            if (inSection < getCountInSection(section)) {
                cell.setVisibility(View.VISIBLE);
                bindView(cell, firstPosition + inSection);
            } else {
                cell.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }
}
