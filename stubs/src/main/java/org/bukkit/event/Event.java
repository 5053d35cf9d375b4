// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.event;

/** Something that happened, passed to the matching {@link EventHandler} methods. */
public abstract class Event {
}
