package it.mimedex.iriday;

/**
 * Plain field holder; every field starts at its Java default.
 */
public class SyncRecord2 {
    String tag;
    String name;
    long timestamp;
    NotificationType request;
    int priority;
    Severity result;
    boolean enabled;
    boolean pending;
}
