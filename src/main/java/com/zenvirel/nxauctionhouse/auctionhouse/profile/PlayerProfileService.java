package com.zenvirel.nxauctionhouse.auctionhouse.profile;

import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionListing;
import com.zenvirel.nxauctionhouse.auctionhouse.repository.AuditRepository;
import com.zenvirel.nxauctionhouse.auctionhouse.repository.ListingRepository;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Aggregates a player's marketplace statistics from listing and audit history.
 *
 * <p>{@link #buildProfile} runs the DB queries asynchronously.
 *
 * <p>Listing statistics are computed from a snapshot of up to {@value #HISTORY_LIMIT}
 * listings.
 */
public final class PlayerProfileService {

    /** Maximum number of historical listings to load. */
    private static final int HISTORY_LIMIT = 200;

    private final ListingRepository listingRepository;
    private final AuditRepository   auditRepository;
    private final PluginLogger      logger;

    public PlayerProfileService(
            ListingRepository listingRepository,
            AuditRepository auditRepository,
            PluginLogger logger) {
        this.listingRepository = Objects.requireNonNull(listingRepository, "listingRepository");
        this.auditRepository   = Objects.requireNonNull(auditRepository, "auditRepository");
        this.logger            = Objects.requireNonNull(logger, "logger");
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Public API
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Builds and returns a {@link PlayerProfile} for the given player.
     *
     * <p>The query is dispatched on an async thread; the returned
     * {@link CompletableFuture} completes once all data has been aggregated.
     * On error an all-zero profile is returned.
     *
     * @param playerUuid the player to profile
     * @param playerName their last-known name
     * @return a future resolving to the assembled profile
     */
    public CompletableFuture<PlayerProfile> buildProfile(UUID playerUuid, String playerName) {
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(playerName, "playerName");

        // With no executor argument, supplyAsync runs on ForkJoinPool.commonPool(), so the
        // blocking DB queries below occupy common-pool threads.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return doBuildProfile(playerUuid, playerName);
            } catch (Exception ex) {
                logger.error("[Profile] Error building profile for {}: {}", playerName, ex.getMessage());
                return new PlayerProfile(playerUuid, playerName, 0, 0, 0, 0, 0, 0, 0, 0);
            }
        });
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Private helpers — blocking (called from async thread)
    // ──────────────────────────────────────────────────────────────────────────

    private PlayerProfile doBuildProfile(UUID playerUuid, String playerName)
            throws SQLException {

        // ── Listing aggregation ────────────────────────────────────────────
        List<AuctionListing> history = listingRepository.findHistory(playerUuid, HISTORY_LIMIT);

        // Counted only over the loaded history, which is at most HISTORY_LIMIT rows.
        int active = 0, sold = 0, cancelled = 0, expired = 0, returned = 0;
        double totalEarned = 0;

        for (AuctionListing listing : history) {
            switch (listing.getStatus()) {
                case ACTIVE    -> active++;
                // Gross listing price, summed without deductions, and only for SOLD rows in the
                // loaded history.
                case SOLD      -> { sold++; totalEarned += listing.getPrice(); }
                case CANCELLED -> cancelled++;
                case EXPIRED   -> expired++;
                case RETURNED  -> returned++;
                // Any other status is ignored and adds to no count.
                default        -> { }
            }
        }

        // ── Purchase aggregation ───────────────────────────────────────────
        // AuditRepository.countPurchases gives us how many items the player bought.
        // For total spent we page through purchases and sum completed amounts.
        long boughtLong = auditRepository.countPurchases(playerUuid);
        // Clamped before the int cast, so a count above 2147483647 becomes 2147483647 instead of
        // wrapping negative.
        int bought = (int) Math.min(boughtLong, Integer.MAX_VALUE);

        double totalSpent = 0;
        // Skips the paged queries entirely when there are no purchases.
        if (bought > 0) {
            // Fetch spend via paged queries of 50 entries each.
            int pages = (int) Math.ceil(bought / 50.0);
            // Page count is ceil(bought / 50). For example, 120 purchases give 3 pages and exactly
            // 50 give 1. The page size here must match the 50 passed to findPurchases.
            for (int p = 0; p < pages; p++) {
                List<AuditRepository.AuditEntry> entries =
                        auditRepository.findPurchases(playerUuid, p, 50);
                for (AuditRepository.AuditEntry entry : entries) {
                    // Only entries with status "COMPLETED" add to totalSpent, while bought counts
                    // every purchase. The two can disagree.
                    if ("COMPLETED".equals(entry.getStatus())) {
                        totalSpent += entry.getAmount();
                    }
                }
            }
        }

        return new PlayerProfile(
                playerUuid, playerName,
                active, sold, bought,
                totalEarned, totalSpent,
                cancelled, expired, returned);
    }
}
