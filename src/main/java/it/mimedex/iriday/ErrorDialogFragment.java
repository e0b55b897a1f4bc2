/*
 * Shows a message in a dialog with a single confirm button. The message is passed as fragment
 * arguments, so the framework can rebuild the fragment with the same text. Confirming and
 * cancelling both end in onDismissed, which does nothing here and can be overridden.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class ErrorDialogFragment extends DialogFragment {
    /** 
     * Il tag utilizzato per la classe nei messaggi di log.
     */
    private static final String TAG = DebugUtils.makeLogTag("InsuccDiag");
    /**
     * Resolves the string resource through the activity, then shows it the same way showMessage
     * does.
     */
    public static ErrorDialogFragment showById(Activity activity, int stringId, int id){
        return showMessage(activity, activity.getString(stringId), id);
    }
    /**
     * Crea e mostra il dialogo con il messaggio indicato.
     */
    public static ErrorDialogFragment showMessage(Activity activity, String message, int id){
        ErrorDialogFragment df = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("messaggio", message);
        args.putInt("dialogId", id);
        df.setArguments(args);
        // Each call adds a new fragment under the same tag, so two calls show two dialogs.
        df.show(activity.getFragmentManager(), "InsuccessoDialogFragment");
        return df;
    }

    void onDismissed(){}
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancellation, such as pressing Back, reaches here, so it is reported the same way as a
        // confirm.
        onDismissed();
        super.onCancel(dialog);
    }
    /**
     * Crea la finestra con il messaggio passato negli argomenti.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog
        // layout
        View view = inflater.inflate(LayoutIds.dialogMessage, null);

        builder.setView(view)
                .setPositiveButton(StringIds.confirmLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onDismissed();
                    }
                });
        String message = getArguments().getString("messaggio");
        TextView textView = view.findViewById(ResourceIds.dialogMessageView);
        textView.setText(message);
        Dialog dialog = builder.create();
        // A touch outside does not close the dialog, so it ends only through the button or a
        // cancel such as Back.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
