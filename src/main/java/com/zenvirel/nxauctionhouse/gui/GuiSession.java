/*
 * Holds one player's menu session: the player, menu id, creation time, the GUI shown and a random
 * nonce made once at construction. GuiManager keeps one per player and hands the nonce to the GUI
 * when it opens.
 */
package com.zenvirel.nxauctionhouse.gui;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Represents an active GUI session for a single player.
 * Contains a random session nonce that the session's GUI items carry.
 */
public final class GuiSession {

    private final UUID playerUuid;
    private final String nonce;
    private final String menuId;
    private final Instant createdAt;
    /**
     * The only mutable field; setActiveGui swaps the GUI but keeps the nonce and menu id.
     */
    private BaseGui activeGui;

    public GuiSession(UUID playerUuid, String menuId, BaseGui activeGui) {
        this.playerUuid = Objects.requireNonNull(playerUuid, "playerUuid");
        this.menuId     = Objects.requireNonNull(menuId, "menuId");
        this.activeGui  = Objects.requireNonNull(activeGui, "activeGui");
        // A new random UUID string per session, so a replacement session never reuses an earlier
        // nonce.
        this.nonce      = UUID.randomUUID().toString();
        this.createdAt  = Instant.now();
    }

    public UUID getPlayerUuid()     { return playerUuid; }
    public String getNonce()        { return nonce; }
    public String getMenuId()       { return menuId; }
    public BaseGui getActiveGui()   { return activeGui; }
    public void setActiveGui(BaseGui gui) { this.activeGui = Objects.requireNonNull(gui, "gui"); }
    public Instant getCreatedAt()   { return createdAt; }
}
