/*
 * Carries the user id, photo time and SyncKey of one upload.
 */
package it.mimedex.iriday.serverquery;

/**
 * "data" part of a user photo upload.
 */
public class Models$ToBeUploadedUserPhotoData {
    public Integer userId;
    public long photoTimestamp;
    public String syncKey;
}
