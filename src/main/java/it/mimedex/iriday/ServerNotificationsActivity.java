/*
 * Shows the notification list of one user, read from the local database, and lets the user toggle
 * read state, mark all as read and fetch earlier notifications from the server. The activity
 * handles the UI and user actions. The retained-by-tag ServerNotificationsHeadless fragment owns
 * the NotificationsModel and two AsyncTasks. NotificationsLoadTask rebuilds the list from the
 * database. GetPreviousNotificationTask posts the oldest loaded notification to the server and
 * stores the older ones it gets back, then triggers a new load. The static currentUserId and
 * ServerNotificationsSync.NOTIFY_LOCK let a load wait while a purge for the same user is running.
 */
package it.mimedex.iriday;

import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.mimedex.iriday.serverquery.ApiEndpoint;
import it.mimedex.iriday.serverquery.HttpMethod;
import it.mimedex.iriday.serverquery.HttpQuery;
import it.mimedex.iriday.serverquery.QueryExecutor;
import it.mimedex.iriday.serverquery.Models$ServerNotifInput;
import it.mimedex.iriday.serverquery.Models$ServerNotification;
import it.mimedex.iriday.serverquery.Models$ServerNotificationTargetUser;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * La lista di notifiche ricevute dal server
 */
public class ServerNotificationsActivity extends MesActivity implements NotificationListFragment.NotificationAdapter.NotificationActionListener {
    private static final String TAG = DebugUtils.makeLogTag("NotifAct");

    /**
     * Request code passed to the confirm dialog by confirmMarkAllRead and matched again in
     * onConfirmResult.
     */
    private static final int CONFIRM_MARK_READ = 1;
    /**
     * Intent extra holding the user id; the whole extras bundle becomes the headless fragment's
     * arguments, which it reads back in its onCreate.
     */
    protected static final String KEY_USER_ID = "userId";
    private static final String KEY_NOTIFICATION_ID = "notificationId";
    private static final String KEY_SHOWING_TIMESTAMP = "showingTimestamp";

    /**
     * Utente di cui è aperta la lista notifiche
     */
    public static Integer currentUserId = null;

    /**
     * Either created on a first start or found again by container id after a rotation, so it
     * always refers to the fragment currently shown.
     */
    private NotificationListFragment notificationsFragment;
    ServerNotificationsHeadless headless;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Written under NOTIFY_LOCK because NotificationsLoadTask compares it with
        // ServerNotificationsSync.purgingUserId inside the same lock. A missing extra gives 0.
        synchronized (ServerNotificationsSync.NOTIFY_LOCK) {
            currentUserId = getIntent().getIntExtra(KEY_USER_ID, 0);
        }
        setContentView(LayoutIds.activityServerNotifications);

        // Automatic sync is switched off on this screen; reloads are started by onPostResume and
        // onNotificationsSyncEnd.
        setAutoSyncEnabled(false);

        Toolbar toolBar = findViewById(ViewIds.toolbar);
        setupToolbar(toolBar);

        bindViews();

        // Inizializza i fragment
        FragmentManager fm = getFragmentManager();

        // Sezione dati / task
        // Trova / inizializza il fragment headless
        headless = (ServerNotificationsHeadless) fm.findFragmentByTag("ServerNotificationsHeadless");
        // After a rotation the existing fragment is found by its tag, so its model and any running
        // task are kept instead of being rebuilt.
        if (headless == null) {
            headless = new ServerNotificationsHeadless();
            Bundle args = getIntent().getExtras();
            headless.setArguments(args);
            fm.beginTransaction().add(headless, "ServerNotificationsHeadless").commit();
        }

