/*
 * Repeats a task on the main thread with a Runnable that posts itself again. start posts it at
 * once, each run posts the next one 500 ms later, and cancel clears the flag and removes any
 * pending post.
 */
package cloud.torviria.elgamiditahfid;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and cancel.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                // The flag check stops the chain if a tick was already dequeued when cancel ran.
                if (running) {
                    task.run();
                    handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void cancel() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
