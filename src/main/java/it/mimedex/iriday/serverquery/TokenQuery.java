/*
 * Requests access tokens by posting a form-encoded body to a token endpoint, and maps the HTTP
 * outcome to a SyncStatus. fetchToken sends only the device UUID as client credentials. login also
 * sends company code, user name, password and device model, to a URL it is given. Both go through
 * request, which uses Gson to parse the JSON answer into a Models$TokenTicket on 200, or into a
 * Models$TokenError on 400 and 401. getErrorMessage turns a failing status into a user-facing
 * string.
 */
package it.mimedex.iriday.serverquery;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.mimedex.iriday.AppUtils;
import it.mimedex.iriday.AuthStatics;
import it.mimedex.iriday.DebugUtils;
import it.mimedex.iriday.ErrorsStatics;
import it.mimedex.iriday.StringIds;
import it.mimedex.iriday.StringUtils;

import java.net.HttpURLConnection;

public class TokenQuery
{
    private static final String TAG= DebugUtils.makeLogTag("TokenQuery");
    private HttpQuery client;

    /**
     * An inner class, so each instance is tied to a TokenQuery. status starts as
     * RISPOSTA_NEGATIVA, and ticket stays null unless a 200 body parses.
     */
    public class TokenResult
    {
        public SyncStatus status= SyncStatus.RISPOSTA_NEGATIVA;
        public Models$TokenTicket ticket= null;

    }


    public TokenQuery()
    {
        client= new HttpQuery();
    }
    
    /**
     * Any status not listed, such as RISPOSTA_POSITIVA, gets an empty string.
     */
    public static String
    getErrorMessage(Context ctx, SyncStatus status)
    {
        switch (status)
        {
            case CONNESSIONE_ASSENTE:
                return ctx.getString(StringIds.connectionMissingMessage);
            case JSON_PARSE_ERROR:
                return ctx.getString(StringIds.parseErrorMessage);
            case ERRORE_SOFT:
                return ctx.getString(StringIds.ioErrorMessage);
            case ERRORE_HARD:
                return ctx.getString(StringIds.unexpectedErrorMessage);
            case RISPOSTA_NEGATIVA:
                return ctx.getString(StringIds.negativeResponseMessage);
        }
        return "";
    }

    /**
     * The format fills client_id with the UUID, then company_code, username, password and
     * device_model. All but the UUID pass through StringUtils.urlEncode.
     */
    private String buildBody(String companyCode, String userName, String loginPassword, String deviceUUIDString, String buildModel)
    {
        return String.format("grant_type=client_credentials&client_id=%s&company_code=%s&username=%s&password=%s&device_model=%s",
            deviceUUIDString,
            StringUtils.urlEncode(companyCode),
            StringUtils.urlEncode(userName),
            StringUtils.urlEncode(loginPassword),
            StringUtils.urlEncode(buildModel));
    }

    private String buildClientCredentials()
    {
        String deviceUuid= AuthStatics.getDeviceUuid();
        return "grant_type=client_credentials&client_id="+deviceUuid;
    }

    private TokenResult request(String tokenApiUrl, String postParameters)
    {
        String contenttype= "application/x-www-form-urlencoded";
        // Sends no Authorization header and no hash check; the answer is read and requested as
        // JSON.
        HttpQuery.QueryResponse resp= client.post(tokenApiUrl,
            null,
            contenttype,
            postParameters,
            true,
            "application/json;charset=utf-8",
            false,
            false);
        TokenResult result= new TokenResult();
        switch (resp.statusCode)
        {
            // A rejected request stays RISPOSTA_NEGATIVA. If its error field is
            // "unauthorized_client", AppUtils.clearAppData is called before returning.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_BAD_REQUEST:
            {
                result.status= SyncStatus.RISPOSTA_NEGATIVA;
                try
                {
                    Gson gson= new Gson();
                    // Gson returns null for an empty body, which the null check covers.
                    Models$TokenError tokenError= gson.fromJson(resp.body, Models$TokenError.class);
                    if (tokenError != null && "unauthorized_client".equals(tokenError.error))
                        AppUtils.clearAppData();
                }
                catch (JsonSyntaxException e)
                {
                    ErrorsStatics.logCaughtException(e);
                }
                break;
            }
            case HttpURLConnection.HTTP_OK:
            {
                result.status= SyncStatus.RISPOSTA_POSITIVA;
                try
                {
                    Gson gson= new Gson();
                    // A malformed body becomes JSON_PARSE_ERROR. An empty body leaves ticket null
                    // while status stays RISPOSTA_POSITIVA.
                    result.ticket= gson.fromJson(resp.body, Models$TokenTicket.class);
                }
                catch (JsonSyntaxException e)
                {
                    result.status= SyncStatus.JSON_PARSE_ERROR;
                    ErrorsStatics.logCaughtException(e);
                }
                break;
            }
            // Redirects or host mismatches (1005), I/O failures (1004), 404, 500 and 502 count as
            // soft errors, as does a timeout (1002).
            case 1005:
            case 1004:
            case HttpURLConnection.HTTP_NOT_FOUND:
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case HttpURLConnection.HTTP_BAD_GATEWAY:
                result.status= SyncStatus.ERRORE_SOFT;
                break;
            case 1002:
                // Timeout
                result.status= SyncStatus.ERRORE_SOFT;
                break;
            // 1000 means the device reported no network before any connection was opened.
            case 1000:
                result.status= SyncStatus.CONNESSIONE_ASSENTE;
                break;
            // Anything else, such as 1001 for a malformed URL or an HTTP 403, becomes ERRORE_HARD.
            default:
                // any other HTTP status or backend error
                result.status= SyncStatus.ERRORE_HARD;
        }
        return result;
    }


    /**
     * Disconnects the HttpQuery's current connection, if any.
     */
    public void close()
    {
        client.disconnect();
    }

    /**
     * The endpoint URL comes from ApiEndpoint.TOKEN, and the client id comes from
     * AuthStatics.getDeviceUuid.
     */
    public TokenResult fetchToken()
    {
        String apiUrl= ApiEndpoint.TOKEN.getUrl();
        return request(apiUrl, buildClientCredentials());
    }

    public TokenResult login(String tokenRequestUrl, String enterpriseCode, String userName, String loginPassword, String deviceUUIDString, String deviceModel)
    {
        return request(tokenRequestUrl, buildBody(enterpriseCode, userName, loginPassword, deviceUUIDString, deviceModel));
    }
}
