package it.mimedex.iriday;

/**
 * Holds the row type given at construction; notification starts null.
 */
public class ConfigHolder {
    AlertPosition rowType;
    SyncRecord2 notification;
    public ConfigHolder(AlertPosition rowType) {
        this.rowType = rowType;
    }
}
