package com.selnenix.cartunes.data;

import android.database.Cursor;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.view.FastScroller;

/**
 * A RecyclerView adapter over a Cursor, showing each row as a list row or a card. The cursor is
 * owned by its loader, so swapping does not close the old one.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements FastScroller.SectionTitleProvider {

    protected final AppCompatActivity mActivity;
    private final boolean mIsListLayout;
    private Cursor mCursor;
    private final String mSectionColumn;

    /**
     * @param sectionColumn the column whose first letter is a row's section title
     */
    public CursorRecyclerViewAdapter(AppCompatActivity activity, boolean isListLayout, String sectionColumn) {
        mActivity = activity;
        mIsListLayout = isListLayout;
        mSectionColumn = sectionColumn;
    }

    protected View inflateItem(ViewGroup parent) {
        return LayoutInflater.from(mActivity).inflate(
                mIsListLayout ? R.layout.library_row : R.layout.library_card, parent, false);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        mCursor.moveToPosition(position);
        onBindViewHolder(holder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public String getSectionTitle(int position) {
        mCursor.moveToPosition(position);
        String value = mCursor.getString(mCursor.getColumnIndexOrThrow(mSectionColumn));
        return value == null || value.isEmpty() ? "" : value.substring(0, 1).toUpperCase();
    }
}
