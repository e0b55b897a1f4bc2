/*
 * Runs the PIN and badge sign-in screen. A keypad fragment collects a code, and a retained
 * headless fragment runs the user lookup, the session refresh and the clock-in or clock-out as
 * AsyncTasks, so their results survive activity recreation. Each task writes its outcome into the
 * headless fragment's fields and calls back into the host activity only when one is attached.
 * Callbacks do UI work only while the activity is resumed, and onPostResume replays a finished
 * badge check through processPendingAction. The header shows the last sync time and reacts to
 * sync, document and image updates.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Subclasses decide how the login prompt is shown and what follows a clock-in or clock-out. The
 * header icon, progress bar, status icon and logged user id are handed to the base activity
 * through the overrides below.
 */
public abstract class PinActivity2 extends SyncAwareBaseActivity implements View.OnClickListener, PinKeypadFragment.OnPinEnteredListener {

	/**
	 * UI-less fragment kept across configuration changes by setRetainInstance. It owns the
	 * session, the timeout handler and the running tasks, and the activity finds it again by the
	 * tag "PinHeadless".
	 */
	public static class PinHeadlessFragment extends Fragment {

		/**
		 * Fills its own session object on the background thread and copies it into the shared
		 * session only in onPostExecute, so the shared session changes only on the UI thread.
		 */
		private class BadgeCheckTask extends AsyncTask<String,Void,Void> {

			private boolean fromKeypad;
			private String code;
			private AttendanceSettings session;

			public BadgeCheckTask(boolean fromKeypad, String code) {
				this.fromKeypad = fromKeypad;
				this.code = code;
			}

			protected Void runCheck(String... params) {
				// The query is stamped with the server clock read when the background work starts.
				long authTime = ServerTimeClock.now();
				session = UserSessionManager.createBadgeQuery(fromKeypad, code, authTime);
				// The delay applies only when a user was found and fromKeypad is set: 600 ms if a
				// logout was requested, otherwise 400 ms. An interrupt is logged and the check
				// still completes.
				if (session.currentUser != null && fromKeypad) {
					try {
						Thread.sleep(session.settings.logoutRequested ? 600 : 400);
					} catch (InterruptedException ex) {
						ErrorsStatics.logCaughtException(ex);
					}
				}
				return null;
			}

			protected void onCheckFinished(Void result) {
				// checking is cleared before the callback, so updateKeypadVisibility, reached from
				// processPendingAction, re-enables the keypad. checkFinished stays true until
				// processPendingAction runs while resumed.
				checking = false;
				checkFinished = true;
				// Stored on the fragment because processPendingAction reads them there, possibly
				// later from a recreated activity.
				PinHeadlessFragment.this.fromKeypad = fromKeypad;
				PinHeadlessFragment.this.session.copyFrom(session);
				// With no activity attached, the result waits in these fields, and the next
				// onPostResume picks it up through checkFinished.
				if (getActivity() != null)
					((PinActivity)getActivity()).processPendingAction();
			}

			@Override
			protected Void doInBackground(String... params) {
				return runCheck(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				onCheckFinished(result);
			}
		}

		/**
		 * Reloads the current user by item id after a sync or an image update, so the prompt shows
		 * fresh data.
		 */
		private class RefreshSessionTask extends AsyncTask<Void,Void,Void> {

			AttendanceSettings refreshedSession;

			protected Void refreshSession(Void... params) {
				// With no user the task cancels itself; AsyncTask then calls onCancelled instead
				// of onPostExecute, and the session is left unchanged.
				if (session.currentUser == null) {
					cancel(false);
					return null;
				}
				long authTime = ServerTimeClock.now();
				refreshedSession = UserSessionManager.createIdQuery(session.currentUser.itemId, authTime);
				return null;
			}

