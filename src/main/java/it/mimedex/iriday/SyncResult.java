package it.mimedex.iriday;

/** è un {@link Enum} che indica il tipo di errore ritornato al client in risposta ad una chiamata delle web api
 */

public enum SyncResult {
    /**
     * SyncManager persists the ordinal under "esito", so constants must keep their order and new
     * ones go at the end.
     */
    NULL,//Questo stato indica che il risultato non è stato ancora ricevuto
    SUCCESSO,//e.g., 200
    CONNESSIONE_ASSENTE,//connessione assente
    IO_EXCEPTION,//e.g., eccezione del servizio web
    INTERNAL_SERVER_ERROR,//errore 500!
    UNAUTHORIZED,//errore 401!
    DISPOSITIVO_NON_REGISTRATO,//device non registrato!
    PARSE_EXCEPTION,//errore di parsing della risposta
    DATABASE_ERROR,//errore sulla base di dati
    LOCAL_ERROR;//errore locale


    public static SyncResult getFromStatusCode(int statusCode) {
        switch (statusCode) {
            case 200: return SUCCESSO;
            case 500: return INTERNAL_SERVER_ERROR;
            case 401: return UNAUTHORIZED;
            // 1000 maps to CONNESSIONE_ASSENTE. Any code not listed, including other 2xx codes,
            // becomes IO_EXCEPTION.
            case 1000: return CONNESSIONE_ASSENTE;
            default: return IO_EXCEPTION;
        }
    }


    /**
     * Only SUCCESSO returns null. NULL and DISPOSITIVO_NON_REGISTRATO fall to the generic message.
     */
    public Integer getErrorMessageResId() {
        switch (this) {
            case CONNESSIONE_ASSENTE: return StringIds.offlineStatusText;
            case IO_EXCEPTION: return StringIds.ioErrorMessage;
            case INTERNAL_SERVER_ERROR: return StringIds.internalServerErrorMessage;
            case UNAUTHORIZED: return StringIds.unauthorizedMessage;
            case DATABASE_ERROR: return StringIds.databaseFailureMessage;
            case PARSE_EXCEPTION: return StringIds.parseErrorMessage;
            case LOCAL_ERROR: return StringIds.localErrorMessage;
            case SUCCESSO: return null;
            default: return StringIds.genericErrorMessage;
        }
    }
}
