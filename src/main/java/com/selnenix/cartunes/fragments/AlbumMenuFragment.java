/*
 * Provides a popup menu of actions for one album: play, add to queue, add to an existing or new
 * playlist, and delete. newInstance adds the fragment to the activity without a view, and onAttach
 * takes the media player connection from the host activity. showPopupMenu builds the menu and
 * sends clicks to onOptionsItemSelected. Each action loads the album's song ids through
 * MusicUtils. Creating a new playlist goes through a name dialog whose result arrives in
 * onActivityResult, using the album id stored beforehand.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlayerConnection;

/**
 * Popup menu for album context actions
 */
public class AlbumMenuFragment extends Fragment {

    // Menu item ids and request code used by the playlist entries
    private static final int PLAYLIST_SELECTED = 3;
    /**
     * Serves both as a menu item id and as the request code checked in onActivityResult.
     */
    private static final int NEW_PLAYLIST = 4;

    private MediaPlayerConnection mServiceController;
    /**
     * Album id kept while the new playlist dialog is open, because the dialog's result carries
     * only the playlist URI.
     */
    private long mAlbumForPlaylist;
    private Activity mActivity;
    private Context mContext;

    /**
     * The fragment is added by tag with no container and is not placed on the back stack. commit
     * only schedules the transaction, so onAttach and the fields it sets come later.
     */
    public static AlbumMenuFragment newInstance(AppCompatActivity activity) {

        AlbumMenuFragment f = new AlbumMenuFragment();
        f.setRetainInstance(false);

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(f, "AlbumMenuFragment");
        transaction.disallowAddToBackStack();

        transaction.commit();

        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
        // The host activity must implement ServiceControllerHolder; otherwise this cast throws.
        mServiceController = ((MediaPlayerConnection.ServiceControllerHolder) mActivity).getServiceController();
        mContext = context;
    }

    public void showPopupMenu(final View view, final String albumName, final long albumid) {

        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(getActivity(), view);

        popup.getMenuInflater().inflate(R.menu.library_album_menu, popup.getMenu());

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                onOptionsItemSelected(item, albumName, albumid);
                // Reports the click as not handled, although the action has already run.
                return false;
            }
        });

        SubMenu sub = popup.getMenu().findItem(R.id.action_add_to_playlist).getSubMenu();
        // The add-to-playlist submenu is filled by MusicUtils before the popup is shown.
        MusicUtils.makePlaylistMenu(mContext, sub);

        popup.show();//showing popup menu
    }

    /**
     * Dispatches on the item id; an id that matches none of the branches is ignored.
     */
    public void onOptionsItemSelected(final MenuItem item, final String albumName,
                                      final long albumid) {

        if (item.getItemId() == R.id.action_play) {
            play(albumid);
        } else if (item.getItemId() == R.id.action_add_to_queue) {
            addToQueue(albumid);
        } else if (item.getItemId() == NEW_PLAYLIST) {
            newPlaylist(albumid);
        } else if (item.getItemId() == PLAYLIST_SELECTED) {
            addToPlaylist(item, albumid);
        } else if (item.getItemId() == R.id.action_delete_item) {
            deleteAlbum(albumid, albumName);
        }

    }

    public void play(final long albumid) {
        long[] list = MusicUtils.getSongListForAlbum(mContext, albumid);
        // Replaces playback with the album's songs, starting at the first one.
        mServiceController.playAll(mContext, list, 0);
    }

    public void addToQueue(final long albumid) {
        long[] list = MusicUtils.getSongListForAlbum(mContext, albumid);
        mServiceController.addToCurrentPlaylist(mContext, list);
    }

    public void newPlaylist(final long albumid) {

        mAlbumForPlaylist = albumid;
        // This fragment is the dialog's target, so the result comes back to onActivityResult with
        // NEW_PLAYLIST.
        PlaylistNameDialog.createPlaylist(getFragmentManager(), this, NEW_PLAYLIST);

    }

    public void addToPlaylist(final MenuItem item, final long albumid) {
        long[] list = MusicUtils.getSongListForAlbum(mContext, albumid);
        // The playlist id comes from the "playlist" extra on the item's intent, or 0 when the
        // extra is absent.
        long playlist = item.getIntent().getLongExtra("playlist", 0);
        MusicUtils.addToPlaylist(mContext, list, playlist);
    }

    public void deleteAlbum(final long albumid, final String albumName) {
        long[] list = MusicUtils.getSongListForAlbum(mContext, albumid);
        final String desc = mContext.getString(R.string.delete_album_desc, albumName);
        // Deletion is confirmed in a dialog whose text includes the album name; the song ids are
        // passed along.
        DeleteConfirmDialog.showDeleteDialog(this, desc, list);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
        switch (requestCode) {
            case NEW_PLAYLIST:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        long[] list = MusicUtils.getSongListForAlbum(mContext, mAlbumForPlaylist);
                        // The new playlist's id is the last path segment of the returned URI; for
                        // example, a URI ending in /42 gives playlist 42.
                        MusicUtils.addToPlaylist(mContext, list, Long.parseLong(uri.getLastPathSegment()));
                    }
                    break;
                }
        }
    }
}
