package it.mimedex.iriday;

/**
 * New records start PENDING with zero retries.
 */
public class SyncRecord {
   int recordId;
   long timestamp;
   SendStatus state = SendStatus.PENDING;
   int retryCount;
}
