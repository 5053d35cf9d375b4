package com.zenvirel.nxauctionhouse.listeners;

import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.gui.BaseGui;
import com.zenvirel.nxauctionhouse.gui.GuiItem;
import com.zenvirel.nxauctionhouse.gui.GuiManager;
import com.zenvirel.nxauctionhouse.gui.GuiSession;
import com.zenvirel.nxauctionhouse.transaction.TransactionManager;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Routes clicks in the plugin's GUIs to the open {@link BaseGui}, blocks item movement while one
 * is open, and ends the GUI session when its inventory closes.
 */
public final class InventoryListener implements Listener {

    private final GuiManager guiManager;
    private final TransactionManager txManager;
    private final PluginLogger logger;

    public InventoryListener(GuiManager guiManager, TransactionManager txManager, PluginLogger logger) {
        this.guiManager = Objects.requireNonNull(guiManager, "guiManager");
        this.txManager  = Objects.requireNonNull(txManager, "txManager");
        this.logger     = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Cancels every click while a session's GUI is open; only tagged items of the session in the
     * top inventory reach the GUI. Clicks in other inventories are untouched.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof BaseGui gui)) return;
        UUID uuid = event.getWhoClicked().getUniqueId();
        GuiSession session = guiManager.getSession(uuid);
        if (session == null || session.getActiveGui() != gui) return;

        event.setCancelled(true);
        if (txManager.isLocked(uuid)) {
            logger.debug("Ignored GUI click from {}: transaction in progress", uuid);
            return;
        }
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= event.getInventory().getSize()) return;
        if (!GuiItem.isValid(event.getCurrentItem(), session.getNonce(), session.getMenuId())) return;
        try {
            gui.handleClick(slot, event);
        } catch (Exception ex) {
            logger.error("GUI {} click handler failed at slot {} for {}: {}",
                    gui.getMenuId(), slot, uuid, ex.getMessage());
        }
    }

    /** Drags over one of the plugin's GUIs are always cancelled. */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof BaseGui) {
            event.setCancelled(true);
        }
    }

    /**
     * Ends the session when its active GUI closes. The old inventory of a GUI that was replaced
     * by a newly opened one is ignored, since its session is already closed.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof BaseGui gui)) return;
        UUID uuid = event.getPlayer().getUniqueId();
        GuiSession session = guiManager.getSession(uuid);
        if (session != null && session.getActiveGui() == gui) {
            guiManager.closeSession(uuid);
        }
    }
}
