// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.inventory;

/** A player's 36 storage slots; 0-8 are the hotbar and slot 0 is the held one. */
public interface PlayerInventory extends Inventory {
    /** The held stack, or an AIR stack (never null) when the hand is empty. */
    ItemStack getItemInMainHand();
}
