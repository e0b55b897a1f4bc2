/*
 * Holds the access token, its lifetime, and the company code, company name and device name
 * returned at login.
 */
package it.mimedex.iriday.serverquery;

/**
 * Reply of the token service (JSON keys = field names).
 */
public class Models$TokenTicket {
    public String access_token;
    public long expires_in;
    public String companyCode;
    public String companyName;
    public String deviceName;
}
