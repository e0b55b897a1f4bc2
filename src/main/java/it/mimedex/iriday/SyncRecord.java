package it.mimedex.iriday;

/**
 * New records start PENDING.
 */
public class SyncRecord {
   int userId;
   long timestamp;
   SendStatus state = SendStatus.PENDING;
   int topNotificationId;
}
