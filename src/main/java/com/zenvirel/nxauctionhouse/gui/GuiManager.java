package com.zenvirel.nxauctionhouse.gui;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;
import com.zenvirel.nxauctionhouse.core.config.ConfigManager;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.core.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Central manager for GUI lifecycle: open, close, session tracking.
 * Stores active sessions keyed by player UUID.
 */
public final class GuiManager {

    private final NxAuctionHouse plugin;
    private final ConfigManager config;
    private final TaskScheduler scheduler;
    private final PluginLogger logger;

    /**
     * A concurrent map is used because open() may run off the main thread while the put happens
     * later inside the sync task.
     */
    private final Map<UUID, GuiSession> sessions = new ConcurrentHashMap<>();

    public GuiManager(NxAuctionHouse plugin, ConfigManager config,
                      TaskScheduler scheduler, PluginLogger logger) {
        this.plugin    = Objects.requireNonNull(plugin, "plugin");
        this.config    = Objects.requireNonNull(config, "config");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.logger    = Objects.requireNonNull(logger, "logger");
    }

    /** Opens a GUI for a player on the main thread. */
    public void open(Player player, BaseGui gui) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(gui, "gui");

        scheduler.runSync(() -> {
            // Close any existing session first, on the main thread and in the same task as the
            // put, so a session opened by an earlier call that has not yet run is closed too.
            closeSession(player.getUniqueId());
            GuiSession session = new GuiSession(player.getUniqueId(), gui.getMenuId(), gui);
            // The session is registered before gui.open(), so lookups made during populate or the
            // first click find it and its nonce.
            sessions.put(player.getUniqueId(), session);
            gui.open(session.getNonce());
            logger.debug("Opened GUI {} for player {}", gui.getMenuId(), player.getName());
        });
    }

    public void closeSession(UUID playerUuid) {
        GuiSession session = sessions.remove(playerUuid);
        if (session != null) {
            session.getActiveGui().onClose();
            logger.debug("Closed GUI session for player {}", playerUuid);
        }
    }

    public GuiSession getSession(UUID playerUuid) {
        return sessions.get(playerUuid);
    }

    public boolean hasSession(UUID playerUuid) {
        return sessions.containsKey(playerUuid);
    }

    /** Closes all GUI sessions. */
    public void closeAll() {
        // The keys are copied first because closeSession() removes entries from the map while the
        // loop runs.
        List<UUID> uuids = new ArrayList<>(sessions.keySet());
        uuids.forEach(this::closeSession);
        logger.debug("All GUI sessions closed.");
    }

    public int getSessionCount() { return sessions.size(); }

    /**
     * Returns the resource key for a GUI sound from config.
     */
    public String getSoundKey(String action) {
        // For example, action "click" reads "sounds.click.key" and falls back to
        // "block.chest.open".
        return config.getString("sounds." + action + ".key", "block.chest.open");
    }

    public float getSoundVolume(String action) {
        // Config stores a double, which is narrowed here to the float that sound playback takes.
        return (float) config.getDouble("sounds." + action + ".volume", 0.8);
    }

    public float getSoundPitch(String action) {
        return (float) config.getDouble("sounds." + action + ".pitch", 1.0);
    }

    public boolean areSoundsEnabled() {
        return config.getBoolean("gui.sounds-enabled", true);
    }

    public boolean areAnimationsEnabled() {
        return config.getBoolean("gui.animations-enabled", true);
    }
}
