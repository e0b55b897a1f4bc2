/*
 * Shows a single server notification in a dialog, found by id in the model of the hosting
 * ServerNotificationsActivity. show passes the id through the fragment arguments, and
 * onCreateDialog reads it back and fills the type icon, label, title, optional message and
 * timestamp. onResume tells the activity about a notification that is still unread, and onDetach
 * drops the reference to the activity.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.DateFormat;

/** Dialog per la lettura di una notifica del server */

public class NotificationReadDialogFragment extends DialogFragment {

    private static final String logTag = DebugUtils.makeLogTag("NotifReadDF");

    /**
     * Set in onCreateDialog and cleared in onDetach.
     */
    private ServerNotificationsActivity notificationsActivity;
    /**
     * Stays null when the id is not in the model. onResume checks for this.
     */
    private SyncRecord2 notification;

    /** Crea e mostra il dialog per la notifica indicata
     * @param notificationId l'id della notifica
     * @return Il fragment del dialog */
    public static NotificationReadDialogFragment show(final Activity activity, final int notificationId) {
        NotificationReadDialogFragment notificationsDialogFragment = new NotificationReadDialogFragment();

        Bundle args = new Bundle();
        args.putInt("notificationId", notificationId);
        notificationsDialogFragment.setArguments(args);

        notificationsDialogFragment.show(activity.getFragmentManager(), "ServerNotificationsReadDialogFragment");

        return notificationsDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // This cast means the host activity must be a ServerNotificationsActivity.
        notificationsActivity = (ServerNotificationsActivity)getActivity();
        notification = notificationsActivity.headless.model.notifications.notificationsById.get(getArguments().getInt("notificationId"));
        // The notification may no longer exist. onCreateDialog still has to return a Dialog, so an
        // empty one is returned after dismiss.
        if(notification == null) {
            dismiss();
            return builder.create();
        }

        View rootView = getActivity().getLayoutInflater().inflate(LayoutIds.notificationReadDialog, null);
        ImageView typeImageView = rootView.findViewById(ResourceIds.notificationTypeIcon);
        NotificationStyles.setIconForType(typeImageView, notification.type, notification.severity);
        TextView typeLabel = rootView.findViewById(ResourceIds.notificationTypeLabel);
        typeLabel.setText(NotificationStyles.getTypeLabel(notification.type, notification.severity));

        TextView titleView = rootView.findViewById(ResourceIds.notificationName);
        // The title is shown as plain text because toString drops the spans, while the message
        // keeps its formatting.
        titleView.setText(UiHelper.htmlToSpanned(notification.title).toString());

        TextView messageView = rootView.findViewById(ResourceIds.notificationTag);
        // TextUtils.isEmpty is true for both null and "", so a missing message hides the view and
        // leaves no empty space.
        if(TextUtils.isEmpty(notification.message))
            messageView.setVisibility(View.GONE);
        else {
            messageView.setText(UiHelper.htmlToSpanned(notification.message));
            messageView.setVisibility(View.VISIBLE);
        }

        TextView timestampView = rootView.findViewById(ResourceIds.notificationTimestamp);
        // The date uses the full style and the time uses the short style.
        timestampView.setText(TimeFormatter.formatDateTime(DateFormat.FULL, DateFormat.SHORT, notification.showingTimestamp));

        // A null listener is enough, because an AlertDialog button dismisses the dialog on click.
        builder.setView(rootView)
                .setPositiveButton(StringIds.dismissLabel, null);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDetach() {
        notificationsActivity = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume for as long as this object's isRead is false.
        if(notification != null && !notification.isRead)
            notificationsActivity.onDetailsClicked(notification.notificationId);
    }
}