			protected void onRefreshFinished(Void result) {
				// A refresh cancelled by cancelTask, from closePinDialog or a newer startRefresh,
				// leaves the session untouched.
				if (!isCancelled()) {
					session.copyFrom(refreshedSession);
					// If the user no longer resolves, the PIN dialog is closed; otherwise the
					// prompt is redrawn from the updated session.
					if (refreshedSession.currentUser != null) {
						if (getActivity() != null) ((PinActivity) getActivity()).refreshPinPrompt();
					} else {
						if (getActivity() != null) ((PinActivity)getActivity()).closePinDialog();
					}
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				return refreshSession(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				onRefreshFinished(result);
			}
		}

		/**
		 * Records a clock-in when login is true and a clock-out otherwise, for
		 * session.currentUser.
		 */
		private class LoginLogoutTask extends AsyncTask<Void,Void,Boolean> {

			final String actionTag = DebugUtils.makeLogTag("RegistraLogInOut");

			private boolean login;
			private boolean logoutRequested;

			public LoginLogoutTask(boolean login, boolean logoutRequested) {
				this.login = login;
				this.logoutRequested = logoutRequested;
			}

			/**
			 * Precondition: session.currentUser must be set, because it is read on the background thread.
			 */
			protected Boolean performAuth(Void... params) {
				return PinStatics.setClockState(login, session.currentUser.itemId);
			}

			protected void onAuthFinished(Boolean result) {
				authRunning = false;
				authFinished = true;
				// Example: result false gives NULL whatever login is; result true with login false
				// gives LOGOUT.
				PinStatics.ClockAction action = !result ? PinStatics.ClockAction.NULL : (login ? PinStatics.ClockAction.LOGIN : PinStatics.ClockAction.LOGOUT);
				if (getActivity() != null) ((PinActivity)getActivity()).onAuthResult(action);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return performAuth(params);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onAuthFinished(result);
			}
		}

		private static final String logTag = DebugUtils.makeLogTag("PinHeadless");

		/**
		 * Created in onCreate, so scheduleTimeout and cancelTimeout must not run before the
		 * fragment has been created.
		 */
		private Handler handler;
		/**
		 * Keeps a second timeout runnable from being queued; only cancelTimeout resets it.
		 */
		private boolean timerScheduled = false;
		/**
		 * Latest refresh, kept so that it can be cancelled.
		 */
		private RefreshSessionTask refreshTask;

		/**
		 * Read directly by the activity. Tasks replace its contents with copyFrom instead of
		 * swapping the object, so existing references stay valid.
		 */
		AttendanceSettings session = new AttendanceSettings();
		/**
		 * True from the end of a badge check until processPendingAction consumes it while the
		 * activity is resumed.
		 */
		private boolean checkFinished = false;

		/**
		 * True while a badge check runs; the keypad stays disabled meanwhile.
		 */
		private boolean checking = false;
		boolean authFinished = false;
		boolean authRunning = false;
		boolean fromKeypad = false;

		/**
		 * Clears only the settings; clearUser clears the whole session.
		 */
		private void clearSession() { session.settings.clear(); }

		void cancelTask() {
			if (refreshTask != null) refreshTask.cancel(false);
		}

		/**
		 * The old settings and flags are reset before the task starts, so a stale checkFinished
		 * cannot make onPostResume replay an old result while the new check runs.
		 */
		void checkBadge(boolean fromKeypad, String code) {
			clearSession();
			checkFinished = false;
			checking = true;
			new BadgeCheckTask(fromKeypad, code).execute();
		}

		/**
		 * Any running refresh is cancelled first, so only the newest result is applied.
		 */
		void startRefresh() {
			cancelTask();
			refreshTask = new RefreshSessionTask();
			refreshTask.execute();
		}

		void startAuth(boolean login) {
			authFinished = false;
			authRunning = true;
			new LoginLogoutTask(login, session.settings.logoutRequested).execute();
		}

		public Integer getUserId() { return session.getUserId(); }

		/**
		 * Arms a one-shot timer that clears the user and closes the PIN dialog. With
		 * alwaysPostpone the countdown restarts from now; without it, an already armed timer is
		 * kept. A timeout of 0 cancels any timer and arms none. Example: 30 seconds requested at
		 * uptime 10,000 ms fires at 40,000 ms. Uptime does not advance during deep sleep.
		 */
		void scheduleTimeout(boolean alwaysPostpone) {
			if (alwaysPostpone || session.settings.timeoutSeconds == 0) cancelTimeout();
			if (!timerScheduled && session.settings.timeoutSeconds != 0) {
				timerScheduled = true;
				handler.postAtTime(new Runnable() {
					@Override public void run() {
						clearUser();
						if (getActivity() != null) ((PinActivity)getActivity()).closePinDialog();
					}
				}, SystemClock.uptimeMillis() + session.settings.timeoutSeconds * 1000);
			}
		}

		/**
		 * Clears the whole session, not just settings, before the menu is rebuilt.
		 */
		void clearUser() {
			session.clearUser();
			Activity activity = getActivity();
			if (activity != null) activity.invalidateOptionsMenu();
		}

		void cancelTimeout() {
			timerScheduled = false;
			// Removes every callback on this handler; in this class that is only the timeout
			// runnable.
			handler.removeCallbacksAndMessages(null);
		}

		@Override
		public void onCreate(Bundle savedState) {
			super.onCreate(savedState);
			// al cambiamento di configurazione, siamo indipendenti
			setRetainInstance(true);
			// The Handler binds to the looper of the thread running onCreate, the main thread, so
			// the timeout runs on the UI thread.
			handler = new Handler();
		}
	}

