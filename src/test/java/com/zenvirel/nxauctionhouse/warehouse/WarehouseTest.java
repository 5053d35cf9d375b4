/*
 * Exercises the warehouse, where bought items and the items of cancelled listings are kept until
 * withdrawn. It drives it through commands, GUI clicks, the PlaceholderAPI counts, and direct
 * calls to the plug-in API and WarehouseService. Each test calls start with its own config
 * overrides. The GUI fills asynchronously, so slot contents are polled through view rather than
 * read once.
 */
package com.zenvirel.nxauctionhouse.warehouse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;
import com.zenvirel.nxauctionhouse.StandInTestBase;
import com.zenvirel.nxauctionhouse.api.NxAuctionHouseProvider;
import com.zenvirel.nxauctionhouse.transaction.TransactionResult;
import com.zenvirel.nxauctionhouse.warehouse.service.WarehouseService;

/** /warehouse: the GUI, claim-all, help, the item limit and the placeholders. */
class WarehouseTest extends StandInTestBase {

    @Test
    void boughtAndCancelledItemsShowAndWithdrawUnlessTheInventoryIsFull() throws Exception {
        start();
        players(500, "alice", "bob");
        String sword = sell("alice", "DIAMOND_SWORD", "100");
        expect("\\[bob\\] Purchased DIAMOND SWORD", "bob: /ah buy " + sword);
        String gold = sell("bob", "GOLD_INGOT", "10");
        expect("\\[bob\\] Listing cancelled", "bob: /ah cancel " + gold);
        sell("alice", "STONE", "10");
        // Alice still lists the stone and has an empty warehouse. Bob has no listings, and his
        // bought sword and cancelled gold sit in his warehouse rather than his inventory, giving 0
        // 2.
        expect("\\[papi\\] 1 0$", "papi alice %nxah_listings% %nxah_warehouse%");
        expect("\\[papi\\] 0 2$", "papi bob %nxah_listings% %nxah_warehouse%");

        expect("Opening Warehouse", "bob: /warehouse");
        view("bob", "^0: DIAMOND_SWORD .*Source: auction_purchase");
        view("bob", "^1: GOLD_INGOT .*Source: listing_cancelled");
        expect("\\[bob\\] Item withdrawn from warehouse", "click bob 0");
        expect("^0: DIAMOND_SWORD x1$", "inv bob");
        view("bob", "^0: GOLD_INGOT ");

        // The withdrawn sword plus 35 full stacks of stone take all 36 inventory slots, so the
        // next withdrawal is refused and the warehouse count stays at 1.
        for (int i = 0; i < 35; i++) {
            run("give bob STONE 64");
        }
        expect("\\[bob\\] Your inventory is full. The item stays", "click bob 0");
        view("bob", "^0: GOLD_INGOT .*Source: listing_cancelled");
        expect("\\[papi\\] 0 1$", "papi bob %nxah_listings% %nxah_warehouse%");
        // Slot 53 closes the warehouse GUI, so the view that follows finds no open inventory.
        expect("no inventory open", "click bob 53", "view bob");
    }

    @Test
    void browserButtonOpensPagesAndBackReturns() throws Exception {
        start();
        run("join alice");
        var api = NxAuctionHouseProvider.get();
        // Each get waits for its add to finish before the next starts, so all 46 items exist
        // before the browser opens.
        for (int i = 1; i <= 46; i++) {
            api.addToWarehouse(Bukkit.getPlayer("alice").getUniqueId(), new ItemStack(Material.STONE, i), "test").get();
        }
        expect("Opening Auction House", "alice: /ah");
        view("alice", "^49: CHEST x1 \"Warehouse\"");
        run("click alice 49");
        // Page 1 fills slots 0 to 44 with 45 items, which leaves the 46th alone on page 2.
        view("alice", "^49: CHEST x1 \"Warehouse\" \\[46 item\\(s\\) \\| Page 1 / 2\\]");
        view("alice", "^44: STONE ");
        // Slot 47 goes to the next page, slot 45 goes back, and slot 53 returns to the 54-slot
        // browser.
        run("click alice 47");
        view("alice", "item\\(s\\) \\| Page 2 / 2\\]");
        int page2 = run("view alice");
        await(page2, "^0: STONE ");
        assertNone(page2, "^1: ");
        run("click alice 45");
        view("alice", "item\\(s\\) \\| Page 1 / 2\\]");
        run("click alice 53");
        view("alice", "^Auction House \\(54 slots\\)");
    }

