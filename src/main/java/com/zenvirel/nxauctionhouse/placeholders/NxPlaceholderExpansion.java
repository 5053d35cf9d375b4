/*
 * Answers PlaceholderAPI requests under the identifier nxah by turning the two known parameters
 * into counts read through the service registry. onRequest picks a lookup by exact parameter name.
 * Each lookup fetches its service from the registry on every call, so a service registered after
 * this expansion is still found. A missing service, a database error, a timeout or an interrupt
 * gives "0", while a null player, null params or an unknown parameter give null.
 */
package com.zenvirel.nxauctionhouse.placeholders;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;
import com.zenvirel.nxauctionhouse.auctionhouse.repository.ListingRepository;
import com.zenvirel.nxauctionhouse.core.ServiceRegistry;
import com.zenvirel.nxauctionhouse.warehouse.service.WarehouseService;

import java.sql.SQLException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion {@code %nxah_<param>%}: {@code listings} (the player's active
 * listings) and {@code warehouse} (items in the player's warehouse). "0" when the data cannot be
 * read.
 */
public final class NxPlaceholderExpansion extends PlaceholderExpansion {

    /**
     * Caps how long a warehouse placeholder blocks while it waits for the asynchronous count; when
     * the wait runs out the placeholder shows 0.
     */
    private static final long WAREHOUSE_TIMEOUT_SECONDS = 2;

    private final ServiceRegistry registry;

    public NxPlaceholderExpansion(ServiceRegistry registry) {
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    @Override
    public String getIdentifier() {
        return "nxah";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        NxAuctionHouse plugin = NxAuctionHouse.getInstance();
        // When the plug-in instance is absent or reports no version, the version falls back to
        // "unknown".
        String version = plugin != null ? plugin.getPluginMeta().getVersion() : null;
        return version != null ? version : "unknown";
    }

    @Override
    public boolean persist() {
        // Returning true asks PlaceholderAPI to keep this expansion registered when PlaceholderAPI
        // itself reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null || params == null) return null;
        // Matching is exact and case-sensitive, so "Listings" falls to default and yields null.
        return switch (params) {
            case "listings"  -> String.valueOf(countListings(player.getUniqueId()));
            case "warehouse" -> String.valueOf(countWarehouseItems(player.getUniqueId()));
            default -> null;
        };
    }

    // ── Lookups ───────────────────────────────────────────────────────────────

    private int countListings(UUID uuid) {
        ListingRepository repo = registry.getOptional(ListingRepository.class).orElse(null);
        if (repo == null) return 0;
        try {
            // This runs synchronously on the requesting thread, unlike the warehouse count, which
            // goes through a future.
            return repo.countActiveBySeller(uuid);
        } catch (SQLException ex) {
            return 0;
        }
    }

    private int countWarehouseItems(UUID uuid) {
        WarehouseService service = registry.getOptional(WarehouseService.class).orElse(null);
        if (service == null) return 0;
        try {
            return service.getItemCount(uuid).get(WAREHOUSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that get() cleared, so code further up the thread still
            // sees the interrupt.
            Thread.currentThread().interrupt();
            return 0;
        } catch (Exception ex) {
            return 0;
        }
    }
}
