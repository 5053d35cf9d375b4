// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    /** Opens the inventory, closing (with an InventoryCloseEvent) the one open before. Main thread only. */
    InventoryView openInventory(Inventory inventory);

    /** Closes the open inventory, firing an InventoryCloseEvent. Main thread only. */
    void closeInventory();
}
