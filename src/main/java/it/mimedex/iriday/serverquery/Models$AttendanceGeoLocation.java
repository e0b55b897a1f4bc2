/*
 * Ties a location fix to an attendance by type, user id and reference timestamp, with optional
 * coordinates, accuracies, motion data and notes.
 */
package it.mimedex.iriday.serverquery;

/**
 * Boxed fields stay null, and out of the JSON, when their column is NULL.
 */
public class Models$AttendanceGeoLocation {
    public int typeId;
    public int refUserId;
    public long refTimestamp;
    public Double latitude;
    public Double longitude;
    public Float horizontalAccuracy;
    public Double altitude;
    public Float verticalAccuracy;
    public Float bearing;
    public Float bearingAccuracy;
    public Float speed;
    public Float speedAccuracy;
    public Long timestamp;
    public String notes;
}
