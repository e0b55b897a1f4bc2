/*
 * Sends one HTTP GET or POST and packs its outcome into a QueryResponse holding a status code,
 * headers and body text. get and post both call execute. execute calls open to configure and
 * connect, send any POST body and read the response code, then reads the success or error body and
 * disconnects in every case. Failures become custom status codes in the 1000 range instead of
 * exceptions, so callers only branch on statusCode. The connection lives in a field shared by
 * open, execute and disconnect, so one instance should run one request at a time.
 */
package it.mimedex.iriday.serverquery;

import android.text.TextUtils;

import it.mimedex.iriday.DebugUtils;
import it.mimedex.iriday.DeviceInfo;
import it.mimedex.iriday.ErrorsStatics;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/*
    Basic connection and HTTP for any API call.
    Contains the generic QueryResponse.
*/
public class HttpQuery
{
    private static final String TAG= DebugUtils.makeLogTag("QueryBase");
    /**
     * Set by open and read by execute and disconnect. open resets it to null first, so after a
     * failed network check it stays null and execute skips all reading.
     */
    private HttpURLConnection connection= null;
    /**
     * Every entry is applied in open after the standard headers, so an entry with the same name,
     * such as Accept, replaces the value set there.
     */
    private Map headers= new HashMap();
    
    /**
     * Never throws. The response code from open becomes statusCode, and each caught exception maps
     * to its own code; for example, a timeout gives 1002.
     */
    private QueryResponse execute(String urlAddress,
        String accessToken,
        boolean is_POST,
        String contentType,
        String postParameters,
        boolean readAnswer,
        String acceptContent,
        boolean checkHash,
        boolean longTimeout)
    {
        QueryResponse result= new QueryResponse();
        
        InputStream inputStream= null;
        try
        {
            ConnectionResult connectResult= open(urlAddress, accessToken, is_POST, contentType, postParameters, readAnswer, acceptContent, checkHash, longTimeout);
            result.statusCode= connectResult.resultCode;
            if (connection!=null)
            {
                // Headers are copied even for error codes, so callers can inspect them.
                result.headers= connection.getHeaderFields();
                // The hash header is read before the body, and only when the body will be read and
                // checked.
                String hashSha1= null;
                if (readAnswer && checkHash)
                    hashSha1= connection.getHeaderField("hashSha1");
                if (result.statusCode == HttpURLConnection.HTTP_OK)
                {
                    // With readAnswer false, a 200 response keeps body null.
                    if (readAnswer)
                    {
                        inputStream= connection.getInputStream();
                        result.body= QueryUtils.readText(inputStream);
                        // With checkHash, the result becomes 1101 unless the hashSha1 header
                        // equals the lowercase hex SHA-1 of the body text, so a missing header
                        // also yields 1101.
                        if (checkHash)
                        {
                            // Hash not valid unless the header matches the body
                            result.statusCode= 1101;
                            if (hashSha1!=null && hashSha1.equals(QueryUtils.sha1(result.body)))
                                result.statusCode= HttpURLConnection.HTTP_OK;
                        }
                    }
                }
                else
                {
                    // For any non-200 code the error body is read; readText turns a null stream
                    // into an empty body.
                    inputStream= connection.getErrorStream();
                    result.body= QueryUtils.readText(inputStream);
                }
            }
        }
        catch (SocketTimeoutException e)
        {
            result.statusCode= 1002;
        }
        catch (MalformedURLException e)
        {
            result.statusCode= 1001;
        }
        catch (IOException e)
        {
            // Any other I/O failure, including one rethrown from open, ends here as 1004.
            // SocketTimeoutException and MalformedURLException are subclasses of IOException, so
            // they must stay caught before it.
            result.statusCode= 1004;
        }
        catch (NoSuchAlgorithmException e)
        {
            // Thrown by the SHA-1 step when the digest algorithm is unavailable.
            result.statusCode= 1100;
            ErrorsStatics.logCaughtException(e);
        }
        finally
        {
            // The stream and connection are released on every path, including after exceptions.
            if (inputStream!=null)
                try
                {
                    inputStream.close();
                }
                catch (IOException ignored)
                {
                    ErrorsStatics.logCaughtException(ignored);
                }
            if (connection!=null)
                connection.disconnect();
        }

        return result;
    }

    /**
     * Drops the connection currently held, if any, for example when an owner closes the query.
     */
    public void disconnect()
    {
        if (connection!=null)
            connection.disconnect();
    }

