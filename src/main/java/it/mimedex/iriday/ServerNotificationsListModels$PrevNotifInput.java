/*
 * Gson model for one earlier notification from the server, adding the user's read state and the
 * last-notification flag to the base fields.
 */
package it.mimedex.iriday;

import androidx.annotation.Keep;

import it.mimedex.iriday.serverquery.Models$ServerNotification;

// Modelli per scarico notifiche precedenti
@Keep
public class ServerNotificationsListModels$PrevNotifInput extends Models$ServerNotification {
    public int userId;
    public boolean isRead;
    public Long readTimestamp;
    public boolean isLast;
}
