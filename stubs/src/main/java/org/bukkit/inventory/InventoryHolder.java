// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
