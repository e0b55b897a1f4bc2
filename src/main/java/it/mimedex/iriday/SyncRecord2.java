/*
 * Holds one notification's data: text, display timestamp, type, id, severity and flags.
 */
package it.mimedex.iriday;

public class SyncRecord2 {
    String message;
    String title;
    long showingTimestamp;
    NotificationType type;
    int notificationId;
    Severity severity;
    boolean isRead;
    boolean isServerLast;
}