	static final String logTag = DebugUtils.makeLogTag("PinActivity");

	/**
	 * Recovered by tag in onCreate after recreation, and dismissed when the PIN prompt closes.
	 */
	private AttentionDialogFragment attentionDialog;

	private ProgressBar progressBar;
	private ImageView infoButton;
	private ImageView syncMainIcon;
	protected PinHeadlessFragment pinHeadless;

	private PinKeypadFragment keypadFragment;

	/**
	 * Recomputed on each successful sync. When true, a badge read opens the automatic dialog
	 * instead of the login prompt.
	 */
	private boolean badgeEnabled;
	private boolean initialized = true;
	/**
	 * True from onPostResume to onPause. Callbacks from the headless tasks skip their UI work
	 * while it is false.
	 */
	boolean resumed = false;

	TextView timeText;
	TextView dateText;

	/**
	 * A timestamp of 0 means no sync has happened yet: a message replaces the time and the date is
	 * left blank.
	 */
	private void updateTimeLabels() {
		MainSyncManager syncer = new MainSyncManager();
		long lastSyncTime = syncer.getLastTimestamp();

		String timeString;
		String dateString;
		if (lastSyncTime == 0) {
			timeString = getString(StringIds.noTimeMessage);
			dateString = "";
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lastSyncTime);
			timeString = DateFormat.getTimeInstance(timeStyle, Locale.getDefault()).format(cal.getTime());
			dateString = TimeFormatter.formatDate(dateStyle, lastSyncTime);
		}

		timeText.setText(timeString);
		dateText.setText(dateString);
	}

	@Override
	ImageView getHeaderIcon() { return syncMainIcon; }

	@Override
	ProgressBar getProgressBar() { return progressBar; }

	@Override
	void onHomePressed() { } // non interviene

	@Override
	void onSyncFinished(boolean success) {
		updateTimeLabels();
		if (success) {
			SharedPreferences settingPrefs = MyApplication.getAppContext().getSharedPreferences("settingPrefs", MODE_PRIVATE);
			badgeEnabled = PinStatics.isBadgeHardwareEnabled() && settingPrefs.getBoolean("attendancesEnableBadgeHardwareAutomaticAction", false);
		} else {
			return; // niente da fare
		}
		if (!resumed) return; // niente da fare
		if (keypadFragment != null) {
			keypadFragment.loadPinLength();
			keypadFragment.updateLayout(false);
		}
		Fragment visible = getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		if ("PinPromptFragment".equals(visible.getTag())) {
			pinHeadless.startRefresh();
		}
		updateKeypadVisibility();
	}

	@Override
	void onDocumentUpdated(String tableName, String documentKey, String path, int stateId) {
		if (!"PinCover".equals(tableName)) return; // non c'è niente da fare
		// Only states 0, 1 and 4 reload the cover, and only while the keypad is resumed.
		if (stateId != 1 && stateId != 0 && stateId != 4) return;
		if (keypadFragment != null && keypadFragment.isResumed())
			keypadFragment.startLoadCover();
	}

	@Override
	void onImageUpdated(int itemId) {
		Fragment visible = getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		if (!"PinPromptFragment".equals(visible.getTag())) return; // niente da fare
		if (pinHeadless == null || pinHeadless.session.currentUser == null || pinHeadless.session.currentUser.itemId != itemId) return;
		pinHeadless.startRefresh();
	}

