// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.entity;

import java.util.UUID;

public interface Entity {
    UUID getUniqueId();

    String getName();
}
