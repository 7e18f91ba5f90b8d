/*
 * Artist grid or list backed by a cursor over MediaStore's external artists, sorted by artist key,
 * leaving out empty artist names. Follows the base class pattern with its own loader id, adapter
 * and query.
 */
package com.selnenix.cartunes.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.data.ArtistCursorAdapter;
import com.selnenix.cartunes.data.CursorRecyclerViewAdapter;

public class ArtistListFragment extends AbstractMediaLibraryFragment {

    /**
     * Projection for the loader, in the column order the adapter receives: id, artist name, album
     * count.
     */
    private static final String[] mCursorCols = {
            MediaStore.Audio.Artists._ID, // 0
            MediaStore.Audio.Artists.ARTIST, // 1
            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS
    };

    /**
     * Stores the list-mode flag that isListLayout reads back.
     */
    public static ArtistListFragment newInstance(boolean isListLayout) {
        ArtistListFragment f = new ArtistListFragment();
        f.setRetainInstance(false);

        Bundle args = new Bundle();
        args.putBoolean("isListMode", isListLayout);
        f.setArguments(args);

        return f;
    }

    @Override
    public int getCursorLoaderId() {
        // The loader id is the position of Artist in the activity's type enum.
        return MediaLibraryActivity.Type.Artist.ordinal();
    }

    @Override
    public CursorRecyclerViewAdapter<?> createAdapter() {
        return new ArtistCursorAdapter((AppCompatActivity) getActivity(), isListLayout());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Artists.ARTIST + " != ''");

        // Queries artists on external storage with no selection arguments.
        return new CursorLoader(mContext, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, mCursorCols, where.toString(), null,
                MediaStore.Audio.Artists.ARTIST_KEY + " ASC");
    }
}
