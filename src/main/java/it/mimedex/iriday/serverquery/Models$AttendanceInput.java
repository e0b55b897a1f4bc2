/*
 * Carries the user, the entry time and the server's id of one open attendance.
 */
package it.mimedex.iriday.serverquery;

/**
 * An open attendance sent by the server. With no entryTimestamp the user only loses the old rows.
 */
public class Models$AttendanceInput {
    public int userId;
    public Long entryTimestamp;
    public Integer serverAttendanceId;
}