    @Test
    void claimAllNeedsItsPermissionAndDeliversOnce() throws Exception {
        start();
        players(0, "alice");
        expect("\\[alice\\] /warehouse claim", "alice: /warehouse help");
        run("give alice GOLD_INGOT 5");
        expect("\\[alice\\] Listed", "alice: /ah sell 10");
        String gold = listingId("alice", "GOLD INGOT");
        expect("\\[alice\\] Listing cancelled", "alice: /ah cancel " + gold);

        run("perm alice nxah.warehouse.claim false");
        expect("\\[alice\\] .*You don't have permission to claim items", "alice: /warehouse claim");
        // With the claim denied, the cancelled gold stays in the warehouse.
        expect("\\[papi\\] 0 1$", "papi alice %nxah_listings% %nxah_warehouse%");

        run("perm alice nxah.warehouse.claim default");
        expect("Claiming 1 item", "alice: /warehouse claim");
        poll("^0: GOLD_INGOT x5$", "inv alice");
        expect("\\[alice\\] .*Your warehouse is empty", "alice: /warehouse claim");

        // Claims of one item that run at once deliver it once.
        Player alice = Bukkit.getPlayer("alice");
        NxAuctionHouseProvider.get().addToWarehouse(alice.getUniqueId(), new ItemStack(Material.GOLD_INGOT, 5), "test").get();
        WarehouseService warehouse = NxAuctionHouse.getInstance().getPluginCore().getRegistry().get(WarehouseService.class);
        UUID item = warehouse.getItems(alice.getUniqueId()).get().get(0).getId();
        List<CompletableFuture<TransactionResult<Boolean>>> claims =
                Stream.generate(() -> warehouse.claimItem(alice, item)).limit(4).toList();
        List<String> results = new ArrayList<>();
        for (var claim : claims) {
            var result = claim.get(10, TimeUnit.SECONDS);
            results.add(result.isSuccess() ? "claimed " + result.getValue().orElse(false) : result.getErrorMessage());
        }
        Collections.sort(results);
        assertEquals(List.of("Item not found in warehouse.", "Item not found in warehouse.",
                "Item not found in warehouse.", "claimed true"), results);
        int from = run("inv alice");
        // The earlier 5 gold and the 5 delivered once stack into one slot of 10. The sublist from
        // the command's output position must hold only that line.
        assertEquals(List.of("0: GOLD_INGOT x10"), server.output().subList(from, server.output().size()));
    }

    @Test
    void fullWarehouseRefusesCancelAndPurchase() throws Exception {
        start("warehouse.max-items-per-player", 1);
        players(500, "alice", "bob");
        String stone = sell("alice", "STONE", "10");
        // With a limit of 1, the cancelled stone fills alice's warehouse, so the gold cancel is
        // refused and that listing stays active.
        expect("\\[alice\\] Listing cancelled", "alice: /ah cancel " + stone);
        String gold = sell("alice", "GOLD_INGOT", "10");
        expect("\\[alice\\] This listing cannot be cancelled \\(status: your warehouse is full",
                "alice: /ah cancel " + gold);
        assertEquals(gold, listingId("alice", "GOLD INGOT"));

        // Bob's warehouse is still empty, so this purchase succeeds and fills it; the diamond
        // purchase after it fails.
        expect("\\[bob\\] Purchased GOLD INGOT", "bob: /ah buy " + gold);
        String diamond = sell("alice", "DIAMOND", "10");
        expect("\\[bob\\] Purchase failed", "bob: /ah buy " + diamond);
        // This is 500 less the one price of 10 paid, so the failed purchase charged nothing.
        expect("bob balance: 490.00", "money bob");
        assertEquals(diamond, listingId("alice", "DIAMOND"));
        // The 1 1 is alice's diamond listing and the stone in her warehouse.
        expect("\\[papi\\] 1 1$", "papi alice %nxah_listings% %nxah_warehouse%");
    }

    /** Views the player's open inventory until a line matches (the warehouse loads asynchronously). */
    private String view(String player, String regex) {
        return poll(regex, "view " + player);
    }
}