    /**
     * Returns 1000 with no connection when the device is offline. Otherwise the result carries the
     * open connection, which execute reads afterwards and the caller must disconnect.
     */
    public ConnectionResult open(String urlAddress,
        String accessToken,
        boolean is_POST,
        String contentType,
        String postParameters,
        boolean readAnswer,
        String acceptContent,
        boolean checkHash,
        boolean longTimeout)
        throws IOException, NoSuchAlgorithmException
    {
        connection= null;
        if (!DeviceInfo.isNetworkConnected())
            return new ConnectionResult(1000, null);

        // A malformed address throws MalformedURLException here, before any connection exists.
        URL url= new URL(urlAddress);

        connection= (HttpURLConnection)url.openConnection();
        // Milliseconds
        if (longTimeout)
        {
            // 30 minutes each for long transfers; the default below is 5 minutes.
            connection.setReadTimeout(1800000);
            connection.setConnectTimeout(1800000);
        }
        else
        {
            connection.setReadTimeout(300000);
            connection.setConnectTimeout(300000);
        }

        connection.setUseCaches(false);
        if (readAnswer)
        {
            connection.setDoInput(true);
            if (acceptContent!=null)
                connection.setRequestProperty("Accept", acceptContent);
        }
        if (accessToken!=null)
            connection.setRequestProperty("Authorization", accessToken);
        if (is_POST)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Accept-Charset", "utf-8");
            // The length is counted from the same getBytes conversion used when the body is
            // written, so the declared and written sizes match. postParameters must be non-null
            // for POST.
            connection.setFixedLengthStreamingMode(postParameters.getBytes().length);
        }
        else
            connection.setRequestMethod("GET");

        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet())
        {
            connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
        }
        if (is_POST)
        {
            if (checkHash)
            {
                // The hash covers the UTF-8 bytes of the body string, as sha1 encodes them.
                String hashSha1= QueryUtils.sha1(postParameters);
                connection.setRequestProperty("hashSha1", hashSha1);
            }
        }

        // All request properties must be set before connect, since they cannot change once the
        // connection is open.
        connection.connect();
        if (is_POST)
        {
            OutputStream output= new BufferedOutputStream(connection.getOutputStream());
            output.write(postParameters.getBytes());
            output.flush();
            output.close();
        }
        int resultCode;
        try
        {
            // If reading the code throws, it is read once more. A 401 is kept as the result, and
            // any other outcome rethrows the original exception.
            resultCode= connection.getResponseCode();
        }
        catch (IOException e)
        {
            resultCode= connection.getResponseCode();
            if (resultCode != HttpURLConnection.HTTP_UNAUTHORIZED)
                throw e;
        }
        // Redirects are treated as errors
        if (resultCode >= HttpURLConnection.HTTP_MULT_CHOICE && resultCode < HttpURLConnection.HTTP_BAD_REQUEST)
            resultCode= 1005;

        // Reject responses served from a different host
        if (!TextUtils.isEmpty(url.getHost())
            && !TextUtils.isEmpty(connection.getURL().getHost())
            && !url.getHost().equals(connection.getURL().getHost()))
            resultCode= 1005;

        // Codes 300 to 399 and answers from another host come back as 1005 together with the open
        // connection, so execute still reads their error body and headers.
        return new ConnectionResult(resultCode, connection);
    }

    public QueryResponse post(String urlAddress,
        String accessToken,
        String contentType,
        String postParameters,
        boolean readAnswer,
        String acceptContent,
        boolean checkHash,
        boolean longTimeout)
    {
        return execute(urlAddress, accessToken, true, contentType, postParameters, readAnswer, acceptContent, checkHash, longTimeout);
    }

    /**
     * get passes a null content type and body, which open uses only for POST.
     */
    public QueryResponse get(String urlAddress, String accessToken, boolean readAnswer, String acceptContent, boolean checkHash, boolean longTimeout)
    {
        return execute(urlAddress, accessToken, false, null, null, readAnswer, acceptContent, checkHash, longTimeout);
    }

    /**
     * statusCode holds an HTTP code or a custom code such as 1000 for no network. headers and body
     * stay null when they were not read.
     */
    public static class QueryResponse
    {
        public int statusCode= 0;
        public String body= null;
        public Map headers= null;
    }

    ;

    /**
     * connection is null only for the offline result.
     */
    public static class ConnectionResult
    {
        public int resultCode;
        HttpURLConnection connection;

        public ConnectionResult(int respCode, HttpURLConnection conn)
        {
            resultCode= respCode;
            connection= conn;
        }
    }

    ;

}
