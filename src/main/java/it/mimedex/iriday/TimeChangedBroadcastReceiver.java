/*
 * On every broadcast it receives, refreshes ServerTimeClock's current offset; the intent's action
 * and extras are not read.
 */
package it.mimedex.iriday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeChangedBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = DebugUtils.makeLogTag("TimeBroadCast");

    @Override
    public void onReceive(Context context, Intent intent) {
        ServerTimeClock.updateCurrentOffset();
    }
}
