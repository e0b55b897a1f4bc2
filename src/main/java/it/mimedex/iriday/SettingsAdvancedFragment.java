/*
 * Advanced settings screen. The badge read delay slider is shown only when badge hardware is
 * enabled in "settingPrefs", and it is labelled with the delay in milliseconds. A logout entry
 * opens a confirmation whose result reaches the host activity with request code 2.
 */
package it.mimedex.iriday;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

public class SettingsAdvancedFragment extends androidx.preference.PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    private static final String TAG = DebugUtils.makeLogTag("SetAdvFragment");

    /**
     * Uses the same step-to-milliseconds formula as PreferenceAccess.getBadgeReadDelay, so the
     * label matches the delay actually used. Step 7 shows "500 ms".
     */
    private String formatDelayMs(int value) {
        int delay = value;
        delay = delay * 50 + 150;
        return "" + delay + " ms";
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(StringIds.advancedSettingsTitle);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(ThemeIds.preferencesAdvanced, rootKey);

        final SeekBarPreference delayPref = findPreference("badgeReadDelay");
        Context context = MyApplication.getAppContext();

        boolean badgeEnabled = context.getSharedPreferences("settingPrefs", Context.MODE_PRIVATE)
                .getBoolean("attendancesEnableBadgeHardware", false);
        if (badgeEnabled) {
            delayPref.setVisible(true);
            delayPref.setMin(0);
            delayPref.setMax(7);
            // The default of 3 matches PreferenceAccess.getBadgeReadDelay, so an unset preference
            // shows and uses the same step.
            delayPref.setValue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getInt("badgeReadDelay", 3));
            delayPref.setSummary(formatDelayMs(delayPref.getValue()));
            delayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The summary is updated from the incoming value before it is stored.
                    // Returning true lets the new value persist.
                    delayPref.setSummary(formatDelayMs((Integer) (newValue)));
                    return true;
                }
            });
        } else {
            delayPref.setVisible(false);
        }
        final Preference pref = findPreference("logout");
        pref.setVisible(true);
        pref.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {
            case "logout":
                // Request code 2 identifies the logout confirmation in the host's onConfirmResult.
                // No extra bundle is passed.
                ConfirmDialogFragment.showConfirmDialogRes(getActivity(), StringIds.logoutTitle, StringIds.logoutMessage, StringIds.confirmLabel, StringIds.cancelLabel, 2, null);
                return true;
        }
        return false;
    }
}
