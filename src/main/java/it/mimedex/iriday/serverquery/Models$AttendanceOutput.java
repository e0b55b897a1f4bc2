/*
 * Carries one attendance's entry time; exit time and server id may be null.
 */
package it.mimedex.iriday.serverquery;

public class Models$AttendanceOutput {
    public long entryTimestamp;
    public Long exitTimestamp;
    public Integer serverAttendanceId;
}
