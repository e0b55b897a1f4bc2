/*
 * Uploads locally stored application errors to the server's error endpoint. sendPendingErrors
 * first purges rows, then queries the errors whose DbVersion lies after the last uploaded version
 * and serialises them to JSON. It hands that body to postErrors and retries once with a fresh
 * token on 401. Only a 200 reply advances the version saved in "errorsPrefs", so any other outcome
 * leaves the same range for the next call.
 */
package it.mimedex.iriday.serverquery;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import it.mimedex.iriday.AuthStatics;
import it.mimedex.iriday.DeviceInfo;
import it.mimedex.iriday.ErrorsStatics;
import it.mimedex.iriday.IridayProvider.UriRoute;
import it.mimedex.iriday.MyApplication;
import it.mimedex.iriday.DebugUtils;
import it.mimedex.iriday.SyncPreferences;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ErrorReporter {

    private static final String TAG = DebugUtils.makeLogTag("ErrorsPost");

    /**
     * Holds the connection of the current postErrors call so that its finally block can disconnect
     * it.
     */
    private HttpURLConnection connection = null;

    /**
     * Returns the HTTP status code or a local code: 1000 without network, 1005 for a 3xx reply or
     * a reply from another host, and -1 when no code was read. On other I/O failures it returns
     * the last code read.
     */
    private int postErrors(String authToken, String jsonString) {
        int responseCode = -1;
        if (!DeviceInfo.isNetworkConnected())
            return 1000;

        try {
            try {
                final URL url = new URL(ApiEndpoint.ERRORS_POST.getUrl());
                connection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 5 * 60 * 1000 = 300000 ms, five minutes.
                connection.setReadTimeout(5 * 60 * 1000);
                connection.setConnectTimeout(5 * 60 * 1000);

                connection.setUseCaches(false);
                connection.setRequestProperty("Authorization", AuthStatics.toBearerHeader(authToken));
                connection.setDoOutput(true);
                String contentType = "application/json;charset=utf-8";
                connection.setRequestProperty("Content-Type", contentType);
                // The declared length and the written body both come from jsonString.getBytes(),
                // so the byte counts match as fixed-length mode requires.
                connection.setFixedLengthStreamingMode(jsonString.getBytes().length);
                connection.connect();
                // Write the data
                OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                os.write(jsonString.getBytes());
                //clean up
                os.flush();
                os.close();
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException ex) {
                    // l'eccezione si può verificare anche in risposta 401
                    responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        // va distinta dagli altri codici d'errore perché dà origine a un retry
                    } else {
                        // The rethrown exception reaches the outer IOException handler, which
                        // returns the code just read.
                        throw ex;
                    }
                }
                connection.getHeaderFields();

                if ((!TextUtils.isEmpty(url.getHost()))&& (!TextUtils.isEmpty(connection.getURL().getHost()))) {
                    if (!url.getHost().equals(connection.getURL().getHost())) {// richiesta reindirizzata su un altro host
                        responseCode = 1005;
                    }
                }
                // Codes 300 to 399 also become 1005, so redirects end up as one code that does not
                // advance the saved version.
                if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    return 1005;
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException ", e);
            } catch (IOException e) {
                // si restituisce l'ultimo codice di risposta ottenuto
            }
            return responseCode;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Does nothing when offline. With saved version 4 and current DbVersion 7, the query covers
     * versions 5 to 7 inclusive. With nothing saved, the default -1 becomes 0.
     */
    public void sendPendingErrors() {
        if (DeviceInfo.isNetworkConnected()) {
            long versioneAttuale = SyncPreferences.getDbVersion();
            Context appContext = MyApplication.getAppContext();
            SharedPreferences pref = appContext.getSharedPreferences("errorsPrefs", Context.MODE_PRIVATE);
            long versioneIniziale = pref.getLong("lastSyncDbVersion", -1);
            ++versioneIniziale;
            ContentResolver resolver = appContext.getContentResolver();

            // The purge runs before the query, so rows it removes are never uploaded.
            resolver.delete(UriRoute.ERRORS_PURGE.getUri(), null, null);

            Cursor cursor = null;
            String whereClause = "DbVersion BETWEEN " + versioneIniziale + " AND " + versioneAttuale;
            // Rows come ordered by the TimeStamp column.
            cursor = resolver.query(UriRoute.ERRORS.getUri(), null, whereClause, null, "TimeStamp");
            ArrayList<Models$ApplicationError> errori = new ArrayList<>();
            try {
                if (cursor != null) {
                    Models$ApplicationError row;
                    while (cursor.moveToNext() ) {
                        row = new Models$ApplicationError();
                        row.isException = cursor.getInt(cursor.getColumnIndex("isException")) == 1;
                        // isCaught and ThrowingLine are nullable columns; a null leaves the model
                        // field at its default.
                        if (! cursor.isNull(cursor.getColumnIndex("isCaught")))
                            row.isCaught = cursor.getInt(cursor.getColumnIndex("isCaught")) == 1;
                        row.type = cursor.getString(cursor.getColumnIndex("Type"));
                        row.message = cursor.getString(cursor.getColumnIndex("Message"));
                        row.throwingClass = cursor.getString(cursor.getColumnIndex("ThrowingClass"));
                        row.throwingMethod = cursor.getString(cursor.getColumnIndex("ThrowingMethod"));
                        if (! cursor.isNull(cursor.getColumnIndex("ThrowingLine")))
                            row.throwingLine = cursor.getInt(cursor.getColumnIndex("ThrowingLine"));
                        row.stackTrace = cursor.getString(cursor.getColumnIndex("StackTrace"));
                        row.timestamp = cursor.getLong(cursor.getColumnIndex("TimeStamp"));
                        errori.add(row);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // With no rows nothing is posted and the saved version stays unchanged.
            if (!errori.isEmpty()) {
                Models$ApplicationErrorsOutPutData outputData = new Models$ApplicationErrorsOutPutData();
                outputData.errors = errori;
                Gson gson = new Gson();
                String jsonString = gson.toJson(outputData);
                try {
                    int codiceRisultato;
                    boolean llRipetere;
                    int counter = 0;
                    String authToken;
                    authToken = AuthStatics.getToken();
                    // At most two posts. The first 401 clears the token if it is still current,
                    // fetches another, sets counter to 1 and repeats. A second 401 makes counter
                    // 2, which ends the loop, and any non-401 code ends it at once.
                    do {
                        llRipetere = false;
                        codiceRisultato = postErrors(authToken, jsonString);
                        switch (codiceRisultato) {
                            case 200: {
                                SharedPreferences.Editor editor = pref.edit();
                                // Saving the current version moves the next lower bound past it:
                                // saving 7 makes the next range start at 8.
                                editor.putLong("lastSyncDbVersion", versioneAttuale);
                                editor.commit();
                                break;
                            }
                            case 401: {
                                if (counter == 0) {
                                    // token rifiutato: lo si scarta e se ne richiede uno nuovo
                                    AuthStatics.clearTokenIfMatches(authToken);
                                    authToken = AuthStatics.getToken();
                                }
                                ++counter;
                                llRipetere = true;
                                break;
                            }
                            default:
                                break;
                        }
                    } while (llRipetere && counter < 2);
                } catch (AuthStatics.TokenRejectedException | AuthStatics.NoConnectionException | AuthStatics.AuthFailedException ex) {
                    // gli errori verranno inviati al prossimo tentativo
                } catch (AuthStatics.JsonParseException ex) {
                    // The errors stay pending here as well, since the version is not saved.
                    ErrorsStatics.logCaughtException(ex);
                }
            }
        }
    }

}
