package com.zenvirel.nxauctionhouse.core.scheduler;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Cross-platform scheduler abstraction for task execution on Folia/Paper.
 */
public interface TaskScheduler {

    // ── Global Tasks ──────────────────────────────────────────────────────────

    /**
     * Execute a task on the global main thread.
     */
    void runSync(Runnable task);

    /**
     * Execute a delayed global task.
     *
     * @param task  the runnable
     * @param delay delay in ticks (20 ticks = 1 second)
     */
    void runSyncDelayed(Runnable task, long delay);

    // ── Async Tasks ───────────────────────────────────────────────────────────

    /**
     * Execute a task asynchronously (not on any game thread).
     */
    void runAsync(Runnable task);

    /**
     * Execute a delayed async task.
     *
     * @param task   the runnable
     * @param delay  delay in ticks
     */
    void runAsyncDelayed(Runnable task, long delay);

    /**
     * Schedule a repeating async task.
     *
     * @param task   the runnable
     * @param initialDelay ticks before first execution
     * @param period      period in ticks between executions
     */
    void scheduleAsync(Runnable task, long initialDelay, long period);

    // ── Location / Entity Tasks ───────────────────────────────────────────────

    /**
     * Execute a task on the thread owning the given location's region.
     *
     * @param location the target location (region owner)
     * @param task     the task to run
     */
    void runAtLocation(Location location, Runnable task);

    /**
     * Execute a task on the thread owning the given entity's region.
     *
     * @param entity the target entity
     * @param task   the task to run
     */
    void runAtEntity(Entity entity, Runnable task);

    // ── Player Safety ─────────────────────────────────────────────────────────

    /**
     * Check whether the current thread owns the region containing the given location.
     */
    boolean isOwnedByCurrentRegion(Location location);
}
