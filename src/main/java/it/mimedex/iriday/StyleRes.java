/*
 * Holds two style resource ids, a default and an alternate one.
 */
package it.mimedex.iriday;

public abstract class StyleRes {
public static int styleDefault = 2132082688;
public static int styleAlternate = 2132082689;
}
