package it.mimedex.iriday;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

public class SettingsMainFragment extends androidx.preference.g_2 implements Preference.e_2 {

    private static final String TAG = DebugUtils.makeLogTag("SetMainFragment");

    @Override
    public void S0() {
        super.S0();
        p().setTitle(StringIds.mainSettingsTitle);
    }

    @Override
    public void W1(Bundle savedInstanceState, String rootKey) {
        e2(ThemeIds.themeDefault, rootKey);

        Preference preference;

        PreferenceGroup group = (PreferenceGroup) e("kioskMode");
        // The kioskModeDisable handler is registered only while the device is in lock task mode.
        if (KioskUtils.isInLockTaskMode()) {
            group.A0(true);
            preference = e("kioskModeDisable");
            preference.u0(this);
        } else {
            group.A0(false);
        }

        PreferenceGroup machineStationGroup = (PreferenceGroup) e("machineStation");
        PreferenceGroup storeGroup = (PreferenceGroup) e("storeMovements");
        // The machine station, store movements and debug groups are handled the same way on every
        // load, whatever the settings.
        machineStationGroup.A0(false);
        storeGroup.A0(false);

        PreferenceGroup advancedGroup = (PreferenceGroup) e("advancedSettings");
        advancedGroup.A0(true);
        preference = e("advancedSettingsOpen");
        preference.u0(this);

        PreferenceGroup debugGroup = (PreferenceGroup) e("debug");
        debugGroup.A0(false);

    }

    @Override
    public boolean b(Preference preference) {
        switch (preference.r()) {
            case "kioskModeDisable":
                AccessLockFragment.show(p());
                return true;
            case "advancedSettingsOpen":
                // Advanced settings are reached only through a password dialog. Request code 1
                // identifies that result to the activity.
                PasswordEntryDialogFragment.newInstanceFromResource(p(), 1, StringIds.advancedPasswordMessage);
                return true;
        }
        return false;
    }
}
