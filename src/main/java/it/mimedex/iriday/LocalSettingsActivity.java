/*
 * Installs the main settings fragment on a first create. After a password accepted with request
 * code 1 it swaps in the advanced fragment. After a confirmed logout (request code 2, result 1) it
 * wipes the device login and restarts at the splash. The other listener callbacks are required by
 * the interfaces but need no action here.
 */
package it.mimedex.iriday;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the local settings: SettingsMainFragment, then SettingsAdvancedFragment once the password
 * is accepted. The fragments set the title; the dialogs they open report back here.
 */
public class LocalSettingsActivity extends AppCompatActivity implements AccessLockFragment.AccessLockListener,
        PasswordEntryDialogFragment.PasswordEntryListener, ConfirmDialogFragment.ConfirmDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the FragmentManager restores the fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsMainFragment())
                    .commit();
        }
    }

    /**
     * The body is empty because key presses need no handling here; it only satisfies
     * AccessLockListener.
     */
    @Override
    public void onKeyPressed() {
    }

    @Override
    public boolean verifyPin(String password) {
        // The check is delegated to KioskUtils.exitIfAllowed with this activity, and its boolean
        // is returned as the verdict on the password.
        return KioskUtils.exitIfAllowed(this, password);
    }

    @Override
    public void onPasswordAccepted(int requestCode) {
        // Request code 1 comes from "advancedSettingsOpen"; back returns to the main settings.
        if (requestCode == 1) {
            // replace swaps out the main fragment rather than stacking on it, so only one settings
            // fragment is visible.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsAdvancedFragment())
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * A changed password needs no action in this activity.
     */
    @Override
    public void onPasswordChanged() {
    }

    @Override
    public void onConfirmResult(int requestCode, int resultCode, Bundle passedBundle) {
        // Request code 2 is the logout confirmation of SettingsAdvancedFragment: the device login
        // is cleared and the first sync marked pending, so the splash starts over with login.
        if (requestCode == 2 && resultCode == 1) {
            AuthStatics.clearToken();
            AuthStatics.clearDeviceUuid();
            SyncPreferences.markFirstSyncPending();
            // The restart comes last, after the state is cleared, so the splash reads the cleared
            // values.
            UiHelper.restartToSplash(this);
        }
    }
}
