// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
