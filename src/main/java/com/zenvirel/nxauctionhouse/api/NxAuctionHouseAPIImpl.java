/*
 * Fetches the ListingService or WarehouseService from the registry on every call rather than
 * keeping it, so a service registered later takes effect on the next call. Listing methods chain
 * onto the service's futures and reduce its result objects to an Optional or a boolean, dropping
 * any failure detail. Warehouse reads pass the service futures through unchanged, while adding an
 * item runs the service's synchronous call on the default asynchronous executor.
 */
package com.zenvirel.nxauctionhouse.api;

import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionListing;
import com.zenvirel.nxauctionhouse.auctionhouse.service.ListingService;
import com.zenvirel.nxauctionhouse.core.ServiceRegistry;
import com.zenvirel.nxauctionhouse.warehouse.model.WarehouseItem;
import com.zenvirel.nxauctionhouse.warehouse.service.WarehouseService;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Implementation of {@link NxAuctionHouseAPI} that looks up services through the
 * {@link ServiceRegistry}. When a service is not registered, each method completes
 * with an empty, {@code false} or zero result.
 *
 * <p>Registered with {@link com.zenvirel.nxauctionhouse.api.NxAuctionHouseProvider}
 * after {@link com.zenvirel.nxauctionhouse.core.PluginCore#initialize()}.
 */
public final class NxAuctionHouseAPIImpl implements NxAuctionHouseAPI {

    private final ServiceRegistry registry;

    public NxAuctionHouseAPIImpl(ServiceRegistry registry) {
        // Fails at construction with a NullPointerException naming registry, instead of on the
        // first API call.
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    // -------------------------------------------------------------------------
    // Auction listings
    // -------------------------------------------------------------------------

    @Override
    public CompletableFuture<List<AuctionListing>> getPlayerListings(UUID playerUuid) {
        // The fallback future given to orElse is built on every call, even when the service is
        // present; only one of the two is returned.
        return registry.getOptional(ListingService.class)
            .map(svc -> svc.getPlayerListings(playerUuid))
            .orElse(CompletableFuture.completedFuture(Collections.emptyList()));
    }

    @Override
    public CompletableFuture<List<AuctionListing>> getAllListings() {
        return registry.getOptional(ListingService.class)
            .map(ListingService::getActiveListings)
            .orElse(CompletableFuture.completedFuture(Collections.emptyList()));
    }

    @Override
    public CompletableFuture<Optional<AuctionListing>> createListing(
            Player player, ItemStack item, double price, long durationMs) {
        // Converts milliseconds to whole seconds by integer division with a floor of one: 90500 ms
        // becomes 90, while 999 ms, zero or a negative value all become 1. A failed result becomes
        // an empty Optional, the same as a missing service.
        return registry.getOptional(ListingService.class)
            .map(svc -> svc.createListing(player, item, price, Math.max(1L, durationMs / 1000L))
                .thenApply(result -> result.isSuccess()
                    ? result.getValue()
                    : Optional.<AuctionListing>empty()))
            .orElse(CompletableFuture.completedFuture(Optional.empty()));
    }

    @Override
    public CompletableFuture<Boolean> cancelListing(UUID listingId, UUID requester) {
        // False covers both an unregistered service and a failed cancellation, so callers cannot
        // tell them apart.
        return registry.getOptional(ListingService.class)
            .map(svc -> svc.cancelListing(listingId, requester)
                .thenApply(result -> result.isSuccess()))
            .orElse(CompletableFuture.completedFuture(false));
    }

    // -------------------------------------------------------------------------
    // Warehouse
    // -------------------------------------------------------------------------

    @Override
    public CompletableFuture<List<WarehouseItem>> getWarehouseItems(UUID playerUuid) {
        return registry.getOptional(WarehouseService.class)
            .map(svc -> svc.getItems(playerUuid))
            .orElse(CompletableFuture.completedFuture(Collections.emptyList()));
    }

    @Override
    public CompletableFuture<Boolean> addToWarehouse(UUID playerUuid, ItemStack item, String source) {
        // If addItem throws, the returned future completes exceptionally rather than with false.
        return registry.getOptional(WarehouseService.class)
            .map(svc -> CompletableFuture.supplyAsync(() -> svc.addItem(playerUuid, item, source)))
            .orElse(CompletableFuture.completedFuture(false));
    }

    @Override
    public CompletableFuture<Integer> getWarehouseItemCount(UUID playerUuid) {
        return registry.getOptional(WarehouseService.class)
            .map(svc -> svc.getItemCount(playerUuid))
            .orElse(CompletableFuture.completedFuture(0));
    }
}
