package it.mimedex.iriday;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;

import it.mimedex.iriday.serverquery.ApiEndpoint;
import it.mimedex.iriday.serverquery.HttpMethod;
import it.mimedex.iriday.serverquery.HttpQuery;
import it.mimedex.iriday.serverquery.QueryExecutor;
import it.mimedex.iriday.serverquery.Models$ServerNotifInput;
import it.mimedex.iriday.serverquery.Models$ServerNotifOutput;
import it.mimedex.iriday.serverquery.Models$ServerNotifReadOutput;
import it.mimedex.iriday.serverquery.Models$ServerNotifSetAllReadRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * La logica che si occupa di inviare/ricevere tutte le informazioni
 * sulle notifiche dal server ed applicarle sul db locale.
 * Viene invocata da {@link ServerNotificationsSyncWorker}
 * L'input e' un oggetto di classe {@link Models$ServerNotifInput}
 * contenente tutte le informazioni sincronizzate con il server
 * e l'output e' un oggetto {@link Models$ServerNotifOutput} che
 * conterra' tutte le informazioni locali da inviare al server.
 */
public class ServerNotificationsSync extends SyncTask {

    private static final String TAG = DebugUtils.makeLogTag("ServerNotifSinc");
    /**
     * Guards the removal of notifications left without target users.
     */
    public static final Object DELETE_LOCK = new Object();
    /**
     * Guards purgingUserId; every change to it is followed by notifyAll so threads waiting on this
     * lock can check it again.
     */
    public static final Object NOTIFY_LOCK = new Object();
    /**
     * Guards pendingRequests and each record's state. Requests are marked SENT while the body is
     * built and removed after the request, both under this lock.
     */
    public static final Object SYNC_LOCK = new Object();
    public static ActivationGate syncInProgress = new ActivationGate();
    /**
     * True only while deleteOldReadNotifications runs; its finally block always resets it.
     */
    public static boolean purgeRunning = false;
    // eventuali "SetAllRead" in attesa di essere inviate al server
    public static SparseArray<SyncRecord> pendingRequests = new SparseArray<>();
    private SyncManager syncManager = new NotifSyncUtils();

    // utente di cui si stanno cancellando le notifiche
    public static Integer purgingUserId;

    @Override
    public SyncType getSyncType() {
        return SyncType.SERVER_NOTIFICATIONS;
    }

    @Override
    public SyncManager getSyncState() {
        return syncManager;
    }

    /**
     * Builds the JSON body. Empty lists are left null, so Gson leaves those fields out by default.
     */
    private String buildSyncRequestBody(ContentResolver resolver, long startVersion, long stopVersion) {
        Models$ServerNotifOutput objOutput = new Models$ServerNotifOutput();
        objOutput.apiVersion = 15;
        objOutput.lastSyncTime = syncManager.getServerTime();

        // le notifiche modificate in lettura
        Cursor query = null;
        try {
            final String[] projection = new String[]{
                    "NotificationId"
                    , "UserId"
                    , "IsRead"
                    , "ReadTimestamp"
            };
            // BETWEEN includes both ends. The caller passes the last synced version + 1 as start,
            // so with 40 synced and 45 current only rows 41..45 are sent.
            final String selection = "ReadDbVersion"
                    + " BETWEEN " + startVersion + " AND " + stopVersion;
            final Uri notifUri = IridayProvider.UriRoute.NOTIFICATION_TARGET_USERS.getUri();
            query = resolver.query(notifUri, projection, selection, null, null);

            if (query != null) {
                ArrayList<Models$ServerNotifReadOutput> notificationsReadList = new ArrayList<>();
                while (query.moveToNext()) {
                    final Models$ServerNotifReadOutput record = new Models$ServerNotifReadOutput();
                    notificationsReadList.add(record);
                    record.notificationId = query.getInt(query.getColumnIndex("NotificationId"));
                    record.userId = query.getInt(query.getColumnIndex("UserId"));
                    // Any stored value other than 1 is sent as unread.
                    record.isRead = (1 == query.getInt(query.getColumnIndex("IsRead")));
                    record.readTimestamp = query.getLong(query.getColumnIndex("ReadTimestamp"));
                }
                if (notificationsReadList.size() > 0) {
                    objOutput.notificationsRead = notificationsReadList;
                }
            }
        } finally {
            if (query != null) {
                query.close();
            }
        }

        // le richieste "Set All Read" in attesa di partire
        ArrayList<Models$ServerNotifSetAllReadRequest> listAllRead = new ArrayList<>();
        // A request moves from PENDING to SENT here. Requests added after this block stay PENDING
        // and go with the next sync.
        synchronized (SYNC_LOCK) {
            for (int i = 0; i < pendingRequests.size(); i++) {
                SyncRecord request = pendingRequests.valueAt(i);
                if (request.state == SendStatus.PENDING) {
                    request.state = SendStatus.SENT;
                    Models$ServerNotifSetAllReadRequest record = new Models$ServerNotifSetAllReadRequest();
                    listAllRead.add(record);
                    record.userId = request.userId;
                    record.topNotificationId = request.topNotificationId;
                    record.topShowingTimestamp = request.timestamp;
                }
            }
        }
        if (listAllRead.size() > 0) {
            objOutput.setAllReadRequests = listAllRead;
        }
        return new com.google.gson.Gson().toJson(objOutput);
    }

