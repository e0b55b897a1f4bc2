package it.mimedex.iriday;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Retained across configuration changes, so the timeout and any pending user selection outlive
 * activity recreation.
 */
public abstract class SessionTimeoutFragment extends Fragment {
    protected static final String TAG = DebugUtils.makeLogTag("MesHeadlessBase");

    abstract int getTimeoutSeconds();

    private Handler handler;

    // funzionamento di pendingSelection:
    // - se l'activity non è in foreground, la selezione del nuovo utente viene memorizzata qui
    // - al resume dell'activity, se un utente è stato selezionato, si effettua la transizione all'utente corretto

    UiHelper.UserSelection pendingSelection = new UiHelper.UserSelection();
    private boolean unlocked = true;


    Integer getUserId() {
        // per farla breve: nel Bundle l'id utente non è mai null, perché il valore 'null' è indicato da -1
        Integer userId = getArguments().getInt("userId", -1);
        if (userId == -1) userId = null;
        return userId;
    }

    void scheduleTimeout() {
        Integer userId = getUserId();
        int timeout = getTimeoutSeconds();

        // Only one timeout is ever pending. With no user or a timeout of 0 there is no automatic
        // logout.
        handler.removeCallbacksAndMessages(null);

        if (userId == null) {
            return;
        }
        if (timeout == 0) {
            return;
        }

        // Scheduling lifts a previous lock.
        unlocked = true;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // non reschedulare perché onLogout performa il cambio utente
                if (getActivity() != null)
                    ((MesActivity) getActivity()).onLogout();
            }
        };
        // Uptime does not advance in deep sleep. timeout * 1000 is int arithmetic, so 120 s gives
        // 120000 ms and values above 2147483 s wrap.
        handler.postAtTime(r, SystemClock.uptimeMillis() + timeout * 1000);
    }

    void restartTimeout() {
        if (!isLocked())
            scheduleTimeout();
    }

    public boolean isLocked() {
        return !unlocked;
    }

    void cancelTimeout() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * While locked, restartTimeout does nothing; only a direct scheduleTimeout unlocks.
     */
    protected void lock() {
        unlocked = false;
        cancelTimeout();
        pendingSelection.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Locking cancels the pending logout so it cannot fire after destruction.
        lock();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        restartTimeout();
    }
}
