package com.zenvirel.nxauctionhouse.core;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts in-flight async operations.
 *
 * <p>An operation calls {@link #enter()} when it starts and {@link #exit()}
 * when it completes. During shutdown, {@link #awaitDrain(long, TimeUnit)}
 * blocks until all operations complete or the timeout expires.
 */
public final class AsyncOperationTracker {

    /**
     * Shared counter for all callers. Each enter() needs exactly one matching exit(), or
     * awaitDrain waits out its full timeout.
     */
    private final AtomicInteger activeOps = new AtomicInteger(0);

    /** Mark an operation as started. */
    public void enter() {
        activeOps.incrementAndGet();
    }

    /** Mark an operation as complete. */
    public void exit() {
        int remaining = activeOps.decrementAndGet();
        if (remaining < 0) activeOps.set(0); // safety clamp
    }

    /** Returns the number of currently active operations. */
    public int getActiveCount() {
        return activeOps.get();
    }

    /** True if any operations are still active. */
    public boolean hasPending() {
        return activeOps.get() > 0;
    }

    /**
     * Blocks until all active operations complete or the timeout elapses.
     *
     * @param timeout  maximum time to wait
     * @param unit     time unit for {@code timeout}
     * @return {@code true} if all operations drained before the timeout
     */
    public boolean awaitDrain(long timeout, TimeUnit unit) throws InterruptedException {
        // The deadline uses wall-clock time and is polled every 50 ms, so a 5 s timeout can return
        // up to about 50 ms late. A zero timeout returns false at once if anything is pending.
        long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        while (activeOps.get() > 0) {
            if (System.currentTimeMillis() >= deadline) return false;
            Thread.sleep(50);
        }
        return true;
    }
}
