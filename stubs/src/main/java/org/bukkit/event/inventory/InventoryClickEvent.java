// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A click on a raw slot of a view. Raw slots 0..top-1 are the top inventory; the next 27 are the
 * player's slots 9..35 and the last 9 the hotbar, slots 0..8 (as in the game).
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The inventory clicked, or null for a click outside the window. */
    public Inventory getClickedInventory() {
        if (rawSlot < 0) {
            return null;
        }
        return rawSlot < topSize() ? getView().getTopInventory() : getView().getBottomInventory();
    }

    /** The slot index within the clicked inventory. */
    public int getSlot() {
        if (rawSlot < topSize()) {
            return rawSlot;
        }
        int index = rawSlot - topSize();
        return index < 27 ? index + 9 : index - 27;
    }

    /** The stack in the clicked slot, or null when it is empty or outside. */
    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    private int topSize() {
        return getView().getTopInventory().getSize();
    }
}
