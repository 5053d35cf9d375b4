/*
 * Defines the asynchronous contract for reading and changing auction listings and per-player
 * warehouse items; every method returns a CompletableFuture, so callers get results through
 * callbacks rather than from the call itself.
 */
package com.zenvirel.nxauctionhouse.api;

import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionListing;
import com.zenvirel.nxauctionhouse.warehouse.model.WarehouseItem;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface NxAuctionHouseAPI {

    CompletableFuture<List<AuctionListing>> getPlayerListings(UUID playerUuid);

    CompletableFuture<List<AuctionListing>> getAllListings();

    /**
     * The duration is in milliseconds; an empty Optional means no listing was created.
     */
    CompletableFuture<Optional<AuctionListing>> createListing(Player player, ItemStack item,
                                                              double price, long durationMs);

    CompletableFuture<Boolean> cancelListing(UUID listingId, UUID requester);

    CompletableFuture<List<WarehouseItem>> getWarehouseItems(UUID playerUuid);

    CompletableFuture<Boolean> addToWarehouse(UUID playerUuid, ItemStack item, String source);

    CompletableFuture<Integer> getWarehouseItemCount(UUID playerUuid);
}
