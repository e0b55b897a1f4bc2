/*
 * Main settings screen that sets group visibility when the preferences are created and routes two
 * clicks. The kiosk group appears only in lock task mode. The machine station, store movements and
 * debug groups are always hidden. The advanced group opens a password entry dialog with request
 * code 1.
 */
package it.mimedex.iriday;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

public class SettingsMainFragment extends androidx.preference.PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    private static final String TAG = DebugUtils.makeLogTag("SetMainFragment");

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(StringIds.mainSettingsTitle);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(ThemeIds.preferencesMain, rootKey);

        Preference preference;

        PreferenceGroup group = findPreference("kioskMode");
        // The disable entry gets a click listener only when its group is visible.
        if (KioskUtils.isInLockTaskMode()) {
            group.setVisible(true);
            preference = findPreference("kioskModeDisable");
            preference.setOnPreferenceClickListener(this);
        } else {
            group.setVisible(false);
        }

        PreferenceGroup machineStationGroup = findPreference("machineStation");
        PreferenceGroup storeGroup = findPreference("storeMovements");
        machineStationGroup.setVisible(false);
        storeGroup.setVisible(false);

        PreferenceGroup advancedGroup = findPreference("advancedSettings");
        advancedGroup.setVisible(true);
        preference = findPreference("advancedSettingsOpen");
        preference.setOnPreferenceClickListener(this);

        PreferenceGroup debugGroup = findPreference("debug");
        debugGroup.setVisible(false);

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {
            case "kioskModeDisable":
                // Leaving kiosk mode is handed to AccessLockFragment instead of being done here.
                AccessLockFragment.show(getActivity());
                return true;
            case "advancedSettingsOpen":
                PasswordEntryDialogFragment.newInstanceFromResource(getActivity(), 1, StringIds.advancedPasswordMessage);
                return true;
        }
        // Returning false for any other key lets default click handling proceed.
        return false;
    }
}