    /**
     * Per ogni utente con piu di 100 notifiche cancella quelle oltre le 100 piu recenti,
     * poi cancella le notifiche rimaste senza utenti collegati.
     *
     * @param cr {@link ContentResolver} con cui eseguire le operazioni
     */
    private void deleteOldReadNotifications(ContentResolver cr) {
        // Runs only when a purge is due. markPurged is reached only if every delete succeeds, so a
        // failed purge is tried again next time.
        final SyncManager syncState = new NotifSyncUtils();
        if (!syncState.isPurgeDue()) {
            return;
        }

        try {
            purgeRunning = true;
            // Trovo gli utenti che hanno piu di 100 notifiche e li pulisco
            final HashSet<Integer> listaUtentiOggetto = new HashSet<>();
            Cursor usersCursor = null;
            try {
                final String sql = "SELECT UserId FROM tNotificationTargetUsers"
                        + " GROUP BY UserId"
                        + " HAVING count(*) > 100";
                usersCursor = cr.query(IridayProvider.UriRoute.RAW_QUERY.getUri(), null, sql, null, null);
                if (usersCursor != null) {
                    while (usersCursor.moveToNext()) {
                        listaUtentiOggetto.add(usersCursor.getInt(0));
                    }
                }
            } finally {
                if (usersCursor != null) {
                    usersCursor.close();
                }
            }

            if (listaUtentiOggetto.size() > 0) {
                // scorro tutti gli utenti che superano il massimo di notifiche
                for (int userId : listaUtentiOggetto) {
                    try {
                        // segnalo quale utente e' in fase di cancellazione
                        synchronized (NOTIFY_LOCK) {
                            purgingUserId = userId;
                            // se l'utente e' quello attualmente visualizzato
                            // non cancello le sue notifiche
                            final Integer shownUserId = ServerNotificationsActivity.currentUserId;
                            // Integer is unboxed here, so the ids are compared by value. The user
                            // on screen is skipped for this whole purge.
                            if (shownUserId != null
                                    && shownUserId == userId) {
                                NOTIFY_LOCK.notifyAll();
                                continue;
                            }
                            NOTIFY_LOCK.notifyAll();
                        }
                        // cancello le notifiche piu vecchie
                        final String selectOldNotif = "NotificationId NOT IN "
                                + "(SELECT _ta.NotificationId"
                                + " FROM tNotificationTargetUsers _ta "
                                + " JOIN tNotifications _no"
                                + " ON _ta.NotificationId = _no._id"
                                + " WHERE _ta.UserId = " + userId
                                + " ORDER BY _no.ShowingTimestamp DESC"
                                + ", _no._id DESC "
                                + " LIMIT 100)";
                        String selection = "UserId = " + userId
                                + " AND " + selectOldNotif;
                        final Uri notificationTargetUsersUri = IridayProvider.UriRoute.NOTIFICATION_TARGET_USERS.getUri();
                        cr.delete(notificationTargetUsersUri, selection, null);
                    } finally {
                        // Also runs after continue or an exception, so purgingUserId is never left
                        // set.
                        synchronized (NOTIFY_LOCK) {
                            purgingUserId = null;
                            NOTIFY_LOCK.notifyAll();
                        }
                    }
                }

                // cancello le notifiche senza piu collegamenti
                synchronized (DELETE_LOCK) {
                    final String selectLoneNotifications = " NOT EXISTS "
                            + "( SELECT * FROM tNotificationTargetUsers _ta"
                            + " WHERE _ta.NotificationId"
                            + " = tNotifications._id)";
                    final Uri notificationsUri = IridayProvider.UriRoute.NOTIFICATIONS.getUri();
                    cr.delete(notificationsUri, selectLoneNotifications, null);
                }
            }
            // Also reached when no user had more than 100 rows, which still counts as a purge.
            syncState.markPurged();
        } finally {
            purgeRunning = false;
        }
    }

