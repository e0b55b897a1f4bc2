/*
 * Holds the main menu resource id as a static, reassignable int.
 */
package it.mimedex.iriday;

public abstract class AppResourceIds {
    public static int mainMenu = 0x7f0e0002;
}
