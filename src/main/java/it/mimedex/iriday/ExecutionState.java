/*
 * Execution lifecycle states; ONGOING, EXECUTED and FINALIZED count as ongoing-or-succeeded.
 */
package it.mimedex.iriday;

public enum ExecutionState
{
    NOT_EXECUTED,
    ONGOING,
    EXECUTED,
    FINALIZED,
    CANCELLED;

    public boolean isOngoingOrSucceeded() { return ordinal() != NOT_EXECUTED.ordinal() && ordinal() != CANCELLED.ordinal(); }
}
