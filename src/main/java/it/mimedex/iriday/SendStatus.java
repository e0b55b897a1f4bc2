/*
 * Two send states: PENDING before sending and SENT after.
 */
package it.mimedex.iriday;

public enum SendStatus {
    PENDING,
    SENT
}
