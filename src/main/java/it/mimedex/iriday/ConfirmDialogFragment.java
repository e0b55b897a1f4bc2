/*
 * Shows a confirmation dialog and reports the user's choice to the hosting activity through
 * ConfirmDialogListener. The factories store the title, message, button labels, a request code and
 * a caller bundle in the fragment arguments. onCreateDialog builds the view from those arguments.
 * Every outcome calls onConfirmResult with the same request code and bundle, so the host can tell
 * its dialogs apart. The host activity must implement the listener or attaching fails.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class ConfirmDialogFragment extends DialogFragment {

    ConfirmDialogListener listener;

    /**
     * A title id of zero or less means no title. The message and label ids are always resolved, so
     * they must be valid.
     */
    public static ConfirmDialogFragment showConfirmDialogRes(Activity activity, int titolo, int messaggio, int labelPositiva, int labelNegativa, int requestCode, Bundle passedBundle) {
        return showConfirmDialog(activity, titolo > 0 ? activity.getString(titolo) : null, activity.getString(messaggio), activity.getString(labelPositiva), activity.getString(labelNegativa), requestCode, passedBundle);
    }

    public static ConfirmDialogFragment showConfirmDialog(Activity activity, String titolo, String messaggio, String labelPositiva, String labelNegativa, int requestCode, Bundle passedBundle) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("titolo", titolo);
        arguments.putString("messaggio", messaggio);
        arguments.putString("labelPositiva", labelPositiva);
        arguments.putString("labelNegativa", labelNegativa);
        arguments.putInt("requestCode", requestCode);
        arguments.putBundle("passedBundle", passedBundle);
        fragment.setArguments(arguments);
        fragment.show(activity.getFragmentManager(), "ConfermaDialogFragment");

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener gets a ClassCastException whose message
            // names the activity.
            listener = (ConfirmDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " deve implementare ConfermaDialogFragmentListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancellation is reported the same way as the negative button, with RESULT_CANCELED.
        listener.onConfirmResult(getArguments().getInt("requestCode"), Activity.RESULT_CANCELED, getArguments().getBundle("passedBundle"));
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(LayoutIds.confirmDialogLayout, null);
        // With a null title the layout's own title text is left as it is.
        if (getArguments().getString("titolo") != null) {
            ((TextView) dialogView.findViewById(ResourceIds.dialogTitleView)).setText(getArguments().getString("titolo"));
        }
        ((TextView) dialogView.findViewById(ResourceIds.dialogMessageView)).setText(UiHelper.htmlToSpanned(getArguments().getString("messaggio")));
        // Back presses and outside touches do not dismiss the dialog, so results normally come
        // from the two buttons.
        setCancelable(false);
        builder.setView(dialogView)
                .setPositiveButton(getArguments().getString("labelPositiva"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ConfirmDialogFragment.this.dismiss();
                        // The positive result code is 1, which differs from Activity.RESULT_OK
                        // (-1). Listeners must compare against 1.
                        listener.onConfirmResult(getArguments().getInt("requestCode"), 1, getArguments().getBundle("passedBundle"));
                    }
                })
                .setNegativeButton(getArguments().getString("labelNegativa"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ConfirmDialogFragment.this.dismiss();
                        listener.onConfirmResult(getArguments().getInt("requestCode"), Activity.RESULT_CANCELED, getArguments().getBundle("passedBundle"));
                    }
                });
        return builder.create();
    }

    @Override
    public void onDetach() {
        // Clearing the reference keeps the fragment from holding the detached activity.
        listener = null;
        super.onDetach();
    }

    public interface ConfirmDialogListener {
        void onConfirmResult(int requestCode, int resultCode, Bundle passedBundle);
    }

}
