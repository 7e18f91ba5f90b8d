/*
 * Shows a single-line name field. On OK, it inserts a playlist row, named with the trimmed text,
 * into the media store's external playlists, then calls the target fragment's onActivityResult
 * with RESULT_OK and the returned URI as data. Cancel closes the dialog without calling the
 * target.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.selnenix.cartunes.R;

/**
 * Asks for a playlist name, creates the playlist in the media store and hands its URI to the
 * target fragment's onActivityResult.
 */
public class PlaylistNameDialog extends DialogFragment {

    /**
     * The target fragment and request code set here are what the OK handler later reads back to
     * deliver the result.
     */
    public static void createPlaylist(FragmentManager fm, Fragment target, int requestCode) {
        PlaylistNameDialog dialog = new PlaylistNameDialog();
        dialog.setTargetFragment(target, requestCode);
        dialog.show(fm, "PlaylistNameDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText nameEdit = new EditText(getActivity());
        nameEdit.setSingleLine();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.library_playlist_name)
                .setView(nameEdit)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues values = new ContentValues();
                        // Spaces around the typed name are dropped before it is stored.
                        values.put(MediaStore.Audio.Playlists.NAME, nameEdit.getText().toString().trim());
                        Uri uri = getActivity().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                        // onActivityResult is called directly rather than through the framework,
                        // so the target receives the result while this dialog is still attached.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().setData(uri));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
