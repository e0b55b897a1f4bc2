/*
 * Keeps a time TextView, and an optional date TextView, showing the ServerTimeClock time through a
 * Handler tick that reposts itself. start() runs the first tick at once and schedules the next
 * one, while stop() only sets a flag that the next tick checks. Detaching the time view from its
 * window calls stop() and drops both view references.
 */
package it.mimedex.iriday;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ClockTextUpdater implements View.OnAttachStateChangeListener {
    private static final String logTag = DebugUtils.makeLogTag("OrologioDigitale");

    private Handler handler;
    private Runnable tickRunnable;
    private TextView timeView;
    private TextView dateView;

    private boolean updateEverySecond;
    private DateFormat timeFormat;
    private DateFormat dateFormat;

    /**
     * Set by stop() and cleared by start(); each tick reads it before touching the views.
     */
    private boolean stopped = false;

    public ClockTextUpdater(TextView oraTextView, TextView dataTextView) {
        this(oraTextView,DateFormat.MEDIUM,dataTextView,DateFormat.FULL);
    }

    /**
     * The time view must not be null and gets this object as its attach listener; the date view
     * may be null, in which case only the time is written.
     */
    public ClockTextUpdater(TextView oraTextView, int timeStyle, TextView dataTextView, int dateStyle) {
        if (oraTextView==null) throw new RuntimeException("oraTextView non può essere null");
        timeView = oraTextView;
        dateView = dataTextView;
        //il formato SHORT non mostra i secondi: basta aggiornare ogni minuto
        updateEverySecond= timeStyle!=DateFormat.SHORT;
        timeFormat = DateFormat.getTimeInstance(timeStyle, Locale.getDefault());
        dateFormat = DateFormat.getDateInstance(dateStyle, Locale.getDefault());
        timeView.addOnAttachStateChangeListener(this);
    }


    public void start() {
        stopped =false;
        // The tick an earlier start left posted is dropped, so only one chain runs.
        if (handler != null)
            handler.removeCallbacks(tickRunnable);
        // A no-argument Handler binds to the calling thread's Looper, so start() must run on a
        // thread that has one, normally the UI thread, and every tick then runs there.
        handler = new Handler();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // stop() leaves the posted tick on the handler, so each tick checks this flag; a
                // pending tick just ends the chain.
                if (stopped) return;
                Calendar calendar= Calendar.getInstance();
                calendar.setTimeInMillis(ServerTimeClock.now());
                timeView.setText(timeFormat.format(calendar.getTime()));
                timeView.invalidate();
                if (dateView != null) {
                    dateView.setText(dateFormat.format(calendar.getTime()));
                    dateView.invalidate();
                }
                int intervallo = updateEverySecond ? 1000 : 60 * 1000; //un secondo o un minuto
                // Waits until just past the next interval boundary: with 1000 ms and now%1000 =
                // 300, delay = 1000 - 300 + 5 = 705, so the text changes 5 ms after the second
                // turns.
                long delay =intervallo- ServerTimeClock.now()%intervallo+5;
                handler.postDelayed(tickRunnable, delay);
            }
        };
        // The first update runs synchronously inside start(), so the views show the time before
        // start() returns.
        tickRunnable.run();
    }

    public void stop() {
        stopped =true;
    }


    @Override
    public void onViewAttachedToWindow(View view) {

    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        stop();
        timeView=null;
        dateView=null;
    }
}