        // Sezione UI
        // Add the fragment to the 'fragment_container' FrameLayout
        if (savedInstanceState == null) {
            notificationsFragment = new NotificationListFragment();
            fm.beginTransaction().add(ViewIds.fragmentContainer, notificationsFragment).commit();
        }
        else {
            // Fetch existing fragment (rotazione)
            notificationsFragment = (NotificationListFragment) fm.findFragmentById(ViewIds.fragmentContainer);
        }
    }

    @Override
    protected SessionTimeoutFragment getSessionFragment() {
        // The headless fragment also acts as the session-timeout fragment; its lock() cancels both
        // tasks.
        return headless;
    }

    @Override
    protected void onDestroy() {
        currentUserId = null;
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Shows the model already held in memory at once, then reloads from the database; the
        // load's onPostExecute refreshes the views again.
        onSyncFinished(true);
        headless.startLoading();
    }

    @Override
    void onNotificationsSyncEnd(boolean ok) {
        // A successful notification sync may have changed the database, so the list is reloaded.
        // On failure only the toolbar icon is refreshed.
        if (ok) {
            headless.startLoading();
        }
        else {
            notificationsFragment.updateIcon();
        }
    }

    @Override
    void onSyncFinished(boolean notificationChange) {
        // The user status is shown only after a load has completed.
        if (headless.hasLoaded) {
            showStatus(headless.model.userSettings.currentUser);
        }
        notificationsFragment.updateViews();
    }

    @Override
    public void onDismissClicked(int notificationId) {
        NotificationReadDialogFragment.show(this, notificationId);
    }

    @Override
    public void onConfirmResult(int requestCode, int resultCode, Bundle auxInfo) {
        if (requestCode == CONFIRM_MARK_READ) {
            switch (resultCode) {
                // Only result code 1 is acted on; any other result leaves the notifications
                // unchanged.
                case 1:
                    synchronized (ServerNotificationsSync.SYNC_LOCK) {
                        // timestamp carries the showing time of topNotificationId; the entry is
                        // put under the user id.
                        SyncRecord request = new SyncRecord();
                        request.userId = getLoggedUserId();
                        request.topNotificationId = auxInfo.getInt(KEY_NOTIFICATION_ID);
                        request.timestamp = auxInfo.getLong(KEY_SHOWING_TIMESTAMP);

                        // The request is keyed by user id, so a second mark-all before the sync
                        // runs replaces the first one for that user. The icon is refreshed while
                        // still holding SYNC_LOCK.
                        ServerNotificationsSync.pendingRequests.put(request.userId, request);
                        notificationsFragment.updateIcon();
                    }
                    // Started after SYNC_LOCK is released, so the sync can take the lock and
                    // consume the pending request.
                    new NotifSyncUtils().syncNow();
                    break;
            }
        }
        else {
            super.onConfirmResult(requestCode, resultCode, auxInfo);
        }
    }

    /**
     * The id and showing time travel inside the dialog's auxInfo bundle and come back unchanged in
     * onConfirmResult under the same keys.
     */
    public void confirmMarkAllRead(int notificationId, long showingTimestamp) {
        Bundle auxInfo = new Bundle();
        auxInfo.putInt(KEY_NOTIFICATION_ID, notificationId);
        auxInfo.putLong(KEY_SHOWING_TIMESTAMP, showingTimestamp);
        ConfirmDialogFragment.showConfirmDialogRes(this, StringIds.confirmTitle, StringIds.confirmMessage, StringIds.confirmPositive, StringIds.confirmNegative, CONFIRM_MARK_READ, auxInfo);
    }

    @Override
    public void onDetailsClicked(int notificationId) {
        // notificationsById is filled by notification id, so the argument must be a notification
        // id, not a list index.
        SyncRecord2 notification = headless.model.notifications.notificationsById.get(notificationId);
        if (notification != null) {
            // The DB row is written with the toggled value before the in-memory flag flips.
            // isRead mirrors IsRead.
            updateReadStatus(notificationId, !notification.isRead);

            notification.isRead = !notification.isRead;
            // Aggiorna il conteggio delle notifiche non lette
            if (notification.isRead) {
                headless.model.notifications.unreadCount--;
            }
            else {
                headless.model.notifications.unreadCount++;
            }
            notificationsFragment.updateViews();
            new NotifSyncUtils().syncNow();
        }
    }

    @Override
    public void onRetryClicked() {
        // Imposta la visualizzazione in "syncing..."
        headless.model.syncStatus.syncStatus = SyncStatus.SYNCING;
        notificationsFragment.adapter.notifyDataSetChanged();
        headless.startPreviousSync();
    }

    public void refreshIfResumed() {
        // When paused, nothing is redrawn here; onPostResume shows the model on return.
        if (resumed) {
            onSyncFinished(true);
        }
    }

    /**
     * Writes the new read flag into the notification-user row for the logged-in user, and marks
     * the row as a local change for the next sync.
     */
    public void updateReadStatus(int notificationId, boolean isRead) {
        // The version increment and the update happen together for anyone else holding LOCK.
        // ReadSyncState 1 and the new ReadDbVersion mark the row as changed locally.
        synchronized (SyncPreferences.LOCK) {
            ContentValues values = new ContentValues();
            values.put("IsRead", isRead);
            long now = ServerTimeClock.now();
            values.put("ReadTimestamp", now);
            long newVersion = SyncPreferences.incrementDbVersion();
            values.put("ReadDbVersion", newVersion);
            values.put("ReadSyncState", 1);

            ContentResolver resolver = MyApplication.getAppContext().getContentResolver();
            // Both ids are ints, so the string concatenation yields a plain numeric condition.
            String where = "NotificationId = " + notificationId + " AND UserId = " + getLoggedUserId();
            resolver.update(IridayProvider.UriRoute.NOTIFICATION_TARGET_USERS.getUri(), values, where, null);
        }
    }

    /**
     * Fragment che gestisce lo scaricamento della lista da DB
     */
    public static class ServerNotificationsHeadless extends SessionTimeoutFragment {
        /**
         * Builds a new ItemCache on a background thread, and swaps it into the model only in
         * onPostExecute on the UI thread. The fragments therefore never see a half-filled list.
         */
        public class NotificationsLoadTask extends AsyncTask<Void, Void, Void> {
            ContentResolver resolver = MyApplication.getAppContext().getContentResolver();
            /**
             * Kept when the query returns no cursor or the task is cancelled before the state is
             * computed.
             */
            SyncStatus syncState = SyncStatus.TO_BE_SYNCED;
            AttendanceSettings userSettings;
            ItemCache listData;

            /**
             * cancel(false) does not interrupt the thread, so notifyAll wakes a task blocked in
             * the purge wait loop, which then sees isCancelled and returns.
             */
            void cancelLoad() {
                cancel(false);
                synchronized (ServerNotificationsSync.NOTIFY_LOCK) {
                    ServerNotificationsSync.NOTIFY_LOCK.notifyAll();
                }
            }

            @Override
            protected Void doInBackground(Void... nulls) {
                //Attende se c'è un purge in corso per lo stesso utente
                synchronized (ServerNotificationsSync.NOTIFY_LOCK) {
                    try {
                        // The loop re-checks after each wake-up, because notifyAll also fires for
                        // purges of other users or for unrelated cancellations.
                        while (ServerNotificationsSync.purgeRunning && ServerNotificationsSync.purgingUserId != null
                                && ServerNotificationsSync.purgingUserId.equals(ServerNotificationsActivity.currentUserId)) {
                            ServerNotificationsSync.NOTIFY_LOCK.wait();

                            if (isCancelled())
                                return null;
                        }
                    }
                    catch (InterruptedException e) {
                        // Ignora e prosegue direttamente
                        Log.e(LOG_TAG, "purgeLock.wait", e);
                    }
                }

                userSettings = AttendanceSettings.forUser(getUserId());
                listData = new ItemCache();

                queryNotifications();
                if (isCancelled())
                    return null;

                // Counted with a separate database query, not from the loaded rows.
                listData.unreadCount = NotificationStyles.queryUnreadCount(resolver, getUserId());
                return null;
            }

            private void queryNotifications() {
                SyncRecord2 oldest = null;

                Uri getUri = IridayProvider.UriRoute.NOTIFICATIONS_FOR_USERS.getUri();
                String[] getProjection = {
                        "tNotifications._id AS _notificationId",
                        "tNotifications.Title",
                        "tNotifications.Message",
                        "tNotifications.TypeId",
                        "tNotifications.AlertTypeId",
                        "tNotifications.ShowingTimestamp",
                        "tNotificationTargetUsers.IsRead",
                        "tNotificationTargetUsers.IsServerLastNotification"
                };
                // Notifications whose showing time is still in the future are left out until a
                // later load.
                String selection = "tNotificationTargetUsers.UserId = " + getUserId() + " AND " +
                        "tNotifications.ShowingTimestamp < " + ServerTimeClock.now();
                // Newest first, with id as a tie-break, so the last row read is the oldest
                // notification; the loop leaves it in oldest.
                String orderBy = "tNotifications.ShowingTimestamp DESC, tNotifications._id DESC";

                Cursor cursor = null;
                try {
                    cursor = resolver.query(getUri, getProjection, selection, null, orderBy);
                    if (cursor == null)
                        return;

                    while (cursor.moveToNext()) {
                        if (isCancelled())
                            return;

                        // Each row becomes a NOTIFICATION holder. The item is also indexed by its
                        // notification id.
                        oldest = new SyncRecord2();
                        ConfigHolder row = new ConfigHolder(AlertPosition.NOTIFICATION);
                        row.notification = oldest;
                        listData.items.add(row);

                        oldest.notificationId = cursor.getInt(cursor.getColumnIndex("_notificationId"));
                        oldest.type = NotificationType.get(cursor.getInt(cursor.getColumnIndex("TypeId")));
                        oldest.severity = Severity.get(cursor.getInt(cursor.getColumnIndex("AlertTypeId")));
                        oldest.title = cursor.getString(cursor.getColumnIndex("Title"));
                        oldest.message = cursor.getString(cursor.getColumnIndex("Message"));
                        oldest.showingTimestamp = cursor.getLong(cursor.getColumnIndex("ShowingTimestamp"));
                        oldest.isRead = cursor.getInt(cursor.getColumnIndex("IsRead")) == 1;
                        oldest.isServerLast = cursor.getInt(cursor.getColumnIndex("IsServerLastNotification")) == 1;

                        listData.notificationsById.put(oldest.notificationId, oldest);
                    }

                    // The oldest item is kept as oldest and is the starting point for fetching earlier
                    // notifications. If it is the server's last one there is nothing older
                    // (ALL_SYNCED). Otherwise the status is SYNCING while a previous fetch is
                    // running, and unchanged if not. The BOTTOM holder goes after all rows, only
                    // when the list is not empty.
                    if (oldest != null) {
                        listData.oldest = oldest;
                        // prevSyncState and model are fields of the enclosing fragment, read here
                        // from the background thread.
                        syncState = oldest.isServerLast
                                ? SyncStatus.ALL_SYNCED
                                : (prevSyncState == ExecutionState.ONGOING
                                ? SyncStatus.SYNCING
                                : model.syncStatus.syncStatus);
                        listData.items.add(new ConfigHolder(AlertPosition.BOTTOM));
                    }
                    else {
                        syncState = SyncStatus.ALL_SYNCED;
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Void ignore) {
                model.userSettings = userSettings;
                model.notifications = listData;
                model.syncStatus.syncStatus = syncState;

                // loadState and hasLoaded are only written here and in startLoading, both on the
                // UI thread.
                loadState = ExecutionState.FINALIZED;

                // Only the first completed load starts the session timeout; later reloads leave it
                // running.
                if (!hasLoaded) {
                    restartTimeout();
                    hasLoaded = true;
                }

                // getActivity() is null while the fragment is detached, for example during a
                // rotation. The refresh then waits for onPostResume.
                ServerNotificationsActivity activity = (ServerNotificationsActivity) getActivity();
                if (activity != null) {
                    activity.refreshIfResumed();
                }
            }
        }

        /**
         * Fetches the notifications older than the oldest loaded one. On success with new rows, it
         * starts a reload so they appear in the list.
         */
        public class GetPreviousNotificationTask extends AsyncTask<Void, Void, Void> {
            ContentResolver resolver = MyApplication.getAppContext().getContentResolver();
            /**
             * Filled on the background thread and published as the whole model.syncStatus in
             * onPostExecute.
             */
            volatile SyncStatus2 result = new SyncStatus2();

            volatile boolean hasNewNotifications = false;
            volatile HttpQuery request = new HttpQuery();

            void cancelRequest() {
                cancel(false);
                // Disconnecting the HttpQuery lets a blocking network call return early; the
                // isCancelled checks after it then stop the task.
                request.disconnect();
            }

            @Override
            protected Void doInBackground(Void... nulls) {
                // Requires a loaded, non-empty list, because oldest is dereferenced here. Body:
                // total is the user id, failed the oldest notification id, timestamp its showing
                // time.
                SyncCounters postData = new SyncCounters();
                postData.total = getUserId();
                SyncRecord2 oldest = model.notifications.oldest;
                postData.failed = oldest.notificationId;
                postData.timestamp = oldest.showingTimestamp;
                String postJson = new Gson().toJson(postData);

                if (isCancelled())
                    return null;

                // The request object is a field so that cancelRequest can disconnect this same
                // connection from the UI thread.
                HttpQuery.QueryResponse response = QueryExecutor.requestJson(HttpMethod.POST, request, ApiEndpoint.SERVER_NOTIFICATIONS_PREV_SYNC.getUrl(), postJson, true);
                if (isCancelled())
                    return null;

                // Every later step depends on syncError; anything other than SUCCESSO ends as
                // ERROR below.
                result.syncError = SyncResult.getFromStatusCode(response.statusCode);

                if (result.syncError == SyncResult.SUCCESSO) {
                    Type type = new TypeToken<ArrayList<ServerNotificationsListModels$PrevNotifInput>>() {
                    }.getType();

                    try {
                        Gson gson = new Gson();
                        ArrayList<ServerNotificationsListModels$PrevNotifInput> list = gson.fromJson(response.body, type);
                        if (list.size() > 0) {
                            hasNewNotifications = true;
                            // Each server entry is split into a notification row and a
                            // notification-user row, keeping the same order and notificationId in
                            // both lists.
                            Models$ServerNotifInput newData = new Models$ServerNotifInput(false, false);
                            newData.updatedNotifications = new ArrayList<>();
                            newData.updatedNotificationTargetUsers = new ArrayList<>();
                            for (ServerNotificationsListModels$PrevNotifInput prev : list) {
                                if (isCancelled())
                                    return null;

                                Models$ServerNotification notification = new Models$ServerNotification();
                                newData.updatedNotifications.add(notification);

                                notification.notificationId = prev.notificationId;
                                notification.title = prev.title;
                                notification.message = prev.message;
                                notification.type = prev.type;
                                notification.alertType = prev.alertType;
                                notification.showingTimestamp = prev.showingTimestamp;

                                Models$ServerNotificationTargetUser notificationTargetUser = new Models$ServerNotificationTargetUser();
                                newData.updatedNotificationTargetUsers.add(notificationTargetUser);

                                notificationTargetUser.notificationId = prev.notificationId;
                                notificationTargetUser.userId = prev.userId;
                                notificationTargetUser.isRead = prev.isRead;
                                notificationTargetUser.readTimestamp = prev.readTimestamp;
                                notificationTargetUser.isLast = prev.isLast;

                                // The entry flagged as the user's last server notification means
                                // no older ones remain to fetch.
                                if (prev.isLast) {
                                    result.syncStatus = SyncStatus.ALL_SYNCED;
                                }
                            }

                            // Unlike updateReadStatus, the current version is read and not
                            // incremented, so these rows are not marked as local changes.
                            long newVersion = SyncPreferences.getDbVersion();
                            if (isCancelled())
                                return null;

                            NotifSyncStatics.syncNotifications(resolver, newData, newVersion);
                            if (isCancelled())
                                return null;
                        }
                        else {
                            //se non ci sono notifiche prima dell'ultimo timestamp allora segnala l'ultima notifica Server dell'utente
                            if (model.notifications.oldest != null) {
                                Uri updateUri = IridayProvider.UriRoute.NOTIFICATION_TARGET_USERS.getUri();
                                ContentValues usersUpdateData = new ContentValues();
                                usersUpdateData.put("IsServerLastNotification", Boolean.TRUE);
                                String updateField = "UserId = " +
                                        getUserId() + " AND " +
                                        "NotificationId = " + model.notifications.oldest.notificationId;
                                resolver.update(updateUri, usersUpdateData, updateField, null);

                                result.syncStatus = SyncStatus.ALL_SYNCED;
                            }
                        }
                    }
                    catch (com.google.gson.JsonParseException e) {
                        ErrorsStatics.logCaughtException(e);
                        result.syncError = SyncResult.PARSE_EXCEPTION;
                    }
                    catch (RemoteException | OperationApplicationException | SQLException e) {
                        ErrorsStatics.logCaughtException(e);
                        result.syncError = SyncResult.DATABASE_ERROR;
                    }
                }

                if (result.syncError != SyncResult.SUCCESSO) {
                    result.syncStatus = SyncStatus.ERROR;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                super.onPostExecute(nothing);
                // Replaces the whole status object, so the error code and the status come from
                // this run only.
                model.syncStatus = result;
                prevSyncState = ExecutionState.FINALIZED;

                // New rows are only on disk, so the list is reloaded; that load also sets the sync
                // status again from the new oldest notification.
                if (result.syncError == SyncResult.SUCCESSO && hasNewNotifications) {
                    startLoading();
                }
                else {
                    ServerNotificationsActivity activity = (ServerNotificationsActivity) getActivity();
                    if (activity != null) {
                        // No new rows, or an error, so only the footer state needs to be redrawn.
                        activity.notificationsFragment.updateViews();
                    }
                }
            }

            @Override
            protected void onCancelled(Void nothing) {
                // Cancelled by lock(): the next load's footer starts the fetch again.
                model.syncStatus.syncStatus = SyncStatus.TO_BE_SYNCED;
                prevSyncState = ExecutionState.FINALIZED;
            }
        }

        NotificationsModel model;
        protected static final String LOG_TAG = DebugUtils.makeLogTag("NotifHeadless");
        GetPreviousNotificationTask previousTask;
        /**
         * Tracks GetPreviousNotificationTask; the loader reads it to decide whether the footer
         * shows SYNCING.
         */
        ExecutionState prevSyncState = ExecutionState.NOT_EXECUTED;
        NotificationsLoadTask notificationsLoader;
        ExecutionState loadState = ExecutionState.NOT_EXECUTED;
        /**
         * Becomes true after the first finished load and stays true; the activity shows the user
         * status only after that.
         */
        boolean hasLoaded = false;

        @Override
        int getTimeoutSeconds() {
            return model.userSettings.getLoginExpirationSeconds();
        }

        @Override
        protected void lock() {
            // Stops both tasks so that neither writes the model or the database after the session
            // is locked.
            super.lock();
            cancelLoader();
            cancelPreviousTask();
        }

        /**
         * Avvia lo scarico dal server delle notifiche precedenti
         */
        public void startPreviousSync() {
            model.syncStatus.syncStatus = SyncStatus.SYNCING;
            prevSyncState = ExecutionState.ONGOING;
            previousTask = new GetPreviousNotificationTask();
            // The thread pool lets the network fetch run while a load queued on the serial
            // executor is running.
            previousTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void startLoading() {
            // Cancels any earlier load first, so only the newest loader publishes its result. The
            // serial executor also runs loads one at a time.
            cancelLoader();
            loadState = ExecutionState.ONGOING;
            notificationsLoader = new NotificationsLoadTask();
            notificationsLoader.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        public void cancelPreviousTask() {
            if (previousTask != null) {
                previousTask.cancelRequest();
            }
        }

        public void cancelLoader() {
            if (notificationsLoader != null) {
                notificationsLoader.cancelLoad();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            int userId = args.getInt(KEY_USER_ID);
            // The user id comes from the activity's intent extras, passed as the fragment's
            // arguments.
            model = new NotificationsModel(userId, 0);
        }

        @Override
        public void onPause() {
            // A load left running while paused would be wasted; onPostResume starts a new one.
            cancelLoader();
            super.onPause();
        }

    }
}