	protected abstract void onAuthStateChanged(boolean loggedIn);

	protected void updateKeypadVisibility() {
		// Enables the keypad unless a badge check is running.
		if (keypadFragment != null) keypadFragment.setKeypadEnabled(! pinHeadless.checking);
	}

	protected abstract void showLoginPrompt();

	void refreshPinPrompt() {
		// Acts only when the fragment in the container is tagged "PinPromptFragment", which is
		// then cast to PinPromptStandardFragment.
		Fragment visiblePrompt = getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		if ("PinPromptFragment".equals(visiblePrompt.getTag()))
			((PinPromptStandardFragment)visiblePrompt).updateView();
	}

	/**
	 * Consumes a finished badge check. When not resumed it returns early and leaves checkFinished
	 * set, so onPostResume calls it again. A user found from the keypad, or with the badge action
	 * off, gets the login prompt. A badge read with the action on gets the automatic dialog. No
	 * user gets the not-valid dialog.
	 */
	void processPendingAction() {
		if (!resumed) return;
		ItemRecord user = pinHeadless.session.currentUser;
		if (user != null) {
			// controlliamo se entrare o uscire
			if (pinHeadless.fromKeypad || !badgeEnabled) showLoginPrompt();
			else {
				int photoStateId = user.photoStateId;
				// The automatic action toggles the user's current clockedIn state.
				boolean login = !user.clockedIn;
				PinAutomaticDialogFragment.show(this, user.itemId, user.title, user.subtitle, user.image, photoStateId, login);
				// The dialog already received the user's fields, so the session is cleared at once
				// and the keypad becomes usable again.
				pinHeadless.clearUser();
				updateKeypadVisibility();
			}
		} else {
			// avvisa
			PinNotValidDialogFragment.show(this, pinHeadless.fromKeypad);
			updateKeypadVisibility();
		}
		// Reset last, so the next onPostResume does not replay the same result.
		pinHeadless.checkFinished = false;
	}

	/**
	 * NULL means setClockState reported failure. Otherwise this forces a sync, shows a toast and
	 * passes the direction to onAuthStateChanged. When not resumed it returns early and leaves
	 * authFinished set.
	 */
	void onAuthResult(PinStatics.ClockAction result) {
		if (!resumed) return;
		if (result == PinStatics.ClockAction.NULL) {
			// fail, mostra l'errore
			ErrorDialogFragment.showById(this, StringIds.invalidPinMessage, 0);
		} else {
			// success
			boolean login = result == PinStatics.ClockAction.LOGIN;
			// forza un sync
			new MainSyncManager().syncNow();
			// dai conferma ed esegui la callback
			Toast.makeText(this, login ? StringIds.loginSuccessMessage : StringIds.logoutSuccessMessage, Toast.LENGTH_SHORT).show();
			onAuthStateChanged(login);
		}
		pinHeadless.authFinished = false;
	}

	protected void cancelPin() {
		pinHeadless.clearUser();
		closePinDialog();
	}

	/**
	 * The timeout and any refresh are stopped even while paused. The back stack is popped only
	 * while resumed, because popping after the state has been saved throws. This pops the prompt
	 * that sits above the keypad.
	 */
	void closePinDialog() {
		pinHeadless.cancelTimeout();
		pinHeadless.cancelTask();
		if (!resumed) return;
		Fragment visiblePrompt = getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		if ("PinPromptFragment".equals(visiblePrompt.getTag())) {
			if (attentionDialog != null) {
				attentionDialog.dismiss();
				attentionDialog = null;
			}
			getFragmentManager().popBackStackImmediate();
		}
	}

