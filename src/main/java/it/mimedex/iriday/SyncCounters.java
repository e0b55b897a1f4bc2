/*
 * Mutable holder for a sync run's total and failed counts and timestamp.
 */
package it.mimedex.iriday;

public class SyncCounters
{
    int total;
    int failed;
    long timestamp;
}
