/*
 * Posts the client's sync payload to the SYNC_API endpoint with a bearer token and turns the reply
 * into a SyncResult. sendSyncRequest opens the request through HttpQuery and reads the body only
 * on HTTP 200. It parses the body either with AppInputDeserializer or in one Gson call, and turns
 * the caught failures into local status codes. sync is the public entry and always selects the
 * plain Gson path.
 */
package it.mimedex.iriday.serverquery;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import it.mimedex.iriday.AuthStatics;
import it.mimedex.iriday.DebugUtils;
import it.mimedex.iriday.ErrorsStatics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;

public class SyncQuery {
    private static final String TAG = DebugUtils.makeLogTag("SyncQuery");

    /**
     * statusCode holds the HTTP code or a local code above 1000; data is set only after a 200
     * reply parses without error.
     */
    public static class SyncResult {
        public int statusCode = 0;
        public Models$AppInputData data = null;
    }

    private HttpQuery requester;

    public SyncQuery() {
        requester = new HttpQuery();
    }

    /**
     * Local codes: 1002 timeout, 1001 malformed URL, 1201 JSON conversion failure, 1004 other I/O
     * failure, 1100 missing algorithm.
     */
    private SyncResult sendSyncRequest(
            String idToken, String sendString, boolean longTimeout, boolean fastMode) {
        final SyncResult result = new SyncResult();
        InputStream responseStream = null;
        HttpURLConnection connection = null;
        String bearerData = AuthStatics.toBearerHeader(idToken);

        try {
            final HttpQuery.ConnectionResult requestResult = requester.open(ApiEndpoint.SYNC_API.getUrl()
                    , bearerData
                    , true
                    , "application/json;charset=utf-8"
                    , sendString
                    , true
                    , "application/json;charset=utf-8"
                    , false, longTimeout);
            result.statusCode = requestResult.resultCode;
            if (result.statusCode == HttpURLConnection.HTTP_OK) {
                connection = requestResult.connection;
                responseStream = connection.getInputStream();
                if (fastMode) {
                    final AppInputDeserializer parser = new AppInputDeserializer();
                    result.data = parser.parse(responseStream);
                } else {
                    final JsonReader reader = new JsonReader(new InputStreamReader(responseStream, "UTF-8"));
                    final Type modelType = (new TypeToken<Models$AppInputData>() {
                    }).getType();
                    result.data = new Gson().fromJson(reader, modelType);
                }
            }
        } catch (SocketTimeoutException e) {
            result.statusCode = 1002;
        } catch (MalformedURLException e) {
            result.statusCode = 1001;
            ErrorsStatics.logCaughtException(e);
        } catch (JsonParseException e) {
            // Conversione JSON non riuscita
            result.statusCode = 1201;
            ErrorsStatics.logCaughtException(e);
        } catch (IOException e) {
            result.statusCode = 1004;
        } catch (NoSuchAlgorithmException e) {
            result.statusCode = 1100;
            ErrorsStatics.logCaughtException(e);
        } finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    ErrorsStatics.logCaughtException(e);
                }
            }
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }

    /**
     * Passes fastMode false, so replies are parsed by Gson in a single fromJson call.
     */
    public SyncQuery.SyncResult sync(String authToken, String sendString, boolean longTimeout) {
        return sendSyncRequest(authToken, sendString, longTimeout, false);
    }
}
