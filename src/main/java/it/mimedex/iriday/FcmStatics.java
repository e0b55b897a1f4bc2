package it.mimedex.iriday;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

/** Ottiene il token di registrazione FCM di questa applicazione e lo salva in SharedPreferences,
 * insieme al flag che indica se è già stato inviato al server. */

public abstract class FcmStatics {

    private static final String logTag = DebugUtils.makeLogTag("FcmStatics");

    static void registerTokenListener() {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    public void onToken(String token) {
                        storeToken(token, false);
                    }

                    @Override
                    public void onSuccess(String result) {
                        onToken(result);
                    }
                });
    }

    static void registerTokenListenerAndSync() {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    public void onToken(String token) {
                        storeToken(token, true);
                        new MainSyncManager().syncNow();
                    }

                    @Override
                    public void onSuccess(String result) {
                        onToken(result);
                    }
                });
    }

    /** Salva il token se è cambiato.
     * @param forceTokenSent forza la scrittura del flag di invio al server anche se il token non è cambiato
     * @return {@code true} se il token salvato è cambiato */
    static synchronized boolean storeToken(final String token, final boolean forceTokenSent) {
        Context c = MyApplication.getAppContext();
        SharedPreferences preferences = c.getSharedPreferences("fcmPrefs", Context.MODE_PRIVATE);
        String previoslySavedToken = preferences.getString("token", null);
        // A new non-null token sets tokenIsNew. A null token with one already stored sets
        // isToReset. The same token sets neither.
        final boolean tokenIsNew = token != null && !token.equals(previoslySavedToken);
        final boolean isToReset = token == null && previoslySavedToken != null;

        if(forceTokenSent || tokenIsNew || isToReset) {
            SharedPreferences.Editor editor = preferences.edit();
            if(tokenIsNew || isToReset)
                editor.putString("token", token);
            // The flag takes the value of isToReset. A new token is marked unsent (false), a
            // cleared token has nothing to send (true), and forceTokenSent with an unchanged token
            // marks it unsent again.
            editor.putBoolean("tokenInviatoAlServer", isToReset);
            editor.commit();
        }
        // A reset returns false; only a changed non-null token returns true.
        return tokenIsNew;
    }

    /** Segna il token come inviato al server, se coincide ancora con quello salvato.
     * @param previouslyTakenToken il token che è stato inviato
     */
    static synchronized void markTokenSentToServer(String previouslyTakenToken) {
        if(previouslyTakenToken == null) return;
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("fcmPrefs", Context.MODE_PRIVATE);
        String currentToken = preferences.getString("token", null);
        // Marking is skipped when the token changed after sending, so a newer token stays flagged
        // unsent. The method is synchronized on the class, like storeToken.
        if(!previouslyTakenToken.equals(currentToken)) return;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("tokenInviatoAlServer", true);
        editor.commit();
    }
}
