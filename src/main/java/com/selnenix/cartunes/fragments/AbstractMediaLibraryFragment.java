/*
 * Base for media library screens that show rows from a cursor loader in a RecyclerView.
 * onCreateView picks a list or grid layout from the "isListMode" argument and installs the
 * subclass adapter. onActivityCreated then starts the loader under the subclass's id, and
 * onLoadFinished and onLoaderReset swap the cursor in and out of that adapter. Subclasses supply
 * the loader id, the adapter and onCreateLoader, and resetLoader reruns the query.
 */
package com.selnenix.cartunes.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.data.CursorRecyclerViewAdapter;
import com.selnenix.cartunes.utils.MediaLibraryDecorator;
import com.selnenix.cartunes.view.FastScroller;

/**
 * Abstract fragment for cursor-backed media library grids and lists.
 */
public abstract class AbstractMediaLibraryFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    protected Context mContext;

    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected CursorRecyclerViewAdapter<?> mAdapter;
    FastScroller mFastScroller;

    /**
     * Reads the flag that the subclasses' newInstance methods store. Missing arguments or a
     * missing key both mean grid mode.
     */
    public boolean isListLayout() {
        return getArguments() != null ? getArguments().getBoolean("isListMode", false) : false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mAdapter is already set when the first cursor arrives. The
        // fragment's arguments are passed through to onCreateLoader.
        getLoaderManager().initLoader(getCursorLoaderId(), getArguments(), this);
    }

    public abstract int getCursorLoaderId();

    /**
     * Restarting drops the current cursor and runs the query again. This is only done while the
     * fragment is added to an activity.
     */
    public void resetLoader() {
        if (isAdded()) {
            getLoaderManager().restartLoader(getCursorLoaderId(), getArguments(), this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final int layoutId;
        int cols = getResources().getInteger(R.integer.grid_layout_columns);
        // List mode uses another layout and forces one column. For example, if grid_layout_columns
        // is 3, list mode still shows 1 column.
        if (isListLayout()) {
            layoutId = R.layout.media_library;
            cols = 1;
        } else {
            layoutId = R.layout.recycler_view_with_fastscroller;
        }

        View view = inflater.inflate(layoutId, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        mLayoutManager = new GridLayoutManager(mContext, cols);
        mRecyclerView.setLayoutManager(mLayoutManager);

        int spacing = getResources().getDimensionPixelSize(R.dimen.media_library_spacing);
        mRecyclerView.addItemDecoration(new MediaLibraryDecorator(spacing));

        mAdapter = createAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mFastScroller = (FastScroller) view.findViewById(R.id.fast_scroller);
        if (mFastScroller != null) {
            mFastScroller.setRecyclerView(mRecyclerView);
        }
        showSectionIndicator(true);

        return view;
    }

    public abstract CursorRecyclerViewAdapter<?> createAdapter();

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The freshly loaded cursor replaces whatever cursor the adapter held.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Passing null clears the adapter so it stops holding the loader's cursor after a reset.
        mAdapter.swapCursor(null);
    }

    /**
     * Handing the adapter to the fast scroller enables section titles, and null hides them. Does
     * nothing when the layout has no fast scroller.
     */
    void showSectionIndicator(boolean show) {
        if (mFastScroller != null) {
            if (show) {
                mFastScroller.setSectionTitle(mAdapter);
            } else {
                mFastScroller.setSectionTitle(null);
            }
        }
    }
}
