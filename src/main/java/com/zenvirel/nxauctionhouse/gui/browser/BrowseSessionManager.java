package com.zenvirel.nxauctionhouse.gui.browser;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the lifecycle of {@link BrowseSession} objects.
 *
 * <p>One session per player UUID.
 *
 * <p>Thread safety: {@link ConcurrentHashMap} allows safe concurrent
 * access to the session map without external locking.
 */
public final class BrowseSessionManager {

    /** All active sessions, keyed by player UUID. */
    private final ConcurrentHashMap<UUID, BrowseSession> sessions
            = new ConcurrentHashMap<>();

    /**
     * Returns the session for the given player, creating one if it does not exist.
     *
     * @param playerUuid the player's UUID; never null
     * @return the session; never null
     */
    public BrowseSession getOrCreate(UUID playerUuid) {
        Objects.requireNonNull(playerUuid, "playerUuid");
        // computeIfAbsent is atomic, so concurrent first calls for one player all get the same
        // session.
        return sessions.computeIfAbsent(playerUuid, k -> new BrowseSession());
    }

    /**
     * Returns the session for the given player, or null if none exists.
     * Does NOT create a new session.
     *
     * @param playerUuid the player's UUID; may be null (returns null)
     * @return the session, or null
     */
    public BrowseSession getIfPresent(UUID playerUuid) {
        // ConcurrentHashMap rejects null keys, so null is answered here instead of reaching the
        // map.
        if (playerUuid == null) return null;
        return sessions.get(playerUuid);
    }

    /**
     * Destroys the session for the given player.
     *
     * @param playerUuid the player's UUID; silently ignored if null
     */
    public void remove(UUID playerUuid) {
        // Same null-key rule as getIfPresent. Entries stay in the map until remove or clear is
        // called.
        if (playerUuid != null) {
            sessions.remove(playerUuid);
        }
    }

    /**
     * Returns the number of active sessions.
     *
     * @return session count
     */
    public int getSessionCount() {
        return sessions.size();
    }

    /**
     * Destroys ALL sessions.
     */
    public void clear() {
        // Any session instances still held elsewhere keep working but are no longer returned by
        // this manager.
        sessions.clear();
    }
}
