package it.mimedex.iriday;

import android.content.Context;
import android.content.SharedPreferences;

import it.mimedex.iriday.serverquery.TokenQuery;

import java.util.UUID;

/** Metodi statici per la gestione del dispositivo e del token di autenticazione */
public abstract class AuthStatics {

    private static final String logTag = DebugUtils.makeLogTag("AuthStatics");

    // ============================================= AUTORIZZAZIONE AL SERVER =============================================

    public static String toBearerHeader(String token) { return "Bearer " + token; }

    /** Cancella il device uuid da SharedPreferences.
     * Invocato da getToken in caso di token rifiutato. */
    public static void clearDeviceUuid() {
        // commit() writes to disk synchronously, so the removal is persisted before getToken goes
        // on to throw TokenRejectedException.
        SharedPreferences.Editor editor = MyApplication.getAppContext().getSharedPreferences("authPrefs", Context.MODE_PRIVATE).edit();
        editor.remove("deviceUuid");
        editor.commit();
    }

    /** Genera un unique ID per questo device. */
    public static String createDeviceUuid() {
        // Each call returns a fresh value: the resource prefix followed by a random UUID. It is
        // not stored here, so getDeviceUuid only sees it once it has been written under
        // "deviceUuid".
        return MyApplication.getAppContext().getString(StringIds.deviceUuidPrefix) + UUID.randomUUID().toString();
    }

    /** Restituisce l'uuid associato a questo device.
     * @return il device uuid, null se non è salvato */
    public static String getDeviceUuid() {
        return MyApplication.getAppContext().getSharedPreferences("authPrefs", Context.MODE_PRIVATE).getString("deviceUuid", null);
    }

    /** Cancella il token di autenticazione da SharedPreferences, così al prossimo getToken ne viene richiesto uno nuovo. */
    public static void clearToken() {
        // Uses the same lock as getToken, so a clear cannot land between another thread's fetch
        // and its store.
        synchronized(authLock) {
            SharedPreferences.Editor editor = MyApplication.getAppContext().getSharedPreferences("authPrefs", Context.MODE_PRIVATE).edit();
            editor.remove("token");
            editor.commit();
        }
    }

    /** Cancella il token di autenticazione da SharedPreferences solo se coincide con la stringa passata,
     * così non viene cancellato un token più recente ottenuto da un altro thread.
     * @param badToken il token da cancellare */
    public static void clearTokenIfMatches(String badToken) {
        synchronized(authLock) {
            SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("authPrefs", Context.MODE_PRIVATE);
            // A missing token reads as "", which never matches a non-empty badToken. A null
            // badToken never matches either, so nothing is removed.
            if(preferences.getString("token", "").equals(badToken)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("token");
                editor.commit();
            }
        }
    }

    /** Lock usato da getToken, clearToken e clearTokenIfMatches */
    private static final Object authLock = new Object();

    /** Metodo sincronizzato, che ritorna il token di autenticazione al server da SharedPreferences, e se non c'è ne chiede uno nuovo.
     * @return il token
     * @throws NoConnectionException se non sono riuscito a connettermi al server
     * @throws TokenRejectedException se il server ha rifiutato il device
     * @throws JsonParseException se il server ha ritornato dati non validi
     * @throws AuthFailedException se la richiesta è fallita per altro motivo
     */
    public static String getToken() throws NoConnectionException, TokenRejectedException, JsonParseException, AuthFailedException {

        // The whole read-fetch-store runs under the lock. Threads that find no token wait here,
        // then read the token stored by the first thread, so only one request goes out.
        synchronized(authLock) {
            SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("authPrefs", Context.MODE_PRIVATE);
            String savedToken = preferences.getString("token", null);

            if(savedToken == null) {
                TokenQuery.TokenResult tokenResult = new TokenQuery().fetchToken();
                switch(tokenResult.status) {
                    case CONNESSIONE_ASSENTE:
                        throw new NoConnectionException();

                    case JSON_PARSE_ERROR:
                        throw new JsonParseException();

                    case RISPOSTA_NEGATIVA:
                        // A rejected device also loses its stored uuid, and getDeviceUuid returns
                        // null afterwards.
                        clearDeviceUuid();
                        throw new TokenRejectedException();

                    case RISPOSTA_POSITIVA:
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("token", tokenResult.ticket.access_token);
                        editor.putString("companyCode", tokenResult.ticket.companyCode);
                        editor.putString("companyName", tokenResult.ticket.companyName);
                        editor.putString("deviceName", tokenResult.ticket.deviceName);
                        // When expires_in is 0, no tokenExpiration is written.
                        if(tokenResult.ticket.expires_in != 0) {
                            long oraMillis = ServerTimeClock.now();
                            // The expiry is brought forward by 1800. For example, with now at
                            // 1,000,000 and expires_in at 3,600,000, the stored value is
                            // 4,598,200.
                            editor.putLong("tokenExpiration",  oraMillis + tokenResult.ticket.expires_in - 1800L); // anticipa la scadenza di 1800
                        }
                        // Committed before Company.refresh() and before returning, so later
                        // getToken calls read this token instead of fetching a new one.
                        editor.commit();

                        Company.refresh();

                        return tokenResult.ticket.access_token;

                    case ERRORE_HARD:
                        // ERRORE_HARD is logged, then leaves the switch like any status without a
                        // case, and ends in AuthFailedException.
                        ErrorsStatics.saveErrorEvent(logTag,"Situazione non prevista", "ottieniAuthToken ERRORE_HARD","it.mimedex.iriday.AuthStatics","ottieniAuthToken");
                }
                throw new AuthFailedException();
            }

            return savedToken;
        }
    }

    /** Eccezione lanciata dal metodo getToken() se non c'è connessione al server */
    public static class NoConnectionException extends Exception {}

    /** Eccezione lanciata dal metodo getToken() se il server ha restituito un JSON non valido */
    public static class JsonParseException extends Exception {}

    /** Eccezione lanciata dal metodo getToken() se il server ha rifiutato il device */
    public static class TokenRejectedException extends Exception {}

    /** Eccezione lanciata dal metodo getToken() negli altri casi di errore */
    public static class AuthFailedException extends Exception {}
}
