/*
 * Applies one server notification sync to the local content provider in a fixed order: deleted
 * notification ids, then notification rows, notification-to-user links, per-user unread counters
 * and, on a first sync only, a per-user notification cap. A first sync writes each group with
 * bulkInsert; later syncs use upsert routes or update operations sent through applyBatch. Each
 * list in syncInfo is set to null once written, so passing the same object again does not rewrite
 * it. All writes except the deletion and the final cap run while holding
 * ServerNotificationsSync.DELETE_LOCK.
 */
package it.mimedex.iriday;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import it.mimedex.iriday.serverquery.Models$ServerNotifInput;
import it.mimedex.iriday.serverquery.Models$ServerNotification;
import it.mimedex.iriday.serverquery.Models$ServerNotificationTargetUser;
import it.mimedex.iriday.serverquery.Models$ServerNotificationUserServerData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class NotifSyncStatics {

    private static final String TAG = DebugUtils.makeLogTag("NotifSyncStatics");

    public static void syncNotifications(ContentResolver contentResolver, Models$ServerNotifInput syncInfo, long upsertVersionToUse) throws OperationApplicationException, RemoteException {

        // Deletions apply only to incremental syncs; on a first sync deletedNotificationsIds is
        // left untouched.
        if (!syncInfo.isFirstSync && syncInfo.deletedNotificationsIds != null && syncInfo.deletedNotificationsIds.size() > 0) {

            String where = "_id IN " + DbStatics.toIntList(syncInfo.deletedNotificationsIds);
            contentResolver.delete(IridayProvider.UriRoute.NOTIFICATIONS.getUri(), where, null);

            syncInfo.deletedNotificationsIds = null;
        }

        synchronized (ServerNotificationsSync.DELETE_LOCK) {

            if (syncInfo.updatedNotifications != null && syncInfo.updatedNotifications.size() > 0) {
                Uri pUri = IridayProvider.UriRoute.NOTIFICATIONS.getUri();

                ContentValues[] values = null;
                ArrayList<ContentProviderOperation> operations = null;
                // A first sync fills an array with one slot per notification for a single
                // bulkInsert; otherwise each notification becomes an update selected by its _id,
                // sent to a URI carrying the upsert=true query parameter.
                if (syncInfo.isFirstSync) values = new ContentValues[syncInfo.updatedNotifications.size()];
                else {
                    pUri = pUri.buildUpon().appendQueryParameter("upsert", "true").build();
                    operations = new ArrayList<>();
                }

                ContentValues value;
                int index = 0;
                for (Models$ServerNotification notification : syncInfo.updatedNotifications) {

                    value = new ContentValues();

                    value.put("_id", notification.notificationId);
                    value.put("TypeId", notification.type);
                    value.put("AlertTypeId", notification.alertType);
                    value.put("Title", notification.title);
                    value.put("Message", notification.message);
                    value.put("ShowingTimestamp", notification.showingTimestamp);

                    // index advances only on the first-sync path, where the array was sized to the
                    // list length.
                    if (syncInfo.isFirstSync) values[index++] = value;
                    else {

                        String where = "_id = " + notification.notificationId;
                        operations.add(
                            ContentProviderOperation.newUpdate(pUri).withValues(value).withSelection(where, null).build()
                        );
                    }
                }

                if (syncInfo.isFirstSync) contentResolver.bulkInsert(pUri, values);
                else contentResolver.applyBatch("it.mimedex.iriday.attendance.contentprovider", operations);

                syncInfo.updatedNotifications = null;
            }

            // Shared by target users and user server data on incremental syncs and applied in one
            // batch at the end.
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            if (syncInfo.updatedNotificationTargetUsers != null && syncInfo.updatedNotificationTargetUsers.size() > 0) {
                Uri pUri;

                ContentValues[] values = null;
                if (syncInfo.isFirstSync) {

                    pUri = IridayProvider.UriRoute.NOTIFICATION_TARGET_USERS.getUri();
                    values = new ContentValues[syncInfo.updatedNotificationTargetUsers.size()];
                }
                else pUri = IridayProvider.UriRoute.NOTIFICATION_TARGET_USERS_UPSERT.getUri();

                ContentValues value;
                int index = 0;
                for (Models$ServerNotificationTargetUser notificationUser : syncInfo.updatedNotificationTargetUsers) {

                    value = new ContentValues();

                    value.put("NotificationId", notificationUser.notificationId);
                    value.put("UserId", notificationUser.userId);

                    value.put("IsRead", notificationUser.isRead);
                    // SyncedIsRead starts equal to the server's IsRead, and ReadDbVersion takes
                    // the caller's upsertVersionToUse.
                    value.put("SyncedIsRead", notificationUser.isRead);
                    value.put("IsServerLastNotification", notificationUser.isLast);
                    value.put("ReadTimestamp", notificationUser.readTimestamp);

                    value.put("ReadSyncState", 2);
                    value.put("ReadDbVersion", upsertVersionToUse);

                    if (syncInfo.isFirstSync) values[index++] = value;
                    else operations.add( ContentProviderOperation.newInsert(pUri).withValues(value).build() );
                }

                // On incremental syncs nothing is written here; the inserts wait in operations.
                if (syncInfo.isFirstSync) contentResolver.bulkInsert(pUri, values);

                syncInfo.updatedNotificationTargetUsers = null;
            }

            boolean hasUpdatedNotificationUserServerData = syncInfo.updatedNotificationUserServerData != null && syncInfo.updatedNotificationUserServerData.size() > 0;
            // On incremental syncs with doAlignNotificationUserServerData set, this block runs
            // even when the server sent no counters, so the reset below still clears every user.
            // On a first sync it runs only when counters were sent, which keeps the array size
            // below valid.
            if (hasUpdatedNotificationUserServerData || !syncInfo.isFirstSync && syncInfo.doAlignNotificationUserServerData) {

                Uri pUri = IridayProvider.UriRoute.NOTIFICATION_USER_SERVER_DATA.getUri();

                ContentValues[] values = null;
                if (syncInfo.isFirstSync) values = new ContentValues[syncInfo.updatedNotificationUserServerData.size()];
                else pUri = pUri.buildUpon().appendQueryParameter("upsert", "true").build();

                // Records which users the server sent, for the NOT IN reset.
                Set<Integer> updatedUserIds = new HashSet<>();
                if (hasUpdatedNotificationUserServerData) {

                    ContentValues value;
                    int index = 0;
                    for (Models$ServerNotificationUserServerData notificationUserServerData : syncInfo.updatedNotificationUserServerData) {

                        value = new ContentValues();

                        updatedUserIds.add(notificationUserServerData.userId);

                        value.put("UserId", notificationUserServerData.userId);
                        value.put("Unreads", notificationUserServerData.unreads);
                        value.put("DbVersion", upsertVersionToUse);

                        if (syncInfo.isFirstSync) values[index++] = value;
                        else {

                            String where = "UserId = " + notificationUserServerData.userId;
                            operations.add(
                                ContentProviderOperation.newUpdate(pUri).withValues(value).withSelection(where, null).build()
                            );

                        }
                    }

                    syncInfo.updatedNotificationUserServerData = null;
                }

                if (syncInfo.isFirstSync) contentResolver.bulkInsert(pUri, values);
                else {

                    // reset unread counters of users not sent by the server
                    pUri = IridayProvider.UriRoute.NOTIFICATION_USER_SERVER_DATA.getUri();
                    ContentValues value = new ContentValues();
                    value.put("Unreads", 0);
                    value.put("DbVersion", upsertVersionToUse);

                    // Example: if counters came for users 3 and 7, every other user's Unreads is
                    // set to 0; if none came, the selection stays null and the update touches
                    // every row.
                    String where = null;
                    if (updatedUserIds.size() > 0)
                        where = "UserId NOT IN " + DbStatics.toIntList(updatedUserIds);

                    operations.add(
                        ContentProviderOperation.newUpdate(pUri).withValues(value).withSelection(where, null).build()
                    );
                }

            }

            // The batch may hold target-user inserts, counter updates and the reset, in that
            // order.
            if (!syncInfo.isFirstSync && operations.size() > 0)
                contentResolver.applyBatch("it.mimedex.iriday.attendance.contentprovider", operations);
        }

        // Runs outside DELETE_LOCK, after all inserts, passing maxNotificationsPerUser as the int1
        // query parameter.
        if (syncInfo.isFirstSync && syncInfo.maxNotificationsPerUser != null)
            contentResolver.update(IridayProvider.UriRoute.SET_LAST_NOTIFICATION_PER_USER_ON_FIRST_SYNC.getUri().buildUpon()
                .appendQueryParameter("int1", Integer.toString(syncInfo.maxNotificationsPerUser)).build(),
                null, null, null
            );
    }

}
