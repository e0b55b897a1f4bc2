package it.mimedex.iriday;

/**
 * Sync state of local records; one value at a time.
 */
public enum SyncStatus {
    /**
     * Nessun record è da sincronizzare
     */
    ALL_SYNCED,
    /**
     * Esistono record non sincronizzati
     */
    TO_BE_SYNCED,
    /**
     * Sincronizzazione in corso
     */
    SYNCING,
    /**
     * Errore nella sincronizzazione
     */
    ERROR,
}
