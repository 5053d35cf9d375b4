// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.scheduler;

public interface BukkitTask {
}
