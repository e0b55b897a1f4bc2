package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Visualizza in overlay la richiesta di una password e ne verifica l'hash SHA-1
 */
public class PasswordEntryDialogFragment extends DialogFragment {
    /**
     * Set from the host activity in onAttach and cleared in onDetach.
     */
    PasswordEntryListener listener;

    EditText passwordField;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param requestCode Identifica l'azione che l'utente sta richiedendo, da passare al listener che gestirà la risposta.
     * @return A new instance of fragment PasswordEntryDialogFragment.
     */
    public static PasswordEntryDialogFragment newInstanceFromResource(Activity context, int requestCode, int fromResource) {
        // The string resource must hold the expected SHA-1 hash, not the password.
        return newInstance(context, requestCode, context.getString(fromResource));
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param requestCode Identifica l'azione che l'utente sta richiedendo, da passare al listener che gestirà la risposta.
     * @return A new instance of fragment PasswordEntryDialogFragment.
     */
    public static PasswordEntryDialogFragment newInstance(Activity context, int requestCode, String passwordSha1Hash) {
        // Also shows the dialog, so callers get a fragment already on screen. Values go in the
        // arguments so they survive recreation.
        PasswordEntryDialogFragment fragment = new PasswordEntryDialogFragment();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("passwordSha1Hash", passwordSha1Hash);
        fragment.setArguments(args);
        fragment.show(context.getFragmentManager(), "PasswordEntryDialogFragment");
        return fragment;
    }

    public interface PasswordEntryListener {
        void onPasswordAccepted(int requestCode);

        void onPasswordChanged();
    }


    void verifyPassword() {
        // Compared as strings against the stored hash, so its format must match what
        // StringUtils.sha1 returns; a null hash is always rejected.
        String candidato = StringUtils.sha1(passwordField.getText().toString());
        if (candidato != null && candidato.equals(getArguments().getString("passwordSha1Hash"))) {
            // Dismissed first, then the listener gets the requestCode from the arguments. A wrong
            // password keeps the dialog open with an error on the field.
            dismiss();
            listener.onPasswordAccepted(getArguments().getInt("requestCode"));
        } else {
            passwordField.setError(getString(StringIds.wrong_password));
        }
    }


    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // The host activity must implement PasswordEntryListener, otherwise attaching fails.
            listener = (PasswordEntryListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " deve implementare ConfermaDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View layout = inflater.inflate(R.layout.layout_password_entry, null);

        passwordField = (EditText) layout.findViewById(R.id.password_entry);
        passwordField.requestFocus();

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Guarded because the listener is null once the fragment is detached.
                if (listener!=null)listener.onPasswordChanged();
            }
        });


        setCancelable(false);
        //evita che il dialog possa essere chiuso senza scegliere

        builder.setView(layout)
                .setPositiveButton(StringIds.ok, null)
                .setNegativeButton(StringIds.cancel, null);

        AlertDialog d = builder.create();
        d.show();
        // override positive action here
        d.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes only when verifyPassword accepts the password.
                        PasswordEntryDialogFragment.this.verifyPassword();
                    }
                });

        // Together with setCancelable(false), taps outside the dialog do not close it.
        d.setCanceledOnTouchOutside(false);

        return d;
    }

    @Override
    public void onDetach() {
        // Dropped so the fragment keeps no reference to the detached activity.
        listener=null;
        super.onDetach();
    }
}
