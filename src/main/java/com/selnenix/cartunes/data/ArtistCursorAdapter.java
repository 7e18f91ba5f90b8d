/*
 * Binds artist rows from a cursor whose columns are id, artist name and album count into list rows
 * or cards, as the base adapter chooses. The base adapter moves the cursor to the row before each
 * bind, and uses the first letter of the artist column as the fast-scroll section title.
 */
package com.selnenix.cartunes.data;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenix.cartunes.R;

/**
 * Artist rows (or cards) over ArtistListFragment's cursor: id, artist, number of albums.
 */
public class ArtistCursorAdapter extends CursorRecyclerViewAdapter<ArtistCursorAdapter.ViewHolder> {

    public ArtistCursorAdapter(AppCompatActivity activity, boolean isListLayout) {
        super(activity, isListLayout, MediaStore.Audio.Artists.ARTIST);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mArtist;
        final TextView mAlbumCount;

        ViewHolder(View view) {
            super(view);
            // Artists have no art of their own.
            view.findViewById(R.id.icon).setVisibility(View.GONE);
            mArtist = (TextView) view.findViewById(R.id.textLine1);
            mAlbumCount = (TextView) view.findViewById(R.id.textLine2);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflateItem(parent));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        // The album count is passed twice: once as the quantity that picks the plural form and
        // once as the format argument. So 1 album gives the singular string and 3 gives the
        // plural.
        int albums = cursor.getInt(2);
        holder.mArtist.setText(cursor.getString(1));
        holder.mAlbumCount.setText(mActivity.getResources().getQuantityString(R.plurals.library_album_count, albums, albums));
    }
}
