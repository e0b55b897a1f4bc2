/*
 * Runs the login screen: a visible form fragment collects the credentials, and a retained headless
 * fragment performs the token request off the UI thread while holding wake and Wi-Fi locks. The
 * form calls startTokenRequest, which flags the headless fragment busy and starts LoginTokenTask.
 * On success the task stores the session in "authPrefs" and calls finishLogin. On failure it shows
 * an error and re-enables the form. The busy and finishPending flags live on the retained
 * fragment, so onPostResume can reapply them to a recreated activity.
 */
package it.mimedex.iriday;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import it.mimedex.iriday.serverquery.ApiEndpoint;
import it.mimedex.iriday.serverquery.SyncStatus;
import it.mimedex.iriday.serverquery.TokenQuery;

/**
 * Handle user login.
 *
 * @see LoginFragment
 */
public class LoginActivity extends KeepScreenOnActivity implements AccessLockFragment.AccessLockListener {

    private static final String TAG = DebugUtils.makeLogTag("LoginActivity");
    private LoginFragment loginFragment;
    private LoginHeadlessFragment headlessFragment;
    /**
     * True only between onPostResume and onPause; finishLogin reads it to choose between finishing
     * now and deferring.
     */
    private boolean resumed = false;

    @Override
    public void onKeyPressed() {
    }

    /**
     * The PIN typed into AccessLockFragment is checked by KioskUtils.exitIfAllowed, and the
     * boolean it returns goes back to the lock fragment.
     */
    @Override
    public boolean verifyPin(String password) {
        return KioskUtils.exitIfAllowed(this, password);
    }

