package com.selnenix.cartunes.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.fragments.AlbumMenuFragment;

import java.io.File;

/**
 * Album cards (or rows) over AlbumListFragment's cursor: id, artist, album, album art. Tapping one
 * opens the album's popup menu.
 */
public class AlbumCursorAdapter extends CursorRecyclerViewAdapter<AlbumCursorAdapter.ViewHolder> {

    public AlbumCursorAdapter(AppCompatActivity activity, boolean isListLayout) {
        super(activity, isListLayout, MediaStore.Audio.Albums.ALBUM);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mIcon;
        final TextView mAlbum;
        final TextView mArtist;

        ViewHolder(View view) {
            super(view);
            mIcon = (ImageView) view.findViewById(R.id.icon);
            mAlbum = (TextView) view.findViewById(R.id.textLine1);
            mArtist = (TextView) view.findViewById(R.id.textLine2);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflateItem(parent));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        final long albumId = cursor.getLong(0);
        final String artist = cursor.getString(1);
        final String album = cursor.getString(2);
        holder.mAlbum.setText(album);
        holder.mArtist.setText(artist);
        final String art = cursor.getString(3);
        if (art != null) {
            holder.mIcon.setImageURI(Uri.fromFile(new File(art)));
        } else {
            holder.mIcon.setImageResource(R.drawable.library_default_album_art);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumMenuFragment menu = AlbumMenuFragment.newInstance(mActivity);
                // The menu needs its fragment attached, and newInstance only schedules that.
                mActivity.getSupportFragmentManager().executePendingTransactions();
                menu.showPopupMenu(v, album, albumId);
            }
        });
    }
}
