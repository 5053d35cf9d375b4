package com.zenvirel.nxauctionhouse.core.scheduler;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * {@link TaskScheduler} on the Bukkit scheduler. Delays and periods are in ticks; location and
 * entity tasks run on the main thread.
 */
public final class BukkitTaskScheduler implements TaskScheduler {

    private final NxAuctionHouse plugin;

    public BukkitTaskScheduler(NxAuctionHouse plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    private BukkitScheduler scheduler() {
        return plugin.getServer().getScheduler();
    }

    // ── Global Tasks ──────────────────────────────────────────────────────────

    /** Runs the task at once on the main thread, otherwise hands it to the main thread. */
    @Override
    public void runSync(Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            scheduler().runTask(plugin, task);
        }
    }

    @Override
    public void runSyncDelayed(Runnable task, long delay) {
        scheduler().runTaskLater(plugin, task, delay);
    }

    // ── Async Tasks ───────────────────────────────────────────────────────────

    @Override
    public void runAsync(Runnable task) {
        scheduler().runTaskAsynchronously(plugin, task);
    }

    @Override
    public void runAsyncDelayed(Runnable task, long delay) {
        scheduler().runTaskLaterAsynchronously(plugin, task, delay);
    }

    /** A period of {@code Long.MAX_VALUE} means the task runs once after the initial delay. */
    @Override
    public void scheduleAsync(Runnable task, long initialDelay, long period) {
        if (period == Long.MAX_VALUE) {
            scheduler().runTaskLaterAsynchronously(plugin, task, initialDelay);
        } else {
            scheduler().runTaskTimerAsynchronously(plugin, task, initialDelay, period);
        }
    }

    // ── Location / Entity Tasks ───────────────────────────────────────────────

    @Override
    public void runAtLocation(Location location, Runnable task) {
        runSync(task);
    }

    @Override
    public void runAtEntity(Entity entity, Runnable task) {
        runSync(task);
    }

    // ── Player Safety ─────────────────────────────────────────────────────────

    /** Without regions, the main thread owns every location. */
    @Override
    public boolean isOwnedByCurrentRegion(Location location) {
        return Bukkit.isPrimaryThread();
    }
}
