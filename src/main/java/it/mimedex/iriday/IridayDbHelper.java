/*
 * Creates a DbOpenHelper for the given context, always passing 8 as its second argument.
 */
package it.mimedex.iriday;

import android.content.Context;

public class IridayDbHelper extends DbOpenHelper {

    public IridayDbHelper(Context context) {
        super(context, 8);
    }

}
