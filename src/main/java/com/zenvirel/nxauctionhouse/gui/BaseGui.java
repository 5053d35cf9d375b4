/*
 * Base for chest-style menus that act as their own inventory holder. open stores the session
 * nonce, builds the inventory, runs the onOpen hook, lets the subclass fill slots via setItem in
 * populate, then shows it. Clicks arrive by slot at handleClick and run the stored item's handler.
 */
package com.zenvirel.nxauctionhouse.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Abstract base for all auction house GUI screens.
 * Subclasses implement populate() to fill items, and onClose() for cleanup.
 */
public abstract class BaseGui implements InventoryHolder {

    private final int size;
    private final Component title;
    /**
     * Slot-to-item map that handleClick reads, so a click resolves to its GuiItem and handler
     * rather than the displayed stack.
     */
    private final Map<Integer, GuiItem> items = new HashMap<>();

    protected Inventory inventory;
    protected final GuiManager guiManager;
    protected final Player player;
    protected String sessionNonce;

    protected BaseGui(Player player, int size, Component title, GuiManager guiManager) {
        this.player = Objects.requireNonNull(player, "player");
        this.size = validateSize(size);
        this.title = Objects.requireNonNull(title, "title");
        this.guiManager = Objects.requireNonNull(guiManager, "guiManager");
    }

    public final void open(String nonce) {
        this.sessionNonce = nonce;
        // A fresh inventory is built on each open, and populate runs only after it exists so
        // setItem can write into it.
        this.inventory = Bukkit.createInventory(this, size, title);
        onOpen();
        populate();
        player.openInventory(inventory);
    }

    public final void refresh() {
        // Both the map and the inventory are cleared so slots the new populate leaves empty lose
        // their old item and handler; this needs a prior open, since inventory is null until then.
        items.clear();
        inventory.clear();
        populate();
    }

    protected void onOpen() {}

    protected abstract void populate();

    public void onClose() {}

    public void handleClick(int slot, InventoryClickEvent event) {
        GuiItem item = items.get(slot);
        if (item != null && item.isClickable()) {
            item.getClickHandler().onClick(event);
        }
    }

    protected final void setItem(int slot, GuiItem item) {
        Objects.requireNonNull(item, "item");
        items.put(slot, item);
        // Before open, the item is only recorded in the map and is not shown.
        if (inventory != null) {
            inventory.setItem(slot, item.getDisplayItem());
        }
    }

    public GuiItem getItem(int slot) {
        return items.get(slot);
    }

    public boolean hasItem(int slot) {
        return items.containsKey(slot);
    }

    public String getSessionNonce() {
        return sessionNonce;
    }

    public abstract String getMenuId();

    public Player getPlayer() {
        return player;
    }

    @Override
    public final Inventory getInventory() {
        return inventory;
    }

    private static int validateSize(int size) {
        // For example 27 passes, 30 is rejected because 30 % 9 is 3, and 63 exceeds the bound.
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("GUI size must be a multiple of 9 between 9 and 54, got: " + size);
        }
        return size;
    }
}
