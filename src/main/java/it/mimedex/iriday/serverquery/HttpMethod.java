/*
 * Two HTTP request methods, GET and POST, as enum constants.
 */
package it.mimedex.iriday.serverquery;

public enum HttpMethod {
    GET, POST
}
