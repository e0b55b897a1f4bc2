package it.mimedex.iriday;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

public class SettingsAdvancedFragment extends androidx.preference.g_2 implements Preference.e_2 {

    private static final String TAG = DebugUtils.makeLogTag("SetAdvFragment");

    /**
     * This uses the same formula as PreferenceAccess.getBadgeReadDelay. For example, step 7 gives
     * 7*50+150 = 500 ms.
     */
    private String formatDelayMs(int value) {
        int delay = value;
        delay = delay * 50 + 150;
        return "" + delay + " ms";
    }

    @Override
    public void S0() {
        super.S0();
        p().setTitle(StringIds.advancedSettingsTitle);
    }

    @Override
    public void W1(Bundle savedInstanceState, String rootKey) {
        e2(ThemeIds.themeDialog, rootKey);

        final SeekBarPreference delayPref = (SeekBarPreference) e("badgeReadDelay");
        Context context = MyApplication.getAppContext();

        // The badge flag comes from the "settingPrefs" file, while the delay itself lives in the
        // default preferences read below.
        boolean badgeEnabled = context.getSharedPreferences("settingPrefs", Context.MODE_PRIVATE)
                .getBoolean("attendancesEnableBadgeHardware", false);
        if (badgeEnabled) {
            delayPref.A0(true);
            delayPref.I0(0);
            delayPref.H0(7);
            // The default 3, shown as 300 ms, matches the default in PreferenceAccess. With steps
            // 0 to 7, the label runs from 150 to 500 ms.
            delayPref.K0(androidx.preference.j_2.b(MyApplication.getAppContext()).getInt("badgeReadDelay", 3));
            delayPref.w0(formatDelayMs(delayPref.G0()));
            delayPref.t0(new Preference.d_2() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    delayPref.w0(formatDelayMs((Integer) (newValue)));
                    return true;
                }
            });
        } else {
            delayPref.A0(false);
        }
        final Preference pref = e("logout");
        pref.A0(true);
        pref.u0(this);
    }

    @Override
    public boolean b(Preference preference) {
        switch (preference.r()) {
            case "logout":
                // Request code 2 tells the host activity's onConfirmResult that the confirmation
                // came from logout.
                ConfirmDialogFragment.showConfirmDialogRes(p(), StringIds.logoutTitle, StringIds.logoutMessage, StringIds.confirmLabel, StringIds.cancelLabel, 2, null);
                return true;
        }
        return false;
    }
}
