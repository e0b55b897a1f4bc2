/*
 * Shows an information dialog with the company name, device name, app version and the kind of
 * server in use, all read from the "authPrefs" preferences. The values appear only for a
 * registered device, judged by a non-empty deviceUuid. Otherwise every field is blank except the
 * fixed version text.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class InfoDialogFragment extends DialogFragment {

    private static final String TAG = DebugUtils.makeLogTag("Info");

    public static InfoDialogFragment show(Activity activity) {
        InfoDialogFragment dialog = new InfoDialogFragment();

        dialog.show(activity.getFragmentManager(), "InfoDialogFragment");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity()
                    .getLayoutInflater()
                    .inflate(LayoutIds.dialogInfo, null);
            // A null listener on the positive button means OK only dismisses the dialog.
            builder.setView(view).setPositiveButton(StringIds.okLabel, null);

        TextView infoCompanyName = view.findViewById(ViewIds.infoCompanyName);
        TextView infoDeviceName = view.findViewById(ViewIds.infoDeviceName);
        TextView infoVersionHeader = view.findViewById(ViewIds.infoVersionHeader);
        TextView infoApiUrl = view.findViewById(ViewIds.infoApiUrl);

        String customerName = "";
        String deviceName = "";
        String apiUrlString = "";

        Context appContext = MyApplication.getAppContext();
        SharedPreferences prefs = appContext.getSharedPreferences("authPrefs", Context.MODE_PRIVATE);
        String deviceUuid = prefs.getString("deviceUuid", null);

        // TextUtils.isEmpty treats a missing preference (null) and an empty string alike, as an
        // unregistered device.
        if (!TextUtils.isEmpty(deviceUuid)) {
            customerName = prefs.getString("companyName", "");
            deviceName = prefs.getString("deviceName", "");

            boolean isApiUrlCustom = prefs.getBoolean("isapiUrlCustom", false);

            // Only a label is shown, custom or default, never the server address itself.
            apiUrlString = isApiUrlCustom ? getString(StringIds.customServerLabel) : getString(StringIds.defaultServerLabel);
        }

        infoCompanyName.setText(customerName);
        infoDeviceName.setText(deviceName);
        // The version text is a fixed literal, not read from the installed package.
        infoVersionHeader.setText("v. 4.5.4");
        infoApiUrl.setText(apiUrlString);

        return builder.create();
    }

}