    /**
     * Before the first sync, back never returns normally: a kiosk in lock task mode asks for the
     * PIN, and otherwise UiHelper.goHomeIfNotKiosk decides.
     */
    @Override
    public void onBackPressed() {
        if (SyncPreferences.isFirstSyncDone()) {
            super.onBackPressed();
        } else {
            if (KioskUtils.isInLockTaskMode() && KioskUtils.isKioskEnabled()) {
                AccessLockFragment.show(this);
            } else {
                UiHelper.goHomeIfNotKiosk(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        FragmentManager fm = getFragmentManager();

        // A null bundle means first creation, so a new form gets the intent extras as arguments.
        // On recreation the fragment manager has already restored the form, and adding another
        // would stack two.
        if (savedInstanceState == null) {
            // Create the form.
            loginFragment = new LoginFragment();
            loginFragment.setArguments(getIntent().getExtras());
            fm.beginTransaction()
                    .add(R.id.fragment_container, loginFragment)
                    .commit();
        } else {
            loginFragment = (LoginFragment) fm.findFragmentById(R.id.fragment_container);
        }
        // Looked up by tag in both cases because setRetainInstance keeps the same instance, with
        // its running task and flags, across recreation; one is created only if absent.
        headlessFragment = (LoginHeadlessFragment) fm.findFragmentByTag("LoginHeadless");
        if (headlessFragment == null) {
            headlessFragment = new LoginHeadlessFragment();
            fm.beginTransaction().add(headlessFragment, "LoginHeadless").commit();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so that a finishLogin arriving from here on defers instead
        // of finishing a paused activity.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Reapplies the form state from the retained busy flag, so a recreated activity keeps the
        // form disabled while a request is still running.
        setFormEnabled(!headlessFragment.busy);
        resumed = true;
        // Completes a login that succeeded while this activity was paused or not yet resumed.
        if (headlessFragment.finishPending) {
            finishLogin();
        }
    }

    private void setFormEnabled(boolean enabled) {
            loginFragment.setFormEnabled(enabled);
    }

    /**
     * If not resumed, the request is parked in finishPending on the retained fragment, and
     * onPostResume of this or a recreated activity completes it.
     */
    private void finishLogin() {
        if (resumed) {
            setResult(RESULT_OK);
            finish();
        } else {
            headlessFragment.finishPending = true;
        }
    }

    /**
     * Clears finishPending so a stale flag cannot close the screen, and sets busy so a recreated
     * activity keeps the form disabled. The thread pool executor lets the task run alongside other
     * AsyncTasks instead of queuing on the default serial executor.
     */
    void startTokenRequest(String apiUrl, boolean isApiUrlCustom, String companyCode, String username, String password) {
        headlessFragment.finishPending = false;
        headlessFragment.busy = true;
        headlessFragment.new LoginTokenTask(apiUrl, isApiUrlCustom, companyCode, username, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * UI-less fragment retained across configuration changes; it owns the TokenQuery client and
     * both locks for as long as the login screen lives.
     */
    public static class LoginHeadlessFragment extends Fragment {
        private static final String TAG = DebugUtils.makeLogTag("LoginHeadless");
        private TokenQuery serverClient;
        private boolean finishPending = false;
        private boolean busy = false;
        private PowerManager.WakeLock wakeLock;
        private WifiManager.WifiLock wifiLock;
        SyncStatus lastResult = SyncStatus.RISPOSTA_NEGATIVA;

        /**
         * Each lock is released only if isHeld reports it held, so a lock that is no longer held
         * is not released again.
         */
        private void releaseLocks() {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        /**
         * Because the instance is retained, this runs once rather than on every rotation. Both
         * locks are acquired here and held until onDestroy, which covers the whole time a login
         * request can run.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            serverClient = new TokenQuery();
            wakeLock = ((PowerManager) getActivity().getSystemService(
                    Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "iriday:LoginHeadlessWakeLock");
            wakeLock.acquire();
            wifiLock = ((WifiManager) getActivity().getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "LoginHeadlessWifiLock");
            wifiLock.acquire();
        }

        @Override
        public void onDestroy() {
            serverClient.close();
            releaseLocks();
            super.onDestroy();
        }

        /**
         * Inner class of the fragment, so it reaches serverClient and busy, and at completion it
         * casts whichever activity getActivity returns at that moment.
         */
        private class LoginTokenTask extends AsyncTask<String, Void, SyncStatus> {
            String apiUrl;
            String companyCode, username, password;
            boolean isApiUrlCustom;

            public LoginTokenTask (String apiUrl, boolean isApiUrlCustom, String companyCode, String username, String password) {
                super();
                this.apiUrl = apiUrl;
                this.isApiUrlCustom = isApiUrlCustom;
                this.companyCode = companyCode;
                this.username = username;
                this.password = password;
            }

            /**
             * The execute arguments are ignored; the inputs come from the constructor. Each
             * attempt gets a fresh device UUID and a fresh TokenQuery after the previous one is
             * closed. Preferences change only on RISPOSTA_POSITIVA.
             */
            @Override
            protected SyncStatus doInBackground (String... params) {
                String deviceInfo = DeviceInfo.getDeviceDescription();
                String deviceUuid = AuthStatics.createDeviceUuid();
                serverClient.close();
                serverClient = new TokenQuery();
                TokenQuery.TokenResult result = serverClient.login(ApiEndpoint.getTokenUrl(apiUrl), companyCode, username, password,
                        deviceUuid, deviceInfo);
                if (result.status == SyncStatus.RISPOSTA_POSITIVA) {
                    Context appContext = MyApplication.getAppContext();
                    SharedPreferences sp = appContext.getSharedPreferences("authPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putString("apiUrl", apiUrl);
                    spe.putBoolean("isapiUrlCustom", isApiUrlCustom);
                    spe.putString("deviceUuid", deviceUuid);
                    spe.putString("token", result.ticket.access_token);
                    spe.putString("companyCode", result.ticket.companyCode);
                    spe.putString("companyName", result.ticket.companyName);
                    spe.putString("deviceName", result.ticket.deviceName);
                    spe.putString("deviceModel", deviceInfo);
                    // A zero expires_in leaves any earlier tokenExpiration untouched. Example:
                    // with expires_in 3600 the stored value is now + 3600 - 1800 = now + 1800.
                    if (result.ticket.expires_in != 0) {
                        // Scadenza anticipata di 30 minuti rispetto a quella indicata dal server.
                        long serverExpiringTime = ServerTimeClock.now() + result.ticket.expires_in - 1800L;
                        spe.putLong("tokenExpiration", serverExpiringTime);
                    }
                    // commit writes synchronously; this is acceptable on the background thread,
                    // and it means Company.refresh and onPostExecute run only after the values are
                    // stored.
                    spe.commit();
                    Company.refresh();
                }
                return result.status;
            }

            /**
             * Runs on the UI thread. On success busy stays true, so the form remains disabled
             * until finishLogin closes the screen; on failure busy is cleared and the form
             * re-enabled.
             */
            @Override
            protected void onPostExecute(SyncStatus result) {
                if (result == SyncStatus.RISPOSTA_POSITIVA) {
                    ((LoginActivity) getActivity()).finishLogin();
                } else {
                    ErrorDialogFragment.showMessage(getActivity(), TokenQuery.getErrorMessage(getActivity(), result), 0);
                    busy = false;
                    ((LoginActivity) getActivity()).setFormEnabled(true);
                }
            }
        }
    }
}
