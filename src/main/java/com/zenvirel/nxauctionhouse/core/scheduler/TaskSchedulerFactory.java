package com.zenvirel.nxauctionhouse.core.scheduler;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;

/**
 * Creates the plugin's {@link TaskScheduler}. Only the Bukkit scheduler is supported.
 */
public final class TaskSchedulerFactory {

    private TaskSchedulerFactory() {}

    /** Returns the scheduler implementation for the given plugin. */
    public static TaskScheduler create(NxAuctionHouse plugin) {
        return new BukkitTaskScheduler(plugin);
    }
}