    @Override
    public void onSyncResult(SyncResult result) {
        final Intent endIntent = new Intent("it.mimedex.iriday.action.notificationsSyncEnd");
        endIntent.putExtra("SUCCESS", (result == SyncResult.SUCCESSO));
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(endIntent);
    }

    @Override
    protected SyncResult doSync() {
        // segnala la partenza al resto del mondo
        final Intent startIntent = new Intent("it.mimedex.iriday.action.notificationsSyncStart");
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(startIntent);

        // Read before the body is built. Rows stamped with a higher version are left for the next
        // sync.
        final long maxVersion = SyncPreferences.getDbVersion();
        final long previousVersion = syncManager.getLastSyncDbVersion() + 1;
        final ContentResolver cr = MyApplication.getAppContext().getContentResolver();

        // Ottengo il body della post
        final String dataToSend;
        dataToSend = buildSyncRequestBody(cr, previousVersion, maxVersion);

        // Esegue la query
        final HttpQuery.QueryResponse queryResponse = QueryExecutor.requestJson(HttpMethod.POST, new HttpQuery(), ApiEndpoint.SERVER_NOTIFICATIONS_SYNC.getUrl(), dataToSend, true);
        final SyncResult syncResult = SyncResult.getFromStatusCode(queryResponse.statusCode);

        // in ogni caso rimuovo le richieste gia inviate
        synchronized (SYNC_LOCK) {
            ArrayList<Integer> sentRequests = new ArrayList<>();
            for (int i = 0; i < pendingRequests.size(); i++) {
                if (pendingRequests.valueAt(i).state == SendStatus.SENT) {
                    sentRequests.add(pendingRequests.keyAt(i));
                }
            }
            for (int sentIndex : sentRequests) {
                pendingRequests.remove(sentIndex);
            }
        }

        // The version is saved before the response is parsed, so if parsing or applying fails
        // these read changes are not resent.
        if (syncResult == SyncResult.SUCCESSO) {
            // non riprovero' piu questi record
            syncManager.setLastSyncDbVersion(maxVersion);

            // trasformo il json di risposta in un oggetto
            final Type serverNotifInputClass = new TypeToken<Models$ServerNotifInput>() {}.getType();
            final Models$ServerNotifInput objInput;
            try {
                objInput = new com.google.gson.Gson().fromJson(queryResponse.body, serverNotifInputClass);
                NotifSyncStatics.syncNotifications(cr, objInput, maxVersion);
                // Saved only after syncNotifications succeeds; otherwise the next request keeps
                // the previous lastSyncTime.
                syncManager.setServerTime(objInput.serverSyncTime);
            } catch(com.google.gson.JsonParseException e) {
                ErrorsStatics.logCaughtException(e);
                return SyncResult.PARSE_EXCEPTION;
            } catch (RemoteException | OperationApplicationException | SQLException e) {
                ErrorsStatics.logCaughtException(e);
                return SyncResult.DATABASE_ERROR;
            } catch (Exception e) {
                ErrorsStatics.logCaughtException(e);
                return SyncResult.LOCAL_ERROR;
            }

            // cancello le notifiche piu vecchie (in certi momenti)
            try {
                // A failure here is only logged and the sync result is still returned.
                deleteOldReadNotifications(cr);
            } catch (Exception e) {
                ErrorsStatics.logCaughtException(e);
                /* niente problema. Se si verifica qualche errore non bloccante
                qui, semplicemente non cancello subito, riprovero' la prossima volta */
            }
        }
        return syncResult;
    }
}
