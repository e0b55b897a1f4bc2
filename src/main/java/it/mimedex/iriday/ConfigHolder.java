package it.mimedex.iriday;

/**
 * Holds the listener given at construction; worker starts null.
 */
public class ConfigHolder {
    AlertPosition listener;
    SyncRecord2 worker;
    public ConfigHolder(AlertPosition listener) {
        this.listener = listener;
    }
}
