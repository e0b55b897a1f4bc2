/*
 * Runs an authenticated request with a bearer token and retries once with a fresh token after a
 * 401. Token lookup errors from AuthStatics are turned into the same custom status codes that
 * HttpQuery uses.
 */
package it.mimedex.iriday.serverquery;

import it.mimedex.iriday.AuthStatics;
import it.mimedex.iriday.ErrorsStatics;

import java.net.HttpURLConnection;

public abstract class QueryExecutor
{
    /**
     * Total request count: the first call plus one retry.
     */
    private static final int MAX_AUTH_RETRY= 2;

    public static HttpQuery.QueryResponse executeWithRetry(HttpMethod method,
        HttpQuery query,
        String url,
        String contentType,
        String body,
        boolean readAnswer,
        String acceptContent)
    {
        HttpQuery.QueryResponse response= null;
        // Stays 401 if the token lookup fails before any response arrives.
        int statusCode= HttpURLConnection.HTTP_UNAUTHORIZED;
        try
        {
            String token= AuthStatics.getToken();
            int attempts= 0;
            boolean retry;
            do
            {
                retry= false;
                String authHeader= AuthStatics.toBearerHeader(token);
                if (method == HttpMethod.GET)
                    response= query.get(url, authHeader, readAnswer, acceptContent, false, false);
                else
                    response= query.post(url, authHeader, contentType, body, readAnswer, acceptContent, false, false);
                statusCode= response.statusCode;
                // Trace: on the first 401, with attempts at 0, the cached token is cleared only if
                // it is still the one used, a new one is fetched and the loop repeats. A second
                // 401 raises attempts to 2 and ends the loop, leaving statusCode at 401.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                {
                    // Refresh the token once, then retry
                    if (attempts == 0)
                    {
                        AuthStatics.clearTokenIfMatches(token);
                        token= AuthStatics.getToken();
                    }
                    retry= true;
                    attempts++;
                }
            }
            while (retry && attempts < MAX_AUTH_RETRY);
        }
        catch (AuthStatics.TokenRejectedException ignored)
        {
            //401
        }
        catch (AuthStatics.JsonParseException e)
        {
            ErrorsStatics.logCaughtException(e);
            // 1201 marks a token response that could not be parsed.
            statusCode= 1201;
        }
        catch (AuthStatics.NoConnectionException e)
        {
            statusCode= 1000;
        }
        catch (AuthStatics.AuthFailedException e)
        {
            statusCode= 1004;
        }
        // A QueryResponse is always returned, and its statusCode is overwritten with the mapped
        // value, so exceptions show up only as codes.
        if (response == null)
            response= new HttpQuery.QueryResponse();
        response.statusCode= statusCode;
        return response;
    }

    public static HttpQuery.QueryResponse requestJson(HttpMethod method,
        HttpQuery query,
        String url,
        String body,
        boolean readAnswer)
    {
        // Both the request content type and the Accept header are JSON in UTF-8.
        return executeWithRetry(method, query, url, "application/json;charset=utf-8", body, readAnswer, "application/json;charset=utf-8");
    }
}
