package it.mimedex.iriday;

/**
 * Preference screen ids (res/xml), despite the name: themeDefault holds the main settings,
 * themeDialog the advanced settings.
 */
public abstract class ThemeIds {

    public static int themeDefault = R.xml.preferences_main;
    public static int themeDialog = R.xml.preferences_advanced;

}
