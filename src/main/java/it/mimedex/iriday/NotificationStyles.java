/*
 * Maps a notification's type and severity to a label string resource and to an icon with a tint
 * color, and counts a user's unread notifications through the content provider. getTypeLabel and
 * setIconForType branch on type the same way. For SYSTEMNOTIFICATION they choose by severity, and
 * for every other type severity is ignored. isAvailable returns a constant true.
 */
package it.mimedex.iriday;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ImageView;

/** Metodi statici per etichette, icone e conteggio delle notifiche del server */
public abstract class NotificationStyles {

    /**
     * Types without a case keep ordinaryNotificationLabel. Switching on an enum throws
     * NullPointerException when it is null, so notificationType must be non-null, and severity
     * must be non-null whenever the type is SYSTEMNOTIFICATION.
     */
    public static int getTypeLabel(NotificationType notificationType, Severity severity) {
        int resId = StringIds.ordinaryNotificationLabel;

        switch(notificationType) {
            case ORDER:
                resId = StringIds.orderLabel;
                break;
            case MAILLOG:
                resId = StringIds.mailLogLabel;
                break;
            case REMINDER:
                resId = StringIds.reminderLabel;
                break;
            case INFO:
                resId = StringIds.infoLabel;
                break;
            case SYSTEMNOTIFICATION:
                // WARNING and DANGER share warningLabel. Any other severity, SUCCESS aside, falls
                // back to infoLabel.
                switch(severity) {
                    case SUCCESS:
                        resId = StringIds.successLabel;
                        break;
                    case WARNING:
                        resId = StringIds.warningLabel;
                        break;
                    case DANGER:
                        resId = StringIds.warningLabel;
                        break;
                    default:
                        resId = StringIds.infoLabel;
                }
                break;
            // Both understock variants share one label.
            case UNDERSTOCK:
            case UNDERSTOCK_NOMATERIAL:
                resId = StringIds.understockLabel;
                break;
            case RECURRENCE:
                resId = StringIds.recurrenceLabel;
                break;
            case TICKET:
                resId = StringIds.ticketLabel;
                break;
            case DEADLINE:
                resId = StringIds.deadlineLabel;
                break;
            case COMPLETE:
                resId = StringIds.completeLabel;
                break;
            case STOP:
                resId = StringIds.stopLabel;
                break;
        }

        return resId;
    }

    public static int queryUnreadCount(final ContentResolver contentResolver, int userId) {

        // The limit=1 parameter is handed to the provider. Either way, only the first row is read
        // below.
        Uri uri = IridayProvider.UriRoute.VNOTIFICATION_USER_SERVER_DATA.getUri().buildUpon().appendQueryParameter("limit", "1").build();
        String[] projection = new String[]{"Unreads"};
        // userId is an int, so concatenating it yields a plain numeric comparison. No selection
        // arguments are needed.
        String selection = "UserId = " + userId;
        // The count stays 0 when the query returns null or no rows.
        int unreadCount = 0;

        Cursor fetchedUserData = null;
        try {
            fetchedUserData = contentResolver.query(uri, projection, selection, null, null);
            // Column 0 is Unreads, the only projected column.
            if(fetchedUserData != null && fetchedUserData.moveToNext())
                unreadCount = fetchedUserData.getInt(0);

        } finally {
            // The finally block closes the cursor even if reading it throws.
            if(fetchedUserData != null)
                fetchedUserData.close();
        }

        return unreadCount;
    }

    public static boolean isAvailable() {
        return true;
    }

    /**
     * Types without a case get the default icon with the colorWarning tint. INFO changes only the
     * icon, so it also keeps the colorWarning tint.
     */
    public static void setIconForType(final ImageView imageView, final NotificationType type, final Severity severity) {
        int resId = ResourceIds.defaultNotificationIcon;
        int colorId = ResourceIds.colorWarning;

        switch(type) {
            case REMINDER:
                resId = ResourceIds.reminderIcon;
                colorId = ResourceIds.colorWarning;
                break;
            case INFO:
                resId = ResourceIds.infoIcon;
                break;
            case SYSTEMNOTIFICATION:
                // Example: SYSTEMNOTIFICATION with DANGER gives warningIcon tinted with
                // colorDanger, while getTypeLabel gives warningLabel for the same pair.
                switch(severity) {
                    case SUCCESS:
                        resId = ResourceIds.successIcon;
                        colorId = ResourceIds.colorSuccess;
                        break;
                    case WARNING:
                        resId = ResourceIds.warningIcon;
                        colorId = ResourceIds.colorWarning;
                        break;
                    case DANGER:
                        resId = ResourceIds.warningIcon;
                        colorId = ResourceIds.colorDanger;
                        break;
                    default:
                        resId = ResourceIds.infoIcon;
                        colorId = ResourceIds.colorInfo;
                }
                // This branch applies its result and returns here, with the same effect as
                // breaking to the shared lines at the end.
                imageView.setImageResource(resId);
                UiHelper.tintImage(imageView, colorId);
                return;

            case TICKET:
                resId = ResourceIds.ticketIcon;
                colorId = ResourceIds.colorSuccess;
                break;
            case RECURRENCE:
                resId = ResourceIds.recurrenceIcon;
                colorId = ResourceIds.colorDanger;
                break;
            case ORDER:
                resId = ResourceIds.orderIcon;
                colorId = ResourceIds.colorOrder;
                break;
            case MAILLOG:
                resId = ResourceIds.mailLogIcon;
                colorId = ResourceIds.colorAlert;
                break;
            case DEADLINE:
                resId = ResourceIds.deadlineIcon;
                colorId = ResourceIds.colorAlert;
                break;
            case COMPLETE:
                resId = ResourceIds.completeIcon;
                colorId = ResourceIds.colorComplete;
                break;
            case STOP:
                resId = ResourceIds.stopIcon;
                colorId = ResourceIds.colorDanger;
                break;
            case UNDERSTOCK:
            case UNDERSTOCK_NOMATERIAL:
                resId = ResourceIds.understockIcon;
                colorId = ResourceIds.colorWarning;
                break;
        }

        imageView.setImageResource(resId);
        UiHelper.tintImage(imageView, colorId);
    }
}
