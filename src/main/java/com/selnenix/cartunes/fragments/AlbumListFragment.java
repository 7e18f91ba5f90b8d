/*
 * Album grid or list backed by a cursor over MediaStore's external albums, sorted by album key,
 * skipping albums whose name is empty. Layout, loader startup and cursor swapping come from the
 * base class; this class adds the loader id, the adapter and the query.
 */
package com.selnenix.cartunes.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.data.AlbumCursorAdapter;
import com.selnenix.cartunes.data.CursorRecyclerViewAdapter;

public class AlbumListFragment extends AbstractMediaLibraryFragment {

    /**
     * Projection given to the loader; the adapter receives the columns in this order.
     */
    private static final String[] mCursorCols = {
            MediaStore.Audio.Albums._ID, // 0
            MediaStore.Audio.Albums.ARTIST, // 1
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ALBUM_ART
    };


    /**
     * The arguments carry the list-mode flag that isListLayout reads back.
     */
    public static AlbumListFragment newInstance(boolean isListLayout) {

        AlbumListFragment f = new AlbumListFragment();
        f.setRetainInstance(false);

        Bundle args = new Bundle();
        args.putBoolean("isListMode", isListLayout);
        f.setArguments(args);

        return f;
    }

    @Override
    public int getCursorLoaderId() {
        // The loader id is the position of Album in the activity's type enum.
        return MediaLibraryActivity.Type.Album.ordinal();
    }

    @Override
    public CursorRecyclerViewAdapter<?> createAdapter() {
        return new AlbumCursorAdapter((AppCompatActivity) getActivity(), isListLayout());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Albums.ALBUM + " != ''");

        // Queries albums on external storage with no selection arguments.
        return new CursorLoader(mContext, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, mCursorCols, where.toString(), null,
                MediaStore.Audio.Albums.ALBUM_KEY + " ASC");
    }
}
