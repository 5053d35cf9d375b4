// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
