/*
 * Six plain enum constants with no fields or methods of their own.
 */
package it.mimedex.iriday.serverquery;

public enum SyncStatus {
    RISPOSTA_NEGATIVA,
    RISPOSTA_POSITIVA,
    CONNESSIONE_ASSENTE,
    JSON_PARSE_ERROR,
    ERRORE_SOFT,
    ERRORE_HARD
}
