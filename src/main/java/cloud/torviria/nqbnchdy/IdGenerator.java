/*
 * Gives out increasing int codes from one shared atomic counter. The counter is seeded at class
 * load from the clock in seconds, so each call on any thread gets a value one higher than the
 * last.
 */
package cloud.torviria.nqbnchdy;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. The counter starts at the current time in seconds,
 * so codes from an earlier run of the process are not handed out again after a restart.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private IdGenerator() {
    }

    /**
     * Returns a new code on every call; safe from any thread.
     */
    public static int nextId() {
        return nextId.incrementAndGet();
    }
}
