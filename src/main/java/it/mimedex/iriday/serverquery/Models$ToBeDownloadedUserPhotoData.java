/*
 * Identifies the photo by document id and SyncKey, with the owning user and photo time.
 */
package it.mimedex.iriday.serverquery;

/**
 * A user photo the device has to download.
 */
public class Models$ToBeDownloadedUserPhotoData {
    public Integer documentId;
    public String syncKey;
    public long photoTimestamp;
    public int userId;
}
