/*
 * Pairs a sync status with its result, starting as TO_BE_SYNCED with SyncResult.NULL.
 */
package it.mimedex.iriday;

public class SyncStatus2 {
    SyncStatus syncStatus = SyncStatus.TO_BE_SYNCED;
    SyncResult syncError = SyncResult.NULL;
}
