/*
 * Drives application start-up as a state machine whose state lives in a retained headless
 * fragment, so it survives activity recreation. If the first sync is already done, onCreate
 * navigates at once. Otherwise the flow asks for runtime permissions, creates storage folders and
 * fetches a token in an AsyncTask, opens LoginActivity when no valid token is returned, and then
 * runs the first sync. onPostResume re-dispatches on the stored state, so each step interrupted by
 * a pause continues on return. Error states show a retry button. Navigation is done by
 * aggiornaDopoSplashEvent, which calls the subclass's onSplashEvent or opens the PIN screen.
 */
package it.mimedex.iriday;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import it.mimedex.iriday.serverquery.ApiEndpoint;
import it.mimedex.iriday.serverquery.SyncStatus;
import it.mimedex.iriday.serverquery.TokenQuery;

@SuppressWarnings("deprecation")
public abstract class SplashScreenBaseActivity extends SyncAwareBaseActivity implements View.OnClickListener {

    private static final String TAG = DebugUtils.makeLogTag("SplashScreenAct");
    /**
     * Request code used to recognise the return from LoginActivity in onActivityResult.
     */
    private static final int ACTIVITY_LOGIN = 1001;
    /**
     * True only between onPostResume and onPause. Navigation and starting login are skipped while
     * false, and the stored state lets onPostResume repeat them.
     */
    private boolean resumed = false;
    /**
     * The runtime permissions asked for before initialization. Only those not yet granted are
     * requested.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    private SplashScreenHeadlessFragment headlessFragment;
    private LinearLayout progressLayout;
    private TextView statusText;
    private LinearLayout errorLayout;
    private TextView errorText;
    /**
     * True while the permission explanation dialog is showing. It stops richiediPermessiMancanti
     * from firing a second system request underneath the dialog.
     */
    private boolean permissionDialogShown = false;
    @Override
    Integer getLoggedUserId() {
        return null;
    }

    @Override
    void refreshSyncViews() {}

    @Override
    ImageView getHeaderIcon() {
        return null;
    }

    @Override
    ImageView getSyncStatusIcon() {
        return null;
    }

    @Override
    ProgressBar getProgressBar() {
        return null;
    }

    @Override
    void onHomePressed() {}

    // Chiamata dalla classe base quando la sync è finita
    @Override
    void onSyncFinished(boolean myTaskFinito) {
        // Once the first sync is done, the state moves to FINISH before navigating, so a pause in
        // between resumes navigation from onPostResume.
        if (SyncPreferences.isFirstSyncDone()) {
            if (headlessFragment.splashScreenState == SplashScreenState.SYNC && !MainSyncTask.syncInProgress.isActive()) {
                // Esco dallo stato SYNC solo se la sync non è più in corso
                headlessFragment.splashScreenState = SplashScreenState.FINISH;
                aggiornaDopoSplashEvent(false);
            }
        } else {
            if (!MainSyncTask.syncInProgress.isActive() ) {
                SyncResult esito = new MainSyncManager().getResult();
                if (esito != SyncResult.SUCCESSO) {
                    headlessFragment.splashScreenState = SplashScreenState.ERRORE_SYNC;
                    aggiornaInterfaccia();
                }
            }
        }
    }

    /**
     * skipResumedCheck skips the resumed check; onCreate uses it because the activity is not
     * resumed yet. An unbound machine goes to the PIN screen; in every case the splash finishes.
     */
    private void aggiornaDopoSplashEvent(boolean skipResumedCheck) {
        // Skipped while paused, leaving the FINISH state in place. The onPostResume FINISH case
        // calls this again.
        if (!resumed && !skipResumedCheck) return;
        Integer machineId = PreferenceAccess.getBoundMachineId();
        if (machineId == null) {
            startActivity(new Intent(this, PinActivity.class));
        } else {
            Integer userId;
            // The logged user id is passed on only when the launching intent carried it; otherwise
            // onSplashEvent gets null.
            if (getIntent().hasExtra("loggedUserId")) {
                userId = getIntent().getIntExtra("loggedUserId", -1);
            } else {
                userId = null;
            }
            onSplashEvent(machineId, userId);
        }
        // The splash finishes on both branches, so it never stays under the screen it just opened.
        finish();
    }

