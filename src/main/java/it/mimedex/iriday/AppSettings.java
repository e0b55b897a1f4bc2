/*
 * Holds the settings and transient state of one app session: the attendance mode, the offline,
 * syncing and logout flags, and a timeout, with defaults set by the constructor.
 */
package it.mimedex.iriday;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {
	Settings.AttendanceMode settings;
	boolean isOffline;
    boolean isSyncing;
    boolean logoutRequested;
    public int timeoutSeconds;

    public AppSettings() {
		isOffline = false;
		isSyncing = false;
		settings = Settings.AttendanceMode.getDefault();
		// Preferences are loaded last, so MyApplication must already have an application context
		// whenever an AppSettings is built.
		timeoutSeconds = 30; loadPreferences();
    }
    public void loadPreferences(){
        SharedPreferences preferences;
		preferences = MyApplication.getAppContext().getSharedPreferences(
				"settingPrefs", Context.MODE_PRIVATE);
		preferences = MyApplication.getAppContext().getSharedPreferences(
				"deviceRemoteSettings",	Context.MODE_PRIVATE);

    }
    // Resets the transient flags before a new check.
    public void clear() {
        logoutRequested = false;
        isOffline = false;
        isSyncing = false;
    }
}