	@Override
	public void onPinEntered(boolean fromKeypad, String pin) {
		pinHeadless.checkBadge(fromKeypad, pin);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1001 forces a sync on RESULT_OK. Request 1002 hides the info button once Google
		// Play services report SUCCESS.
		switch (requestCode) {
			case 1001:
				if (resultCode == RESULT_OK) {
					// forza un sync
					new MainSyncManager().syncNow();
				}
				break;
			case 1002:
				if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
					infoButton.setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		Fragment promptFragment = getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		if ("PinKeypadFragment".equals(promptFragment.getTag())) return;
		pinHeadless.clearUser();
		closePinDialog();
	}

	@Override
	public void onClick(View targetView) {
		int id = targetView.getId();
		if (id == ViewIds.syncMainIcon || id == ViewIds.syncMainPanel) {
			showSyncDialog();
		} else if (id == ViewIds.infoButton) {
			showPlayServicesError(infoButton);
		}
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setContentView(LayoutIds.pinPromptActivity);
		setupToolbar(findViewById(ViewIds.toolbar));

		Configuration config = getResources().getConfiguration();
		// dateStyle: portrait with smallest width under 400dp gives 2, wider portrait gives 1,
		// landscape gives 0.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

			if (config.smallestScreenWidthDp < 400) {
				dateStyle = 2;
			} else {
				dateStyle = 1;
			}
		} else {
			dateStyle = 0;
		}

		infoButton = findViewById(ViewIds.infoButton);
		infoButton.setOnClickListener(this);

		syncMainIcon = findViewById(ViewIds.syncMainIcon);
		syncMainIcon.setOnClickListener(this);
		
		progressBar = findViewById(ViewIds.syncMainPanel);
		progressBar.setOnClickListener(this);

		timeText = findViewById(ViewIds.syncTimeText);
		dateText = findViewById(ViewIds.syncDateText);

		FragmentManager fm = getFragmentManager();
		// An empty container means a fresh start, so the keypad is added. After recreation the
		// existing keypad is found by tag instead of being added twice.
		if (fm.findFragmentById(ViewIds.fragmentContainer) == null) {
			keypadFragment = new PinKeypadFragment();
			fm.beginTransaction()
					.add(ViewIds.fragmentContainer, keypadFragment, "PinKeypadFragment")
					.commit();
		} else {
			keypadFragment = (PinKeypadFragment) fm.findFragmentByTag("PinKeypadFragment");
		}

		// The retained fragment is reused with its session and running tasks; a new one is added
		// only when none exists.
		pinHeadless = (PinHeadlessFragment) fm.findFragmentByTag("PinHeadless");

		if (pinHeadless == null) {
			pinHeadless = new PinHeadlessFragment();
			fm.beginTransaction().add(pinHeadless, "PinHeadless").commit();
		}

		attentionDialog = (AttentionDialogFragment) getFragmentManager().findFragmentByTag("AttenzioneDialogFragment");

		setSyncIcons(findViewById(ViewIds.syncStatusContainer),
		             findViewById(ViewIds.syncStatusIcon),
		             findViewById(ViewIds.headerCloudIcon),
		             ResourceIds.syncIconColor,
		             ResourceIds.syncIconBackgroundColor);

	}

	@Override
	protected void onPause() {
		// Cleared first, so callbacks arriving from now on defer their UI work.
		resumed = false;
		cancelScheduledRefresh();
		super.onPause();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		resumed = true;

		// aggiorniamo subito le etichette e le icone del sync
		onSyncFinished(true);

		new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);

		SharedPreferences mainStore = getSharedPreferences("mainPrefs", Context.MODE_PRIVATE);
		// The flag is written before the error is shown, so the error appears automatically only
		// on the first resume.
		if (!mainStore.getBoolean("googlePlayServicesChecked", false)) {
			SharedPreferences.Editor editor = mainStore.edit();
			editor.putBoolean("googlePlayServicesChecked", true);
			editor.apply();
			showPlayServicesError(infoButton);
		}

		FragmentManager fm = getFragmentManager();
		Fragment visible = fm.findFragmentById(ViewIds.fragmentContainer);
		if ("PinKeypadFragment".equals(visible.getTag())) {
			updateKeypadVisibility();
		} else if (pinHeadless.session.currentUser == null) {
			closePinDialog();
		}

		// dà il via alla mini-macchina a stati
		if (pinHeadless.checkFinished) processPendingAction();

	}

	@Override
	public void onPermissionDialogDismissed() {
		// Stops the auto-close timer so the prompt stays open after the permission dialog.
		pinHeadless.cancelTimeout();
	}

	@Override
	ImageView getSyncStatusIcon() { return infoButton; }

	@Override
	Integer getLoggedUserId() {
		// Null until the headless fragment exists.
		if (pinHeadless != null) return pinHeadless.getUserId();
		return null;
	}
}
