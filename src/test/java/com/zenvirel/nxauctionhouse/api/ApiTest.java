/*
 * Exercises the public API as another plug-in would, against a started server in which alice holds
 * three diamonds. She lists them through the provider, and the test then checks the listing's
 * timing, her emptied inventory, both listing queries, cancellation, a direct warehouse deposit
 * and the warehouse contents. Each API call returns a CompletableFuture, and each one is awaited
 * through done before the next step, so the steps run in order.
 */
package com.zenvirel.nxauctionhouse.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.zenvirel.nxauctionhouse.StandInTestBase;
import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionListing;

/** Another plug-in's use of NxAuctionHouseProvider.get() on the running plug-in. */
class ApiTest extends StandInTestBase {

    @Test
    void createsListsCancelsAndStores() throws Exception {
        start();
        run("join alice", "give alice DIAMOND 3");
        Player alice = Bukkit.getPlayer("alice");
        UUID id = alice.getUniqueId();
        NxAuctionHouseAPI api = NxAuctionHouseProvider.get();

        AuctionListing listing = done(api.createListing(alice,
                alice.getInventory().getItemInMainHand().clone(), 50.0, 2000L)).orElseThrow();
        // The duration argument is in milliseconds: 2000L must put expiresAt exactly 2000 ms after
        // createdAt.
        assertEquals(2000, Duration.between(listing.getCreatedAt(), listing.getExpiresAt()).toMillis());
        expect("^\\(empty\\)$", "inv alice");
        assertTrue(done(api.getPlayerListings(id)).stream().anyMatch(l -> l.getId().equals(listing.getId())));
        assertTrue(done(api.getAllListings()).stream().anyMatch(l -> l.getId().equals(listing.getId())));

        assertTrue(done(api.cancelListing(listing.getId(), id)));
        // Cancelling has already moved the three diamonds into the warehouse, so after this
        // deposit the count is 2 entries, not 5 items.
        assertTrue(done(api.addToWarehouse(id, new ItemStack(Material.GOLD_INGOT, 2), "api")));
        assertEquals(2, done(api.getWarehouseItemCount(id)));
        // Sorting the "TYPE xN" strings before joining makes the check independent of the order in
        // which the warehouse returns its entries.
        assertEquals("DIAMOND x3, GOLD_INGOT x2", String.join(", ", done(api.getWarehouseItems(id)).stream()
                .map(w -> w.getItem().getType() + " x" + w.getItem().getAmount()).sorted().toList()));
    }

    /**
     * Bounds each wait at 10 seconds, so a future that never completes fails the test with a
     * TimeoutException instead of hanging it.
     */
    private static <T> T done(CompletableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }
}
