/*
 * Builds the change-log alert dialog from string ids and shows it under a fixed fragment tag.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows the change log, with an OK button that only closes the dialog.
 */
public class ChangeLogDialogFragment extends DialogFragment {

    /**
     * Shows the dialog through the activity's framework FragmentManager under the tag
     * "ChangeLogDialogFragment". AppMenuTest finds it again by that same tag.
     */
    public static ChangeLogDialogFragment show(Activity activity) {
        ChangeLogDialogFragment dialog = new ChangeLogDialogFragment();
        dialog.show(activity.getFragmentManager(), "ChangeLogDialogFragment");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() supplies the context, so this runs only while the fragment is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringIds.changeLogTitle)
                .setMessage(StringIds.changeLogMessage)
                .setPositiveButton(StringIds.ok, null);
        return builder.create();
    }
}
