// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit;

/** A position in a world. */
public class Location {
}
