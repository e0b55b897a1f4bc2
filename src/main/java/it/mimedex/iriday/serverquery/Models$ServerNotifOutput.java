/*
 * Sends single read states and set-all-read requests, with the API version and the last sync time.
 */
package it.mimedex.iriday.serverquery;

import java.util.ArrayList;

/**
 * Body of the notifications sync request. Null lists are left out of the JSON.
 */
public class Models$ServerNotifOutput {
    public int apiVersion;
    public long lastSyncTime;
    public ArrayList<Models$ServerNotifReadOutput> notificationsRead;
    public ArrayList<Models$ServerNotifSetAllReadRequest> setAllReadRequests;
}
