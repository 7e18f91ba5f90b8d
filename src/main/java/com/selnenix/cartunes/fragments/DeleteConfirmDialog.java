/*
 * Builds a yes/no dialog from a description and track ids passed in as fragment arguments, and
 * passes those ids to MusicUtils.deleteTracks when the positive button is pressed.
 */
package com.selnenix.cartunes.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;

/**
 * Shows a description of what is about to be deleted; on yes, the tracks leave the media store
 * and the queue.
 */
public class DeleteConfirmDialog extends DialogFragment {

    /**
     * The description and ids travel in the arguments bundle rather than in fields, so
     * onCreateDialog can read them again after the fragment is re-created, for example on
     * rotation. The dialog is shown through the given fragment's manager under a fixed tag.
     */
    public static void showDeleteDialog(Fragment fragment, String description, long[] ids) {
        DeleteConfirmDialog dialog = new DeleteConfirmDialog();
        Bundle args = new Bundle();
        args.putString("description", description);
        args.putLongArray("ids", ids);
        dialog.setArguments(args);
        dialog.show(fragment.getFragmentManager(), "DeleteConfirmDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("description"))
                .setPositiveButton(R.string.library_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The ids are read from the arguments when the button is clicked, so they
                        // come from the same bundle that survives re-creation.
                        MusicUtils.deleteTracks(getActivity(), getArguments().getLongArray("ids"));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
