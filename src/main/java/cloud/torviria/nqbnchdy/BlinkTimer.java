/*
 * Keeps one self-reposting tick on a main-looper Handler. The running flag, set by start and
 * cleared by stop, decides whether each tick schedules the next, and removeCallbacks drops a tick
 * already queued.
 */
package cloud.torviria.nqbnchdy;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every 500 ms between start() and stop(). A second start()
 * while running changes nothing.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The task may have called stop(), which must end the chain.
            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        // The first run comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
