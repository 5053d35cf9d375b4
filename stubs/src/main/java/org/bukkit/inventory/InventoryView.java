// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player sees: the opened (top) inventory above the player's own (bottom) inventory. */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();
}
