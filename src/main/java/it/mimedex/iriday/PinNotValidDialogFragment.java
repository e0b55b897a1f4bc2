/*
 * Shows a short message saying a PIN or a code was not valid, and closes it after dismissSeconds
 * seconds, on a tap on the message, on a tap outside, or when the host pauses. show() puts the
 * isPin flag into the arguments and adds the fragment under a fixed tag; onCreateDialog picks the
 * text from it and posts the timed dismiss on its own handler, which onPause clears.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Displays a message when PIN or code is invalid.
 */
public class PinNotValidDialogFragment extends DialogFragment {

    private static final String TAG = DebugUtils.makeLogTag("PinNotValidDF");

    private static int dismissSeconds = 3;
    private Handler handler;

    public static PinNotValidDialogFragment show(Activity activity, Boolean isPin) {
        PinNotValidDialogFragment dialog = new PinNotValidDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPin", isPin);
        dialog.setArguments(bundle);
        dialog.show(activity.getFragmentManager(), "PinNotValidDialogFragment");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.single_textview, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView txtView = view.findViewById(R.id.titleTxtV);
        // A missing flag reads as false and shows the code message.
        txtView.setText(getArguments().getBoolean("isPin", false) ? R.string.pinNotValidMessage :
            R.string.codeNotValidMessage);
        builder.setView(view);

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        handler = new Handler();
        // dismissSeconds 3 becomes 3000 ms; the long literal makes the product a long.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, dismissSeconds * 1000L);

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending runnable before dismiss keeps the timed dismiss from running after
        // this one.
        handler.removeCallbacksAndMessages(null);
        dismiss();
    }
}
