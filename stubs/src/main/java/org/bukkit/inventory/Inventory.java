// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Slots of item stacks; an empty slot holds null. {@code getItem} returns the stored stack itself
 * (changing it changes the slot); {@code setItem} stores a copy.
 */
public interface Inventory {
    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    void clear();

    InventoryHolder getHolder();

    /**
     * Adds the stacks, filling similar stacks that are not full first, then empty slots.
     * Returns what did not fit, keyed by the argument's index; the arguments are left unchanged.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Removes similar items in slot order; returns what could not be removed, by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    /** True when similar stacks hold at least {@code amount} items in total. */
    boolean containsAtLeast(ItemStack item, int amount);

    /** The first empty slot, or -1 when the inventory is full. */
    int firstEmpty();
}
