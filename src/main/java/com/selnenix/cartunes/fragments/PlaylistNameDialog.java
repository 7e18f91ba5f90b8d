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
import android.view.View;
import android.widget.EditText;

import com.selnenix.cartunes.R;

/**
 * Asks for a playlist name, creates the playlist in the media store and hands its URI to the
 * target fragment's onActivityResult.
 */
public class PlaylistNameDialog extends DialogFragment {

    public static void createPlaylist(FragmentManager fm, Fragment target, int requestCode) {
        PlaylistNameDialog dialog = new PlaylistNameDialog();
        dialog.setTargetFragment(target, requestCode);
        dialog.show(fm, "PlaylistNameDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText nameEdit = new EditText(getActivity());
        nameEdit.setSingleLine();
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.library_playlist_name)
                .setView(nameEdit)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The OK button's own listener is replaced so an empty name keeps the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = nameEdit.getText().toString().trim();
                        if (name.isEmpty()) {
                            nameEdit.setError(getString(R.string.library_playlist_name_empty));
                            return;
                        }
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Playlists.NAME, name);
                        Uri uri = getActivity().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().setData(uri));
                        dismiss();
                    }
                });
            }
        });
        return dialog;
    }
}
