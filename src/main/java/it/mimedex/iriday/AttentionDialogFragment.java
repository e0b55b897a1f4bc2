/*
 * Builds an alert dialog with one OK button that shows the text from the "messaggio" argument,
 * rendered through UiHelper.htmlToSpanned into the dialog_message layout.
 */
package it.mimedex.iriday;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows the message passed in the "messaggio" argument.
 */
public class AttentionDialogFragment extends DialogFragment {
    private static final String TAG = DebugUtils.makeLogTag("AttenzioneDF");

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_message, null);
        // A null click listener still closes the dialog, because AlertDialog buttons dismiss it by
        // default.
        builder.setView(view).setPositiveButton(R.string.okButton, null);
        TextView txtView = view.findViewById(R.id.dialogMessageView);
        // The arguments bundle must be set before the dialog is created; a missing or null message
        // leaves the layout's own text in place.
        String msg = getArguments().getString("messaggio");
        if (msg != null) {
            txtView.setText(UiHelper.htmlToSpanned(msg));
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
}
