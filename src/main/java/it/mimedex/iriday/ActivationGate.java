/*
 * Lets every acquire() through while the gate is inactive; once active, exactly one acquire()
 * succeeds until setActive(true) re-arms it. All access holds the instance lock.
 */
package it.mimedex.iriday;

public class ActivationGate {

    private boolean active = false;
    private boolean consumed = false;

    private synchronized boolean tryActivate(boolean consume) {
        if (!active) {
            return true;
        } else if (consumed) {
            return false;
        } else if (consume) {
            consumed = true;
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean acquire() {
        return tryActivate(true);
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
        // Only activation clears consumed, so each setActive(true) allows one more successful
        // acquire().
        if (active) consumed = false;
    }
}
