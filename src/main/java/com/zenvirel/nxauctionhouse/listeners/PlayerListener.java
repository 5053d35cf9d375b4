/*
 * On quit, clears the player's GUI session through GuiManager. If a BrowseSessionManager has been
 * attached with withBrowseSessionManager, it also removes the player's browse session, then logs
 * the cleanup at debug level.
 */
package com.zenvirel.nxauctionhouse.listeners;

import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.gui.GuiManager;
import com.zenvirel.nxauctionhouse.gui.browser.BrowseSessionManager;
import com.zenvirel.nxauctionhouse.transaction.TransactionManager;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Drops a player's GUI and browse sessions when they leave.
 */
public final class PlayerListener implements Listener {

    private final GuiManager guiManager;
    private final PluginLogger logger;
    /**
     * Not final and set after construction; the null check in onQuit means quits before it is
     * attached skip browse cleanup.
     */
    private BrowseSessionManager browseSessionManager;

    public PlayerListener(GuiManager guiManager, TransactionManager txManager, PluginLogger logger) {
        this.guiManager = Objects.requireNonNull(guiManager, "guiManager");
        // The transaction manager is only null-checked, not stored.
        Objects.requireNonNull(txManager, "txManager");
        this.logger     = Objects.requireNonNull(logger, "logger");
    }

    /** Optional: browse sessions to drop on quit; null means none. */
    public PlayerListener withBrowseSessionManager(BrowseSessionManager manager) {
        // Returns this so the call can be chained onto the constructor.
        this.browseSessionManager = manager;
        return this;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        guiManager.closeSession(uuid);
        if (browseSessionManager != null) {
            browseSessionManager.remove(uuid);
        }
        logger.debug("Cleared sessions for {} on quit", uuid);
    }
}
