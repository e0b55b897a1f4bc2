/*
 * Record for one list item, keyed by itemId, with attendance, time, image, photo state and tag
 * data. Its title and subtitle feed TitledItem's label formatting.
 */
package it.mimedex.iriday;

import android.graphics.Bitmap;

import java.util.HashSet;

public class ItemRecord extends TitledItem {
    public String title;
    public String subtitle;
    boolean clockedIn;
    Integer attendanceId;
    Long timeMillis;
    Bitmap image;
    public HashSet tags = new HashSet<>();
    int photoStateId = 0;
    public int itemId;

    ItemRecord(int id) {
        this.itemId = id;
    }

    @Override
    String getTitle() {
        return title;
    }

    @Override
    String getSubtitle() {
        return subtitle;
    }

}
