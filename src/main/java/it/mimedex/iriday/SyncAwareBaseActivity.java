package it.mimedex.iriday;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.annotation.experimental.UseExperimental;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.badge.ExperimentalBadgeUtils;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Base for screens that show sync state in the toolbar. The abstract getters may return null, and
 * that part of refreshSyncViews is then skipped.
 */
public abstract class SyncAwareBaseActivity extends KeepScreenOnActivity implements
        ConfirmDialogFragment.ConfirmDialogListener, PermissionDialogListener,
        BatteryChecker.BatteryListener {

   private static final String tag = DebugUtils.makeLogTag("AppCompatBase");

   private static final int confirmDialogRequestCode = 1002;

   private static class SyncIconViews {
      private View container;
      private ImageView icon;
      private View badge;
      private int enabledColor;
      private int disabledColor;
      private boolean enabled;
      /**
       * enabled is set last, so if a color lookup throws, the exception is logged and the holder
       * comes back disabled. It is also disabled when any of the three views is null.
       */
      public static SyncIconViews create(View container, ImageView icon, View badge,
                                         int enabledColorRes,
                                         int disabledColorRes) {
         SyncIconViews result = new SyncIconViews();
         try {
            result.container = container;
            result.icon = icon;
            result.badge = badge;
            result.enabledColor = UiHelper.getColor(enabledColorRes);
            result.disabledColor = UiHelper.getColor(disabledColorRes);
            result.enabled = result.container != null && result.icon != null && result.badge != null;
         } catch (Exception ex) {
            ErrorsStatics.logCaughtException(ex);
         }
         return result;
      }
   }

   private BadgeDrawable menuBadge;
   private Toolbar toolbar;
   private BatteryChecker batteryChecker;
   private SyncIconViews syncIcons;

   private Dialog dialog = null;
   private SyncDialogFragment syncDialog = null;

   private Handler handler;

   private UnreadCountTask countTask;

   int timeStyle = DateFormat.MEDIUM;

   private int unreadCount = 0;
   private boolean autoSyncEnabled = true;

   int dateStyle;
   ConfirmDialogFragment pendingRequest;

   private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Intents without an action are ignored, and actions with no case below do nothing.
         if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
               // Both start actions go through the same path as a finished sync, with false passed
               // on to onSyncFinished.
               case "it.mimedex.iriday.action.syncStart":
               case "it.mimedex.iriday.action.notificationsSyncStart":
                  handleSyncState(true, false);
                  break;
               case "it.mimedex.iriday.action.syncEnd":
                  handleSyncState(false, intent.getBooleanExtra("SUCCESS", false));
                  break;
               case "it.mimedex.iriday.action.notificationsSyncEnd":
                  // The unread badge count is reloaded before subclasses are told that the
                  // notification sync has ended.
                  startUnreadCountTask();
                  refreshSyncViews();
                  onNotificationsSyncEnd(intent.getBooleanExtra("SUCCESS", false));
                  break;
               case "it.mimedex.iriday.action.fileUpdated":
                  // Absent extras default to -1 for type and image id. An image id of -1 makes
                  // types 0 and 1 do nothing, while type 3 is forwarded even if its strings are
                  // null. Any other type is dropped.
                  int type = intent.getIntExtra("TYPE", -1);
                  String tableName = intent.getStringExtra("TABLE_NAME");
                  int imageRefId = intent.getIntExtra("IMAGE_REF_ID", -1);
                  String documentKey = intent.getStringExtra("DOCUMENT_SYNK_KEY");
                  String path = intent.getStringExtra("PATH");
                  int stateId = intent.getIntExtra("STATE_ID", 0);
                  long timestamp = intent.hasExtra("TIMESTAMP") ? intent.getLongExtra("TIMESTAMP", -1) : -1;
                  switch (type) {
                     case 1:
                        if (imageRefId != -1) {
                           onFileUpdated(imageRefId, path, stateId);
                        }
                        break;
                     case 3:
                        onDocumentUpdated(tableName, documentKey, path, stateId);
                        break;
                     case 0:
                        if (imageRefId != -1) {
                           onImageUpdated(imageRefId);
                        }
                        break;
                  }
                  break;
               case "it.mimedex.iriday.action.refreshData":
                  onRefreshData();
            }
         }
      }
   };

   /**
    * Called on every sync start and end and from the midnight refresh. The flag is the SUCCESS
    * extra on sync end, false on start, and true from the midnight refresh.
    */
   abstract void onSyncFinished(boolean success);

   void onNotificationsSyncEnd(boolean success) {
   }

   void onRefreshData() {
   }

   void setSyncIcons(View container, ImageView icon, View badge,
                     int enabledColorRes, int disabledColorRes) {
      syncIcons = SyncIconViews.create(container, icon, badge, enabledColorRes, disabledColorRes);
   }

   void onFileUpdated(int imageRefId, String path, int stateId) {
   }

   void onDocumentUpdated(String tableName, String documentKey, String path, int stateId) {
   }

   void onImageUpdated(int imageRefId) {
   }

   void setAutoSyncEnabled(boolean autoSyncEnabled) {
      this.autoSyncEnabled = autoSyncEnabled;
   }

   void setupToolbar(Toolbar toolbar) {
      this.toolbar = toolbar;
      setSupportActionBar(toolbar);
      toolbar.setNavigationIcon(DrawableIds.toolbarNavigationIcon);
   }

   @Override
   public void onBatteryStatus(BatteryChecker.BatteryStatus status) {
      // The icon is greyed only when the battery is low and not charging. The badge shows only
      // while charging.
      if (syncIcons != null && syncIcons.enabled) {
         syncIcons.icon.setImageResource(status.getIconResId());
         syncIcons.icon.setColorFilter(status.low && !status.charging ? syncIcons.disabledColor : syncIcons.enabledColor);
         syncIcons.badge.setVisibility(status.charging ? View.VISIBLE : View.GONE);
      }
   }

   abstract ImageView getSyncStatusIcon();

   abstract ProgressBar getProgressBar();

   abstract ImageView getHeaderIcon();

   abstract void onHomePressed();

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      startUnreadCountTask();
      // After recreation the sync dialog fragment is found again by its tag, so onPause can still
      // dismiss it.
      syncDialog = (SyncDialogFragment) getFragmentManager().findFragmentByTag("SyncDialogFragment");
   }

   public void refreshMenu() {
      invalidateOptionsMenu();
      startUnreadCountTask();
   }

   @UseExperimental(markerClass = ExperimentalBadgeUtils.class)
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(AppResourceIds.mainMenu, menu);
      if (shouldShowUnread()) {
         // The badge is built and attached once, then only shown or hidden on later menu rebuilds.
         if (menuBadge == null) {
            menuBadge = BadgeDrawable.create(this);
            BadgeUtils.attachBadgeDrawable(menuBadge, toolbar, ResourceIds.actionNotifications);
         } else {
            menuBadge.setVisible(true);
         }
         updateUnreadBadge();
      } else {
         if (menuBadge != null) {
            menuBadge.setVisible(false);
         }
         // Without unread support, the menu item is hidden as well as the badge.
         menu.findItem(ResourceIds.actionNotifications).setVisible(false);
      }
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id == android.R.id.home) {
         onHomePressed();
      } else if (id == ResourceIds.actionNotifications) {
         // Nothing opens when the launching intent carried no user id.
         Integer userId = getLoggedUserId();
         if (userId != null) {
            onPermissionDialogDismissed();
            Intent intent = new Intent(this, ServerNotificationsActivity.class);
            intent.putExtra("userId", userId);
            startActivity(intent);
         }
      } else if (id == ResourceIds.actionCancelSyncs) {
         // Cancelling syncs is only attempted once the first sync has completed.
         if (SyncPreferences.isFirstSyncDone()) {
            SyncPreferences.cancelAllSyncs();
         }
      } else if (id == ResourceIds.actionSettings) {
         startActivity(new Intent(this, LocalSettingsActivity.class));
      } else if (id == ResourceIds.actionChangelog) {
         ChangeLogDialogFragment.show(this);
      } else if (id == ResourceIds.actionInfo) {
         InfoDialogFragment.show(this);
      } else if (id == ResourceIds.actionDumpDb) {
         DbDebug.dumpDatabase();
      } else if (id == ResourceIds.actionLogRawQuery) {
         UiHelper.showToast("logRawQuery");
         DbDebug.dumpRawQuery(tag, getContentResolver(), "select * from tActualActivityTeams");
         DbDebug.dumpRawQuery(tag, getContentResolver(), "select * from tActualActivities");
      } else if (id == ResourceIds.actionLogNoInfo) {
         logNoInfo();
      } else if (id == ResourceIds.actionFlushDb) {
         UiHelper.showToast(DbStatics.callProvider(getContentResolver(), IridayProvider.MaintenanceCommand.FLUSH_DB) != null ? "DB file FLUSHED" : "ERRORE");
      } else if (id == ResourceIds.actionClearData) {
         // The answer comes back through onConfirmResult with this request code.
         pendingRequest = ConfirmDialogFragment.showConfirmDialogRes(this, StringIds.confirmTitle, StringIds.confirmMessage,
                 StringIds.confirmPositive, StringIds.confirmNegative, confirmDialogRequestCode, null);
      } else if (id == ResourceIds.actionRawQuery) {
         RawQueryDialogFragment.showDialog(this);
      }
      // Every item, handled or not, is still passed to the superclass.
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
      if (syncDialog != null) {
         syncDialog.dismiss();
         syncDialog = null;
      }
      if (dialog != null) {
         dialog.dismiss();
         dialog = null;
      }
      // cancel(false) lets a running count query finish, but AsyncTask then skips onPostExecute,
      // so the badge is not touched after pause. Only the most recently started task is cancelled.
      if (countTask != null) {
         countTask.cancel(false);
      }
      // onResume creates a new checker each time, so each one is stopped here, once.
      if (batteryChecker != null) {
         batteryChecker.stop();
         batteryChecker = null;
      }
      // onPostResume arms the midnight refresh again.
      cancelScheduledRefresh();
      super.onPause();
   }

   @Override
   protected void onPostResume() {
      super.onPostResume();
      LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
      // An action listed here only has an effect if onReceive has a case for it.
      IntentFilter actionsFilter = new IntentFilter("it.mimedex.iriday.action.syncStart");
      actionsFilter.addAction("it.mimedex.iriday.action.syncEnd");
      actionsFilter.addAction("it.mimedex.iriday.action.fileUpdated");
      actionsFilter.addAction("it.mimedex.iriday.action.refreshData");
      actionsFilter.addAction("it.mimedex.iriday.action.refreshSyncTime");
      actionsFilter.addAction("it.mimedex.iriday.action.notificationsSyncStart");
      actionsFilter.addAction("it.mimedex.iriday.action.notificationsSyncEnd");
      localBroadcastManager.registerReceiver(syncReceiver, actionsFilter);
      // handler only exists from the first onPostResume on, so cancelScheduledRefresh must not run
      // earlier. The midnight refresh is re-armed on every resume.
      if (handler == null) handler = new Handler();
      scheduleMidnightRefresh();
   }

   @Override
   protected void onResume() {
      super.onResume();
      startUnreadCountTask();
      refreshSyncViews();
      if (syncIcons != null) {
         // Battery monitoring and the sync icon appear only in legacy lock-task mode; otherwise
         // the container is hidden.
         if (syncIcons.enabled && KioskUtils.isLockTaskForLegacy()) {
            batteryChecker = new BatteryChecker(this, this);
            batteryChecker.start();
            syncIcons.container.setVisibility(View.VISIBLE);
         } else {
            syncIcons.container.setVisibility(View.GONE);
         }
      }
   }

   void cancelScheduledRefresh() {
      // Drops every pending callback on this handler, not just the midnight refresh.
      handler.removeCallbacksAndMessages(null);
   }

   /**
    * Targets 00:00:00.500 of the next day, computed from server time in the default time zone. For
    * example, at 23:59:00.000 the delay is 60,500 ms, so the run lands just past midnight.
    */
   private void scheduleMidnightRefresh() {
      cancelScheduledRefresh();
      long now = ServerTimeClock.now();
      Calendar tomorrow = Calendar.getInstance();
      tomorrow.setTimeInMillis(now);
      tomorrow.set(Calendar.HOUR_OF_DAY, 0);
      tomorrow.set(Calendar.MINUTE, 0);
      tomorrow.set(Calendar.SECOND, 0);
      tomorrow.set(Calendar.MILLISECOND, 500);
      tomorrow.add(Calendar.DATE, 1);
      long delay = tomorrow.getTimeInMillis() - now;
      Runnable runnable = new Runnable() {
         @Override
         public void run() {
            // Re-arms itself, because handleSyncState calls scheduleMidnightRefresh again.
            handleSyncState(MainSyncTask.syncInProgress.isActive(), true);
         }
      };
      handler.postAtTime(runnable, SystemClock.uptimeMillis() + delay);
   }

   void refreshSyncViews() {
      boolean syncActive = MainSyncTask.syncInProgress.isActive();
      ProgressBar progressBar = getProgressBar();
      ImageView headerIcon = getHeaderIcon();
      ImageView syncStatusIcon = getSyncStatusIcon();
      if (UiHelper.isDialogShowing(syncDialog)) {
         syncDialog.refreshViews();
      }
      // The dialog from showPlayServicesError is closed on every refresh.
      if (dialog != null) {
         dialog.dismiss();
         dialog = null;
      }
      if (headerIcon != null) {
         if (!syncActive) {
            SyncResult lastResult = new MainSyncManager().getResult();
            switch (lastResult) {
               case SUCCESSO:
                  headerIcon.clearColorFilter();
                  // After a successful main sync, the partial icon is shown when notifications
                  // exist, their own sync is idle and its last result was not a success.
                  if (NotificationStyles.isAvailable()
                          && !ServerNotificationsSync.syncInProgress.isActive()
                          && new NotifSyncUtils().getResult() != SyncResult.SUCCESSO) {
                     headerIcon.setImageResource(DrawableIds.syncPartialIcon);
                  } else {
                     headerIcon.setImageResource(DrawableIds.syncSuccessIcon);
                  }
                  break;
               case IO_EXCEPTION:
               case INTERNAL_SERVER_ERROR:
               case UNAUTHORIZED:
                  // Listed error results get the accent tint. Results without a case fall to the
                  // default branch with the warning tint.
                  headerIcon.setColorFilter(ContextCompat.getColor(this, ColorIds.colorAccent), PorterDuff.Mode.SRC_ATOP);
                  headerIcon.setImageResource(DrawableIds.syncErrorIcon);
                  break;
               case CONNESSIONE_ASSENTE:
                  headerIcon.clearColorFilter();
                  headerIcon.setImageResource(DrawableIds.syncNoConnectionIcon);
                  break;
               case DISPOSITIVO_NON_REGISTRATO:
                  headerIcon.clearColorFilter();
                  headerIcon.setImageResource(DrawableIds.syncNotRegisteredIcon);
                  break;
               default:
                  headerIcon.setColorFilter(ContextCompat.getColor(this, ColorIds.colorWarning), PorterDuff.Mode.SRC_ATOP);
                  headerIcon.setImageResource(DrawableIds.syncErrorIcon);
            }
         }
         // The header icon and the progress bar are never visible at the same time.
         headerIcon.setVisibility(syncActive ? View.GONE : View.VISIBLE);
      }
      if (progressBar != null) {
         progressBar.setVisibility(syncActive ? View.VISIBLE : View.GONE);
      }
      if (syncStatusIcon != null) {
         int visibility = syncStatusIcon.getVisibility();
         // While syncing, a visible status icon becomes INVISIBLE so it keeps its space; a GONE
         // one stays GONE.
         if (syncActive) {
            if (visibility == View.VISIBLE) {
               syncStatusIcon.setVisibility(View.INVISIBLE);
            }
         } else {
            GoogleApiAvailability checker = GoogleApiAvailability.getInstance();
            int error = checker.isGooglePlayServicesAvailable(this);
            // When idle, an error code of 0 hides the icon; otherwise isUserResolvableError picks
            // the accent or the warning tint.
            if (error == ConnectionResult.SUCCESS) {
               syncStatusIcon.setVisibility(View.GONE);
            } else if (checker.isUserResolvableError(error)) {
               syncStatusIcon.setColorFilter(ContextCompat.getColor(this, ColorIds.colorAccent), PorterDuff.Mode.SRC_ATOP);
               syncStatusIcon.setVisibility(View.VISIBLE);
            } else {
               syncStatusIcon.setColorFilter(ContextCompat.getColor(this, ColorIds.colorWarning), PorterDuff.Mode.SRC_ATOP);
               syncStatusIcon.setVisibility(View.VISIBLE);
            }
         }
      }
   }

   void showPlayServicesError(View view) {
      GoogleApiAvailability checker = GoogleApiAvailability.getInstance();
      int error = checker.isGooglePlayServicesAvailable(this);
      if (error == ConnectionResult.SUCCESS) {
         view.setVisibility(View.GONE);
      } else {
         // Kept in the field so that onPause and refreshSyncViews can dismiss it. It shares
         // request code 1002 with the clear-data confirmation.
         dialog = checker.getErrorDialog(this, error, confirmDialogRequestCode);
         if (dialog != null) {
            dialog.show();
         }
      }
   }

   @Override
   public void onConfirmResult(int requestCode, int resultCode, Bundle data) {
      // clears the app data once the user has confirmed
      if (requestCode == confirmDialogRequestCode && resultCode == 1) {
         AppUtils.clearAppData();
      }
   }

   /**
    * startAction is not used. Every call refreshes the views, re-arms the midnight timer and
    * notifies the subclass.
    */
   private void handleSyncState(boolean startAction, boolean forcedRefresh) {
      refreshSyncViews();
      scheduleMidnightRefresh();
      onSyncFinished(forcedRefresh);
   }

   void showSyncDialog() {
      SyncResult state = new MainSyncManager().getResult();
      switch (state) {
         // An unregistered device goes to login with credential update (request code 1001) instead
         // of the sync dialog.
         case DISPOSITIVO_NON_REGISTRATO:
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("UPDATE_CREDENTIALS", true);
            startActivityForResult(intent, 1001);
            break;
         default:
            syncDialog = SyncDialogFragment.show(this);
      }
   }

   private boolean shouldShowUnread() {
      // Same conditions as startUnreadCountTask, so the badge and the count stay in step.
      return NotificationStyles.isAvailable() && autoSyncEnabled && getLoggedUserId() != null;
   }

   private void updateUnreadBadge() {
      if (menuBadge != null) {
         if (unreadCount > 0) {
            menuBadge.setNumber(unreadCount);
            menuBadge.setVisible(true);
         } else {
            menuBadge.setVisible(false);
         }
      }
   }

   /**
    * Each call starts a new task on the thread pool and replaces the reference. Several tasks may
    * run at once, and the last one to finish sets the count.
    */
   public void startUnreadCountTask() {
      if (NotificationStyles.isAvailable() && autoSyncEnabled) {
         Integer userId = getLoggedUserId();
         if (userId != null) {
            countTask = new UnreadCountTask(userId);
            countTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         }
      }
   }

   Integer getLoggedUserId() {
      // -1 means no user, so a user id of -1 cannot be told apart from none.
      int userId = getIntent().getIntExtra("userId", -1);
      return userId != -1 ? userId : null;
   }

   void logNoInfo() {
      UiHelper.showToast("NO INFO");
   }

   /**
    * Queries off the main thread; the result is applied only in onPostExecute, on the main thread.
    */
   private class UnreadCountTask extends AsyncTask<Void, Void, Void> {
      int count = 0;
      int userId;

      public UnreadCountTask(int userId) {
         this.userId = userId;
      }

      @Override
      protected Void doInBackground(Void... params) {
         count = NotificationStyles.queryUnreadCount(MyApplication.getAppContext().getContentResolver(), userId);
         return null;
      }

      @Override
      protected void onPostExecute(Void param) {
         unreadCount = count;
         updateUnreadBadge();
      }
   }
}
