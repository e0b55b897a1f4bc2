/*
 * Shows a dialog with a live clock, the stored state of the main sync and, when
 * NotificationStyles.isAvailable, the server-notifications sync. onCreateDialog inflates the body,
 * restarts the clock updater and calls refreshViews. refreshViews builds a fresh sync manager for
 * each section and hands it to bindSyncState. bindSyncState reads the stored result, the running
 * flag and the timestamps, and sets the title color, status text, error subtitle and sync times.
 * onPause stops the clock.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;

public class SyncDialogFragment extends DialogFragment {

    private View mainSyncView;
    private View serverSyncView;
    private ClockTextUpdater clockUpdater;

    /**
     * Attaches the dialog under a fixed tag through the activity's fragment manager and returns
     * the instance, on which refreshViews can later be called.
     */
    public static SyncDialogFragment show(Activity activity) {
        SyncDialogFragment dialog = new SyncDialogFragment();
        dialog.show(activity.getFragmentManager(), "SyncDialogFragment");
        return dialog;
    }

    private void bindSyncState(View body, SyncManager sync, int titleId) {
        SyncResult result = sync.getResult();
        // A running sync overrides the stored result: the status shows syncing in the accent
        // color, and no error subtitle appears.
        boolean syncing = sync.getSyncContext().getSincronizzazioneInCorso().isActive();
        int statusString = StringIds.defaultStatusText, colorResource = ColorUtils.colorNeutral;
        Integer errorMessage = null;
        if (syncing) {
            statusString = StringIds.syncingStatusText;
            colorResource = ColorUtils.colorAccent;
        }
        else {
            // Success and offline have their own status text and no subtitle. Every other result
            // shows its message resource as the subtitle. For example, DATABASE_ERROR keeps the
            // default status text, takes the error color and shows databaseFailureMessage.
            if (result != SyncResult.SUCCESSO && result != SyncResult.CONNESSIONE_ASSENTE)
                errorMessage = result.getErrorMessageResId();
            switch (result) {
                case SUCCESSO:
                    statusString = StringIds.successStatusText;
                    colorResource =  ColorUtils.colorSuccess;
                    break;
                case CONNESSIONE_ASSENTE:
                    statusString = StringIds.offlineStatusText;
                    colorResource =  ColorUtils.colorInfo;
                    break;
                case LOCAL_ERROR:
                case PARSE_EXCEPTION:
                case DATABASE_ERROR:
                    colorResource = ColorUtils.colorError;
                    break;
                default:
                    // NULL, IO_EXCEPTION, INTERNAL_SERVER_ERROR, UNAUTHORIZED, DISPOSITIVO_NON_REGISTRATO
                    break;
            }
        }

        // colorResource is a resource id; this resolves it to an actual color value through the
        // application context.
        int color = ContextCompat.getColor(MyApplication.getAppContext(),colorResource);
        TextView titleView = body.findViewById(ResourceIds.syncTitleTextView);
        titleView.setText(titleId);
        titleView.setBackgroundColor(color);
        TextView textView = body.findViewById(ResourceIds.syncStatusTextView);
        textView.setText(statusString);
        textView.setTextColor(color);
        if (errorMessage != null) {
            ((TextView) body.findViewById(ResourceIds.subtitleTextView)).setText(errorMessage);
            body.findViewById(ResourceIds.subtitleTextView).setVisibility(View.VISIBLE);
        }
        else {
            body.findViewById(ResourceIds.subtitleTextView).setVisibility(View.GONE);
        }

        long lastTimestamp = sync.getLastTimestamp();
        // 0 is the default when setServerTime has never stored lastTimestamp, and it is shown as
        // noTimestampText.
        String formatted = lastTimestamp != 0 ? TimeFormatter.formatDateTime(DateFormat.FULL, DateFormat.MEDIUM, lastTimestamp) : getString(StringIds.noTimestampText);
        TextView tv = body.findViewById(ResourceIds.lastSyncTextView);
        tv.setText(formatted);

        // The failure time appears only for a non-success result while no sync runs, once a sync
        // has failed.
        if (result != SyncResult.SUCCESSO && !syncing && sync.getFailTimestamp() != 0) {
            ((TextView) body.findViewById(ResourceIds.failTimestampTextView)).setText(TimeFormatter.formatDateTime(DateFormat.FULL, DateFormat.MEDIUM, sync.getFailTimestamp()));
            body.findViewById(ResourceIds.failTimestampLabel).setVisibility(View.VISIBLE);
            body.findViewById(ResourceIds.failTimestampTextView).setVisibility(View.VISIBLE);
        }
        else {
            body.findViewById(ResourceIds.failTimestampLabel).setVisibility(View.GONE);
            body.findViewById(ResourceIds.failTimestampTextView).setVisibility(View.GONE);
        }
    }

    public void refreshViews() {
        // MainSyncManager keeps no instance state and reads everything from its type's shared
        // preferences, so a new instance sees the current stored values.
        bindSyncState(mainSyncView, new MainSyncManager(), StringIds.mainSyncTitle);
        if (NotificationStyles.isAvailable()) {
            serverSyncView.setVisibility(View.VISIBLE);
            bindSyncState(serverSyncView, new NotifSyncUtils(), StringIds.serverSyncTitle);
        }
        else
            serverSyncView.setVisibility(View.GONE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View body = inflater.inflate(LayoutIds.syncDialog, null);
        TextView timeView = body.findViewById(ResourceIds.progressTextView);
        TextView dateView = body.findViewById(ResourceIds.messageTextView);
        // Any previous updater is stopped before its replacement starts, so two never update these
        // views at once.
        if (clockUpdater != null)
            clockUpdater.stop();
        clockUpdater = new ClockTextUpdater(timeView, DateFormat.MEDIUM, dateView, DateFormat.MEDIUM);
        clockUpdater.start();

        mainSyncView = body.findViewById(ResourceIds.mainSyncLayout);
        serverSyncView = body.findViewById(ResourceIds.serverSyncLayout);
        refreshViews();


        // A null listener on the positive button keeps the default action, which closes the
        // dialog.
        builder.setView(body)
                // Add action buttons
                .setPositiveButton(StringIds.dismissButtonText, null);

        // Tell the Alert Dialog Builder to create the AlertDialog using the builder arguments.
        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The clock is restarted only by a new onCreateDialog, so it stays stopped if the dialog
        // comes back without being recreated.
        clockUpdater.stop();

    }
}
