/*
 * Background thread that yields while no id is pending or `busy` is set. It then calls the owner
 * with `pendingId` and sleeps `delayMs`, until `stopped` is set. The id is not cleared here, so it
 * repeats every delay until cleared.
 */
package dranodor;

public class Ticker extends Thread {
    private final Callback owner;
    volatile boolean stopped = false;
    private long delayMs = 1L;
    public volatile int pendingId = 0;
    public boolean paused = false;
    public volatile boolean busy = false;

    public Ticker(Callback owner) {
        this.owner = owner;
    }

    public void setDelay(long delayMs) {
        this.delayMs = delayMs;
    }

    public void setPending(int id) {
        this.pendingId = id;
    }

    /**
     * Clears only when the id matches, so a newer pending id set in the meantime survives.
     */
    public void clearPending(int id) {
        if (id == pendingId) pendingId = 0;
    }

    public void run() {
        while (!stopped) {
            // wait until an id is pending, and for as long as busy is set, until stopped
            while ((pendingId == 0 || busy) && !stopped) {
                Thread.yield();
            }
            this.owner.onEvent(pendingId);
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }
}
