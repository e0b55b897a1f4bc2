package it.mimedex.iriday;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of items and a SparseArray of items, owned by a SyncRecord2.
 */
public class ItemCache {

    int size;

    SyncRecord2 owner;

    /**
     * itemsByKey maps int keys to items.
     */
    List<ConfigHolder> items = new ArrayList<>();

    SparseArray<SyncRecord2> itemsByKey = new SparseArray<>();

}
