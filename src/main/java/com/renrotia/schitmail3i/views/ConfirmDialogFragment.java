/*
 * Shows a yes/no confirmation whose text comes from the "message" argument; yes acts according to
 * the "id" argument, and no just closes the dialog.
 */
package com.renrotia.schitmail3i.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.renrotia.schitmail3i.activity.MainActivity;
import com.renrotia.schitmail3i.util.AppConst;

public class ConfirmDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Arguments must be set before the dialog is shown, since both creation and the yes tap
        // read them.
        builder.setMessage(getArguments().getString("message"));
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only ACCOUNT_DELETE_ID has an action, so for any other id, yes just closes the
                // dialog. For this id the host must be a MainActivity, and the user is deleted
                // before the screen reloads.
                switch (getArguments().getInt("id")) {
                    case AppConst.ACCOUNT_DELETE_ID:
                        MainActivity activity = (MainActivity)getActivity();
                        activity.deleteUser();
                        activity.reload();
                        break;
                }
            }
        });
        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        return builder.create();
    }
}
