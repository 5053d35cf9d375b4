// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