    /**
     * Request code 10 is used both for the system permission request and for the explanation
     * dialog. onRequestPermissionsResult and onConfirmResult tell them apart. When everything is
     * already granted, initialization starts directly.
     */
    private void richiediPermessiMancanti() {
        if (!permissionDialogShown) {
            headlessFragment.missingPermissionsList = new ArrayList<>();
            for (String permission : PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    headlessFragment.missingPermissionsList.add(permission);
                }
            }
            if (headlessFragment.missingPermissionsList.size() > 0) {
                ActivityCompat.requestPermissions(
                        this,
                        (String[]) headlessFragment.missingPermissionsList.toArray(new String[0]),
                        10
                );
            } else {
                headlessFragment.startInizializzazione();
            }
        }
    }

    /**
     * Called with the bound machine id and the optional user id once start-up is complete. The
     * activity finishes right after this returns.
     */
    abstract protected void onSplashEvent(int machineId, Integer userId);

    /**
     * Shows progress for the INIZIALIZZAZIONE and SYNC states and the error layout for the two
     * error states. All other states leave the views as they are.
     */
    protected void aggiornaInterfaccia() {
        switch (headlessFragment.splashScreenState) {
            case INIZIALIZZAZIONE:
                statusText.setText(StringIds.initializingMessage);
                progressLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                break;
            case ERRORE_INIZIALIZZAZIONE:
                errorText.setText(TokenQuery.getErrorMessage(this, headlessFragment.syncEsitoEnum));
                progressLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                break;
            case SYNC:
                statusText.setText(StringIds.syncingMessage);
                progressLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                break;
            case ERRORE_SYNC:
                int errorStringRes;
                // The message for a sync error comes from the MainSyncManager result, not from
                // syncEsitoEnum, which holds only the token outcome.
                SyncResult syncResultEnum = new MainSyncManager().getResult();
                switch (syncResultEnum) {
                    case CONNESSIONE_ASSENTE:
                        errorStringRes = StringIds.connectionMissingMessage;
                        break;
                    case UNAUTHORIZED:
                        errorStringRes = StringIds.unauthorizedMessage;
                        break;
                    case INTERNAL_SERVER_ERROR:
                        errorStringRes = StringIds.serverErrorMessage;
                        break;
                    case IO_EXCEPTION:
                        errorStringRes = StringIds.ioErrorMessage;
                        break;
                    case PARSE_EXCEPTION:
                        errorStringRes = StringIds.parseErrorMessage;
                        break;
                    case DATABASE_ERROR:
                        errorStringRes = StringIds.databaseErrorMessage;
                        break;
                    default:
                        // Any result without its own message, including SUCCESSO, is logged as
                        // unexpected and shown with the generic message.
                        ErrorsStatics.saveErrorEvent(TAG, "Situazione non prevista",
                                "ERRORE_SYNC syncEsitoEnum: " + syncResultEnum,
                                "it.mimedex.iriday.SplashScreenActivity",
                                "aggiornaInterfaccia");
                        errorStringRes = StringIds.unexpectedErrorMessage;
                }
                errorText.setText(errorStringRes);
                progressLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * When paused, the state stays LOGIN, so onPostResume calls this again and login opens as soon
     * as the activity is visible.
     */
    protected void startLoginActivity() {
        if (resumed) {
            headlessFragment.splashScreenState = SplashScreenState.LOGIN_AVVIATO;
            startActivityForResult(new Intent(this, LoginActivity.class), ACTIVITY_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACTIVITY_LOGIN:
                // Sono tornato dal login.
                headlessFragment.splashScreenState = SplashScreenState.LOGIN_EFFETTUATO;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        UiHelper.goHomeIfNotKiosk(this); // non torno indietro dalla splash screen
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.splashRetryButton) {
            // Retrying initialization resets to START, which leaves the error views in place.
            // startInizializzazione then switches straight to INIZIALIZZAZIONE and shows the
            // progress layout.
            switch (headlessFragment.splashScreenState) {
                case ERRORE_INIZIALIZZAZIONE: // Clicco riprova
                    headlessFragment.splashScreenState = SplashScreenState.START;
                    aggiornaInterfaccia();
                    headlessFragment.startInizializzazione();
                    break;
                case ERRORE_SYNC: // Clicco riprova
                    // A sync retry does nothing to the state if a sync is still active; startSync
                    // only refreshes the views in that case.
                    headlessFragment.startSync();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These two calls run before the first-sync check, so they happen on every launch,
        // including the immediate-navigation path.
        ServerTimeClock.recalibrate();
        CameraHelper.storeCameraIds();
        // Once the first sync is done the layout and headless fragment are skipped and navigation
        // happens immediately, hence the true flag.
        if (SyncPreferences.isFirstSyncDone()) {
            aggiornaDopoSplashEvent(true);
            return;
        }
        setContentView(LayoutIds.splashscreen);
        Toolbar toolbar = findViewById(ViewIds.splashToolbar);
        toolbar.setVisibility(View.GONE);
        progressLayout = findViewById(ViewIds.splashProgressLayout);
        statusText = findViewById(ViewIds.splashStatusText);
        errorLayout = findViewById(ViewIds.splashErrorLayout);
        errorText = findViewById(ViewIds.splashErrorText);
        findViewById(ViewIds.splashRetryButton).setOnClickListener(this);
        FragmentManager fragmentManager = getFragmentManager();
        // Reusing the fragment found by tag keeps the retained state and any running InitTask when
        // the activity is recreated. A new fragment is added only on the first creation.
        headlessFragment = (SplashScreenHeadlessFragment) fragmentManager.findFragmentByTag("SplashScreenHeadless");
        if (headlessFragment == null) {
            headlessFragment = new SplashScreenHeadlessFragment();
            fragmentManager.beginTransaction().add(headlessFragment, "SplashScreenHeadless").commit();
        }
        // The explanation dialog survives recreation as a fragment, so its presence restores
        // permissionDialogShown and stops a duplicate system request.
        if (fragmentManager.findFragmentByTag("ConfermaDialogFragment") != null) {
            permissionDialogShown = true;
        } else {
            permissionDialogShown = false;
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so navigation requests made during the pause are deferred.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The work is done in onPostResume, after the activity and its fragments have resumed, so
        // starting activities and showing dialogs happen in the resumed state.
        resumed = true;
        // headlessFragment is null only when onCreate returned early, the first sync being done.
        if (headlessFragment == null) return;
        aggiornaInterfaccia();
        switch (headlessFragment.splashScreenState) {
            case START: // Parte il popup per i permessi
            case RICHIESTA_PERMESSI: // L'utente ha interrotto nel dialog dei permessi
                // Below Android M, permissions are granted at install time, so the request step is
                // skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    headlessFragment.splashScreenState = SplashScreenState.RICHIESTA_PERMESSI;
                    richiediPermessiMancanti();
                } else {
                    headlessFragment.startInizializzazione();
                }
                break;
            case LOGIN: // Mi connetto
                startLoginActivity();
                break;
            case LOGIN_EFFETTUATO: // Avvio la sync
                headlessFragment.startSync();
                break;
            case FINISH: // Interrotto fra la fine della sync e la partenza dell'activity principale
                aggiornaDopoSplashEvent(false);
                break;
            case SYNC:
                // If the sync ended while the activity was paused, its notification was missed, so
                // the end is handled here by calling onSyncFinished directly.
                if (!MainSyncTask.syncInProgress.isActive()) {
                    onSyncFinished(true);
                } // Altrimenti la splash screen sarà notificata da onSyncFinished
                break;
            case INIZIALIZZAZIONE:
            case ERRORE_SYNC:
            case ERRORE_INIZIALIZZAZIONE:
                // Non faccio niente: l'attesa sarà interrotta dalla notifica di fine init o fine sync
            case LOGIN_AVVIATO:
                // in attesa di tornare dal login
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10:
                // An empty permissions array means the request was interrupted. The state stays
                // RICHIESTA_PERMESSI, so the next onPostResume asks again.
                if (permissions.length > 0) {
                    for (String permission : (List<String>) headlessFragment.missingPermissionsList) {
                        // The explanation dialog is shown for the first missing permission that
                        // was denied without "don't ask again". Granted and permanently denied
                        // permissions pass through, and initialization then starts without them.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            // Il permesso è stato negato senza selezionare "non chiedere più".
                            // Presento un dialog all'utente, spiegandogli il motivo del permesso.
                            permissionDialogShown = true;
                            ConfirmDialogFragment.showConfirmDialog(this, getString(StringIds.permissionTitle),
                                    getString(StringIds.permissionMessage),
                                    getString(StringIds.button), getString(StringIds.ok),
                                    10, null);
                            return;
                        }
                    }
                    headlessFragment.startInizializzazione();
                }
                break;
        }
    }

    @Override
    public void onPermissionDialogDismissed() {
        // do nothing
    }

    @Override
    public void onConfirmResult(int requestCode, int resultCode, Bundle extras) {
        switch (requestCode) {
            case 10:
                permissionDialogShown = false;
                // Result code 1 starts initialization without the missing permissions; any other
                // code clears the dialog flag and asks the system again.
                switch (resultCode) {
                    case 1:
                        headlessFragment.startInizializzazione();
                        break;
                    default:
                        richiediPermessiMancanti();
                }
                break;
            default:
                super.onConfirmResult(requestCode, resultCode, extras);
        }
    }


    /**
     * States in their usual order: START, permission request, initialization, login, then SYNC and
     * FINISH. ERRORE_INIZIALIZZAZIONE and ERRORE_SYNC wait for the retry button.
     */
    private enum SplashScreenState {
        START,
        RICHIESTA_PERMESSI,
        INIZIALIZZAZIONE,
        ERRORE_INIZIALIZZAZIONE,
        LOGIN,
        LOGIN_AVVIATO,
        LOGIN_EFFETTUATO,
        SYNC,
        ERRORE_SYNC,
        FINISH,
    }

    /**
     * Holds the start-up state and the background work, with no UI of its own. setRetainInstance
     * keeps this instance and its fields across activity recreation. It reaches the current
     * activity through getActivity, which is null while detached, so every UI update is guarded.
     */
    public static class SplashScreenHeadlessFragment extends Fragment {

        private static final String TAG = DebugUtils.makeLogTag("SplashHeadless");
        SplashScreenState splashScreenState = SplashScreenState.START;
        /**
         * Starts as RISPOSTA_NEGATIVA, the outcome that leads to login, and InitTask resets it to
         * that value before each run.
         */
        SyncStatus syncEsitoEnum = SyncStatus.RISPOSTA_NEGATIVA;
        private TokenQuery autenticazione;
        private WifiManager.WifiLock wifiLock;
        private PowerManager.WakeLock wakeLock;
        List missingPermissionsList;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            // The token query is closed when the retained fragment is finally destroyed, together
            // with any locks still held.
            if (autenticazione != null) autenticazione.close();
            releaseLocks();
            super.onDestroy();
        }

        /**
         * A partial wake lock keeps the CPU running during initialization. A high-performance
         * Wi-Fi lock is added only when Wi-Fi is already connected.
         */
        private void acquireLocks () {
            Context context = getActivity();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "iriday:SplashScreenHeadlessWakeLock" );
            wakeLock.acquire();
            if (DeviceInfo.isWifiConnected()) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SplashScreenHeadlessWifiLock");
                wifiLock.acquire();
            }
        }
        /**
         * Each lock is released only if it exists and is held. This method runs from both
         * onPostExecute and onDestroy, and each lock is released once.
         */
        private void releaseLocks() {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }

        /**
         * The state is set before the view update so the progress message shows. Locks are taken
         * before the task starts and are released in onPostExecute.
         */
        private void startInizializzazione () {
            splashScreenState = SplashScreenState.INIZIALIZZAZIONE;
            if (getActivity() != null) ((SplashScreenActivity) getActivity()).aggiornaInterfaccia();
            acquireLocks();
            new InitTask().execute();
        }

        void startSync() {
            // La sync può essere già in corso: in tal caso aggiorno solo l'interfaccia
            if (!MainSyncTask.syncInProgress.isActive()) {
                splashScreenState = SplashScreenState.SYNC;
                // The first sync is marked pending before it is started.
                SyncPreferences.markFirstSyncPending();
                new MainSyncManager().syncNow();
            }
            if (getActivity() != null) ((SplashScreenActivity) getActivity()).aggiornaInterfaccia();
        }

        // AsyncTask per creare le cartelle e ottenere il token di autenticazione in background
        private class InitTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                // Folders are created on every run. Without a device UUID or API host, no token is
                // requested and the outcome stays RISPOSTA_NEGATIVA, which leads to login.
                creaCartelle();
                syncEsitoEnum = SyncStatus.RISPOSTA_NEGATIVA;
                if (isConfigurato()) {
                    syncEsitoEnum = getToken();
                }
                return null;
            }

            private boolean isConfigurato() {
                // Token e Api URL
                return AuthStatics.getDeviceUuid() != null && ApiEndpoint.getApiHostUrl() != null;
            }

            /**
             * On a positive response it stores the token, company data and device name in
             * "authPrefs", commits synchronously on this background thread, and only then calls
             * Company.refresh.
             */
            private SyncStatus getToken() {
                autenticazione = new TokenQuery();
                TokenQuery.TokenResult autenticazioneRisultatto = autenticazione.fetchToken();
                SyncStatus syncStatus = autenticazioneRisultatto.status;
                if (syncStatus == SyncStatus.RISPOSTA_POSITIVA) {
                    Context context = MyApplication.getAppContext();
                    SharedPreferences sharedPref =
                            context.getSharedPreferences("authPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("token", autenticazioneRisultatto.ticket.access_token);
                    editor.putString("companyCode", autenticazioneRisultatto.ticket.companyCode);
                    editor.putString("companyName", autenticazioneRisultatto.ticket.companyName);
                    editor.putString("deviceName", autenticazioneRisultatto.ticket.deviceName);
                    // The expiry is stored 1800 earlier than the server gives it: with now at
                    // 10000 and expires_in at 3600, it is 11800. A zero expires_in leaves any
                    // previous expiry in place.
                    if (autenticazioneRisultatto.ticket.expires_in != 0L) {
                        editor.putLong("tokenExpiration",
                                ServerTimeClock.now() + autenticazioneRisultatto.ticket.expires_in - 1800L);
                    }
                    editor.commit();
                    Company.refresh();
                }
                return syncStatus;
            }

            private void creaCartelle() {
                for (StorageDirectory directoryEnum: StorageDirectory.values()) {
                    File file = new File(directoryEnum.getPath());
                    if (!file.exists()) file.mkdirs();
                }
            }

            @Override
            protected void onPostExecute(Void whiteHole) {
                releaseLocks();
                switch (syncEsitoEnum) {
                    case CONNESSIONE_ASSENTE:
                    case JSON_PARSE_ERROR:
                    case ERRORE_SOFT:
                    case ERRORE_HARD:
                        splashScreenState = SplashScreenState.ERRORE_INIZIALIZZAZIONE;
                        if (getActivity() != null) ((SplashScreenActivity) getActivity()).aggiornaInterfaccia();
                        break;
                    case RISPOSTA_POSITIVA:
                        startSync();
                        break;
                    case RISPOSTA_NEGATIVA:
                        splashScreenState = SplashScreenState.LOGIN;
                        // If the activity is paused or detached, login is not opened here; the
                        // LOGIN state makes onPostResume start it later.
                        if (getActivity() != null) ((SplashScreenActivity) getActivity()).startLoginActivity();
                        break;
                }
            }
        }
    }
}
