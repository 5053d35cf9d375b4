// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
