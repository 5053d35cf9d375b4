/*
 * Walks /ah sell through each refusal in the order a player meets them: nothing held, bad prices,
 * a price under the minimum and a bad duration. It then checks the listing caps with and without
 * the bypass permission, and last a full inventory.
 */
package com.zenvirel.nxauctionhouse.market;

import org.junit.jupiter.api.Test;

import com.zenvirel.nxauctionhouse.StandInTestBase;

/** /ah sell: the held item becomes a listing; every refusal says why; the listing caps. */
class SellTest extends StandInTestBase {

    @Test
    void listsTheHeldItemAndRefusesWithReasons() throws Exception {
        // The two per-player caps are 3 and 2; the test expects 2 to apply, and 3 once
        // nxah.bypass.limit is granted.
        start("auction-house.min-price", 5.0, "auction-house.max-listings-per-player", 3,
                "limits.max-active-listings-per-player", 2, "auction-house.max-listings-bypass", 3);
        players(0, "alice");
        expect("\\[alice\\] Cannot sell: You are not holding an item", "alice: /ah sell 100");
        run("give alice DIAMOND_SWORD");
        expect("\\[alice\\] Invalid price: abc", "alice: /ah sell abc");
        expect("\\[alice\\] Price must be greater than 0", "alice: /ah sell 0");
        expect("\\[alice\\] Invalid price: NaN", "alice: /ah sell NaN");
        expect("\\[alice\\] .*Price must be at least 5.0", "alice: /ah sell 4.99");
        expect("\\[alice\\] .*Invalid duration: 0", "alice: /ah sell 10 0");

        expect("\\[alice\\] Listed DIAMOND SWORD for 100!", "alice: /ah sell 100");
        expect("^\\(empty\\)$", "inv alice");
        sell("alice", "STONE", "250 24");
        listingId("alice", "DIAMOND SWORD");

        // The smaller cap of the two keys applies; nxah.bypass.limit gets max-listings-bypass.
        run("give alice GOLD_INGOT 3");
        // The sword and the stone already make two active listings, so this third sell meets the
        // cap of 2.
        expect("\\[alice\\] .*Cannot sell: Listing limit reached \\(2\\)", "alice: /ah sell 8");
        run("perm alice nxah.bypass.limit true");
        expect("\\[alice\\] Listed GOLD INGOT", "alice: /ah sell 8");
        run("give alice DIRT");
        expect("\\[alice\\] .*Listing limit reached \\(3\\)", "alice: /ah sell 8");

        for (int i = 0; i < 35; i++) {
            run("give alice DIRT");
        }
        // The cap of 3 is still reached here, yet the free-slot refusal is the one shown, so that
        // check comes before the cap.
        expect("\\[alice\\] Cannot sell: Your inventory must have at least one free slot", "alice: /ah sell 8");
    }
}
