/*
 * Fetches the server time from TIME_SYNC_API with a bearer token, parses the body as a long and
 * passes it to ServerTimeClock.
 */
package it.mimedex.iriday.serverquery;

import it.mimedex.iriday.AuthStatics;
import it.mimedex.iriday.DebugUtils;
import it.mimedex.iriday.ErrorsStatics;
import it.mimedex.iriday.ServerTimeClock;

public class TimeQuery
{
    private static final String TAG= DebugUtils.makeLogTag("TimeQuery");
    private HttpQuery client;

    public TimeQuery()
    {
        client= new HttpQuery();
    }

    /**
     * Returns the HTTP or custom status from HttpQuery, or 1200 when a 200 body is not a plain
     * long number.
     */
    public int syncTime(String accessToken)
    {
        int result;
        String authHeader= AuthStatics.toBearerHeader(accessToken);
        HttpQuery.QueryResponse response= client.get(
            ApiEndpoint.TIME_SYNC_API.getUrl(), authHeader, true, null, false, false);
        result= response.statusCode;

        if (result == 200)
        {
            try
            {
                // readText drops the trailing newline, so a body such as "12345\n" parses, but
                // spaces or JSON do not.
                long serverMillis= Long.parseLong(response.body);
                ServerTimeClock.setServerTime(serverMillis);
            }
            catch (NumberFormatException e)
            {
                ErrorsStatics.logCaughtException(e);
                result= 1200;
            }
        }

        return result;
    }
}
