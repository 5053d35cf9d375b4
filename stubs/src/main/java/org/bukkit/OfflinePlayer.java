// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** The last known name, or null when the player is unknown. */
    String getName();

    boolean hasPlayedBefore();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();
}
