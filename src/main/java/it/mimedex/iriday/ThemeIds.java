/*
 * Keeps the two preference-screen XML resource ids in non-final static fields set when the class
 * is initialised.
 */
package it.mimedex.iriday;

/**
 * Preference screen ids (res/xml), despite the name: preferencesMain holds the main settings,
 * preferencesAdvanced the advanced settings.
 */
public abstract class ThemeIds {

    public static int preferencesMain = R.xml.preferences_main;
    public static int preferencesAdvanced = R.xml.preferences_advanced;

}
