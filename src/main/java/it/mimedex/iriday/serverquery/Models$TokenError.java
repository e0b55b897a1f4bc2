/*
 * Holds the single error string that the token service returns.
 */
package it.mimedex.iriday.serverquery;

/**
 * Body of a 400/401 reply of the token service.
 */
public class Models$TokenError {
    public String error;
}
