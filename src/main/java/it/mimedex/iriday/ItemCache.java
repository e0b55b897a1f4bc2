package it.mimedex.iriday;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of items and a SparseArray of notifications, with the oldest notification and the
 * unread count.
 */
public class ItemCache {

    int unreadCount;

    SyncRecord2 oldest;

    /**
     * notificationsById maps notification ids to notifications.
     */
    List<ConfigHolder> items = new ArrayList<>();

    SparseArray<SyncRecord2> notificationsById = new SparseArray<>();

}
