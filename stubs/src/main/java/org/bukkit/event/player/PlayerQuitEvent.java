// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired while the player is still online, just before leaving. */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
