/*
 * Shows a modal camera-error dialog and reports its end to the hosting activity, which must
 * implement CameraErrorDialogFragmentListener. Both the OK button and a cancel (back key or touch
 * outside) call onCameraErrorAcknowledged. The listener is bound in onAttach and cleared in
 * onDetach, so callbacks reach the activity only while the fragment is attached.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class CameraErrorDialogFragment extends DialogFragment {

    private static final String TAG = DebugUtils.makeLogTag("CameraError");

    public interface CameraErrorDialogFragmentListener {
        void onCameraErrorAcknowledged();
    }

    CameraErrorDialogFragmentListener listener;

    public static CameraErrorDialogFragment show(Activity activity) {
        CameraErrorDialogFragment dialog = new CameraErrorDialogFragment();
        dialog.show(activity.getFragmentManager(), "CameraErrorDialogFragment");
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails for a host that does not implement the listener; the rethrown
            // exception includes the activity's text so the host in error can be identified.
            listener = (CameraErrorDialogFragmentListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " deve implementare CameraErrorDialogFragmentListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener is told before the framework's own cancel handling runs.
        listener.onCameraErrorAcknowledged();
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(getActivity()
                    .getLayoutInflater()
                    .inflate(LayoutIds.dialogCameraError, null))
                .setPositiveButton(StringIds.okLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        listener.onCameraErrorAcknowledged();
                    }
                });

        return builder.create();
    }

    @Override
    public void onDetach() {
        // Dropping the reference keeps the fragment from holding on to an activity it has left.
        listener = null;
        super.onDetach();
    }

}
