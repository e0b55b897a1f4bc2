package it.mimedex.iriday;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of items and a SparseArray of items, owned by a SyncRecord.
 */
public class ItemCache {

    int size;

    SyncRecord owner;

    /**
     * Raw types; itemsByKey maps int keys to items.
     */
    List items = new ArrayList();

    SparseArray itemsByKey = new SparseArray();

}
