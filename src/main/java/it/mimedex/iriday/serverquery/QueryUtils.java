/*
 * Helpers for HttpQuery: reading a response stream as text, and computing a lowercase hex SHA-1 of
 * a string.
 */
package it.mimedex.iriday.serverquery;

import it.mimedex.iriday.DebugUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class QueryUtils
{
    private static final String TAG= DebugUtils.makeLogTag("ServerQueryUtil");

    private static String
    toHex(byte[] bytes)
    {
        String result= "";
        for (int i= 0; i < bytes.length; i++)
            result+=Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
        return result;
    }
    
    //Http Stream to String.
    public static String 
    readText(InputStream streamToRead) throws IOException
    {
        // A null stream, as from an absent error body, reads as empty.
        if (streamToRead == null)
            return "";
        BufferedReader buffer= new BufferedReader(new InputStreamReader(streamToRead, "UTF-8"));
        StringBuilder result= new StringBuilder();
        try
        {
            // Lines are joined with "\n" and no trailing newline is added, so "a\r\nb\n" reads as
            // "a\nb".
            String line= buffer.readLine();
            if (line!=null)
            {
                result.append(line);
                while ((line= buffer.readLine()) != null)
                {
                    result.append("\n").append(line);
                }
            }
            buffer.close();
        }
        finally
        {
            // The stream is closed even when reading fails.
            streamToRead.close();
        }
        return result.toString();
    }

    public static
    String sha1(String data) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        MessageDigest digest= MessageDigest.getInstance("SHA1");
        // The string is hashed as UTF-8 bytes, giving 40 hex characters.
        digest.update(data.getBytes("UTF-8"));
        return toHex(digest.digest());
    }

}
