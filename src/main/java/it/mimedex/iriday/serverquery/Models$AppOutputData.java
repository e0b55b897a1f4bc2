/*
 * Carries the body the device sends on the main sync: API version, last sync time, device
 * identity, attendances and their geolocations.
 */
package it.mimedex.iriday.serverquery;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Body of the main sync request. Null fields are left out of the JSON.
 */
public class Models$AppOutputData {
    public int apiVersion;
    public long lastSyncTime;
    /**
     * Boxed, so it can be left null and unsent instead of being sent as false.
     */
    public Boolean resyncRemoteSettings;
    public String fcmToken;
    public String deviceModel;
    // Attendances by user id; starts empty because the sync fills it before deciding to drop it.
    public HashMap<Integer, ArrayList<Models$AttendanceOutput>> attendances = new HashMap<>();
    /**
     * Null unless set, so by default no geolocation list is sent.
     */
    public ArrayList<Models$AttendanceGeoLocation> attendanceGeoLocations;
}
