// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Custom values stored on an item, by key. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value, or null when absent; throws IllegalArgumentException when stored with another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    boolean isEmpty();
}
