/*
 * Provides shared screen logic for activities with a status line, a home button, a menu button and
 * a sync button. bindViews must run before the view getters or showStatus are used, because it
 * fills the view fields. User switches from logout, the session timeout or a home press on a bound
 * machine go through dispatchUserId. It restarts to the splash screen while resumed, and otherwise
 * parks the choice in the session fragment until onPostResume. Each user interaction restarts the
 * session timeout, and locking the session stops it.
 */
package it.mimedex.iriday;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Base for activities with a session timeout: a user switch requested while in the background is
 * held in the session fragment and replayed on resume.
 */
public abstract class MesActivity extends SyncAwareBaseActivity implements View.OnClickListener, MenuChoiceListener {
    private static final String TAG3 = DebugUtils.makeLogTag("MesActv");

    @Override
    ImageView getHeaderIcon() {
        return syncButton;
    }

    @Override
    ProgressBar getProgressBar() {
        return syncProgress;
    }

    @Override
    void onHomePressed() {
        if (PreferenceAccess.isMachineBound()) {
            // On a bound machine home restarts with the same logged user; otherwise the session is
            // locked and PinActivity is brought up, the flags reusing an existing instance and
            // clearing activities above it.
            dispatchUserId(getLoggedUserId());
        } else {
            onPermissionDialogDismissed();
            Intent intent = new Intent(this, PinActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * True only between onPostResume and onPause; decides whether dispatchUserId switches now or
     * defers.
     */
    protected boolean resumed = false;

    TextView statusText;
    TextView emptyText;
    View homeButton;
    private ProgressBar syncProgress;
    private ImageView syncButton;
    private ImageView menuButton;

    void showStatus(TitledItem status) {
        if (status != null) {
            emptyText.setVisibility(View.GONE);
            statusText.setText(status.formatLabel(true));
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
        // Home starts disabled in bindViews and becomes usable once a status, or its absence, has
        // been shown.
        homeButton.setEnabled(true);
    }

    protected void bindViews() {
        statusText = findViewById(R.id.text_status);
        emptyText = findViewById(R.id.empty_txt_view);

        homeButton = findViewById(R.id.btnHome);
        homeButton.setOnClickListener(this);
        homeButton.setEnabled(false);

        menuButton = findViewById(R.id.button_menu_image);
        menuButton.setOnClickListener(this);

        syncButton = findViewById(R.id.sync_button_image);
        syncButton.setOnClickListener(this);

        syncProgress = findViewById(R.id.sync_progress_bar);
        syncProgress.setOnClickListener(this);

        setSyncIcons(
                findViewById(R.id.sync_button_lay),
                findViewById(R.id.sync_status_icon),
                findViewById(R.id.sync_status_lay),
                ResourceIds.syncIconColor,
                ResourceIds.syncIconBackgroundColor);
    }

    protected abstract SessionTimeoutFragment getSessionFragment();

    protected void onLogout() {
        dispatchUserId(null);
    }

    protected void showLogoutMenu() {
        UserMenuDialog.showLogoutMenu(this);
    }

    protected void dispatchUserId(Integer userId) {
        // Switch dell'utente: abbandona l'activity attuale
        if (resumed) {
            // Locking cancels the pending timeout and clears pendingSelection before the restart;
            // a null userId restarts with no user, which is what onLogout passes.
            getSessionFragment().lock();
            UiHelper.restartToSplashWithUser(this, userId);
        } else {
            // se l'activity non è in foreground posticipa lo switch dopo il resume
            getSessionFragment().pendingSelection.select(userId);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.sync_button_image || id == R.id.sync_progress_bar) {
            showSyncDialog();
        } else if (id == R.id.button_menu_image) {
            showPlayServicesError(menuButton);
        } else if (id == R.id.btnHome) {
            // Home stays disabled while the logout menu is open; onMenuChoice re-enables it for
            // HOME and ANNULLA but not for LOGOUT.
            homeButton.setEnabled(false);
            showLogoutMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        resumed = false;

        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        resumed = true;

        // se era selezionato un utente diverso da quello corrente, cambia utente
        SessionTimeoutFragment sf = getSessionFragment();
        // Replaying goes through dispatchUserId with resumed now true, so lock clears
        // pendingSelection and the switch runs once.
        if (sf.pendingSelection.selected) {
            dispatchUserId(getSessionFragment().pendingSelection.userId);
        }
    }

    @Override
    public void onUserInteraction() {
        // Every touch or key restarts the countdown; restartTimeout does nothing while the session
        // is locked.
        getSessionFragment().restartTimeout();
    }

    @Override
    public void onPermissionDialogDismissed() {
        getSessionFragment().lock();
    }

    @Override
    public void onMenuChoice(MenuChoice menuChoice, boolean homepage) {
        if (menuChoice != null) {
            switch (menuChoice) {
                case HOME:
                    homeButton.setEnabled(true);
                    onHomePressed();
                    break;
                case LOGOUT:
                    onLogout();
                    break;
                case ANNULLA:
                    homeButton.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    ImageView getSyncStatusIcon() {
        return menuButton;
    }
}
