/*
 * Describes one recorded error with its kind, origin, stack trace and time, and serializes into
 * the error post.
 */
package it.mimedex.iriday.serverquery;

/**
 * One tErrors row as posted to the server. isCaught and throwingLine are boxed, so a NULL column
 * is left out of the JSON.
 */
public class Models$ApplicationError {
    /**
     * Primitives are always sent, unlike the boxed isCaught and throwingLine.
     */
    public boolean isException;
    public Boolean isCaught;
    public String type;
    public String message;
    public String throwingClass;
    public String throwingMethod;
    public Integer throwingLine;
    public String stackTrace;
    public long timestamp;
}
