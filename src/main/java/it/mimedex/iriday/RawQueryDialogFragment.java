/*
 * Shows a debug dialog where the user types SQL text and either runs it as a raw query or uses it
 * as the where clause of a delete, both against IridayProvider's RAW_QUERY route. onCreateDialog
 * inflates the layout and wires the clear and run buttons to onClick, which dispatches to
 * runQuery. runQuery writes a header with a timestamp and the text, then either OK or the
 * exception message, colored by the outcome.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class RawQueryDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String logTag = DebugUtils.makeLogTag("RawQueryDF");


    private RadioButton rawQueryRadio;
    private TextView resultView;
    private EditText queryField;

    /**
     * The typed text becomes the where clause with no selection arguments; the provider's
     * RAW_QUERY handling decides which rows go.
     */
    private void deleteRows(String where) {
        MyApplication.getAppContext()
                .getContentResolver()
                .delete(IridayProvider.UriRoute.RAW_QUERY.getUri(), where, null);
    }

    private void runQuery() {
        resultView.setText("");
        String query = queryField.getText().toString();

        String messaggio;
        boolean isErrore;
        messaggio = DebugUtils.formatDateTime(System.currentTimeMillis()) + Constants.lineSeparator
                + Constants.lineSeparator
                + query + Constants.lineSeparator
                + Constants.lineSeparator;

        // Any exception from either path is caught and its message shown in place of OK; OK only
        // means nothing was thrown, since neither a row count nor query rows are displayed.
        try {
            // The radio button picks the action: checked runs the query, unchecked deletes.
            if (rawQueryRadio.isChecked()) {
                executeRawQuery(query);
            } else {
                //DELETE
                deleteRows(query);
            }

            messaggio += "OK";
            isErrore = false;
        } catch (Exception e) {
            Log.e(logTag, "", e);

            isErrore = true;
            messaggio += e.getMessage();
        }
        resultView.setText(messaggio);
        resultView.setTextColor(UiHelper.getColor(isErrore ? ResourceIds.text_error : ResourceIds.text_ok));
    }

    private void executeRawQuery(String query) {
        ContentResolver contentResolver= MyApplication.getAppContext().getContentResolver();
        Log.d(logTag, "##############");
        Log.d(logTag, query);
        Log.d(logTag, "----------------------------");
        // The query text is handed to DbDebug.dumpUri with this class's log tag; nothing from this
        // call is written to the dialog.
        DbDebug.dumpUri(logTag, contentResolver, IridayProvider.UriRoute.RAW_QUERY.getUri(), null, query, null, null);
        Log.d(logTag, "##############");
    }


    /**
     * Shows the dialog at once on the activity's fragment manager and returns it; no arguments are
     * set.
     */
    public static RawQueryDialogFragment showDialog(Activity activity) {
        RawQueryDialogFragment dialogFragment = new RawQueryDialogFragment();
        dialogFragment.show(activity.getFragmentManager(), "DebugRawQueryDialogFragment");
        return dialogFragment;
    }

    @Override
    public void onClick(View v) {
        // Clear empties both the input and the result area, while the run button triggers
        // runQuery.
        if (v.getId() == R.id.clear_button) {
            queryField.setText("");
            resultView.setText("");
        } else if (v.getId() == R.id.debug_query_ok) {
            this.runQuery();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        View view = inflater.inflate(R.layout.debug_raw_query, null);
        rawQueryRadio = view.findViewById(R.id.raw_query_radio);
        resultView = view.findViewById(R.id.query_result);
        queryField = view.findViewById(R.id.query_data);


        // These are plain views in the layout, not dialog buttons, so pressing run leaves the
        // dialog open for more queries.
        view.findViewById(R.id.clear_button).setOnClickListener(this);
        view.findViewById(R.id.debug_query_ok).setOnClickListener(this);

        // Only a negative button is added; it closes the dialog with no callback.
        builder.setView(view)
                .setNegativeButton(StringIds.cancel, null);
        return builder.create();
    }


}
