/*
 * Covers buying. The first test checks the refusals for buying one's own listing, a malformed ID,
 * an unknown ID and low funds. It then buys one listing by command and one through the
 * confirmation screen, checking balances and warehouse entries. The second test runs without
 * Vault, and the third charges the tax when listing instead of at the sale.
 */
package com.zenvirel.nxauctionhouse.market;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.zenvirel.nxauctionhouse.StandInTestBase;

/** Buying by /ah buy and through the browser's confirmation screen: money, tax, warehouse, refusals. */
class BuyTest extends StandInTestBase {

    @Test
    void buysByCommandAndByConfirmationAndRefusesWithReasons() throws Exception {
        // With listing-tax 0.1 the seller keeps 90% of each price: the 100 sale gives alice 90,
        // and the 200 sale adds 180, for 270.
        start("auction-house.listing-tax", 0.1);
        players(500, "alice", "bob");
        run("money alice 0");
        String sword = sell("alice", "DIAMOND_SWORD", "100");
        sell("alice", "STONE", "200 2");

        expect("\\[alice\\] .*You cannot buy your own listing", "alice: /ah buy " + sword);
        // "1234" is not a UUID, so it is refused as invalid; a random UUID is well formed but
        // matches no listing.
        expect("\\[bob\\] Invalid listing ID", "bob: /ah buy 1234");
        expect("\\[bob\\] Listing not found", "bob: /ah buy " + UUID.randomUUID());
        // One short of the 100 price, so the purchase must be refused.
        run("money bob 99");
        expect("\\[bob\\] Insufficient funds", "bob: /ah buy " + sword);

        run("money bob 500");
        expect("\\[bob\\] Purchased DIAMOND SWORD from alice for 100!", "bob: /ah buy " + sword);
        expect("bob balance: 400.00", "money bob");
        expect("alice balance: 90.00", "money alice");

        run("bob: /ah");
        poll("^0: STONE", "view bob");
        run("click bob 0");
        // The screen shows the same split as the balances: 10% of 200 is 20, leaving 180 for
        // alice.
        poll("Tax: 20 \\(10%\\) \\| Seller gets: 180", "view bob");
        expect("Time Left\" \\[1h 59m\\]", "view bob");
        expect("\\[bob\\] Purchased STONE from alice for 200!", "click bob 24");
        expect("bob balance: 200.00", "money bob");
        expect("alice balance: 270.00", "money alice");

        run("bob: /warehouse");
        poll("DIAMOND_SWORD x1 .*Source: auction_purchase", "view bob");
        expect("STONE x1 .*Source: auction_purchase", "view bob");
    }

    @Test
    void withoutVaultBuyingSaysEconomyIsNotAvailable() throws Exception {
        start(false, true, new Object[0]);
        run("join alice", "join bob");
        String sword = sell("alice", "DIAMOND_SWORD", "100");
        expect("\\[bob\\] Economy is not available", "bob: /ah buy " + sword);
        run("bob: /ah");
        poll("^0: DIAMOND_SWORD", "view bob");
        expect("\\[bob\\] Economy is not available", "click bob 0");
    }

    @Test
    void taxAtListingIsPaidOnListingAndNotAtTheSale() throws Exception {
        start("auction-house.tax-at-listing", true);
        // alice gets only 2, below the 5.0 tax charged on a 100 listing, so her sale is refused
        // and the sword stays in her inventory.
        players(2, "alice");
        players(500, "bob");
        run("give alice DIAMOND_SWORD");
        expect("\\[alice\\] .*You cannot pay the listing tax of 5.0", "alice: /ah sell 100");
        expect("^0: DIAMOND_SWORD", "inv alice");

        run("money alice 10");
        expect("\\[alice\\] Listed", "alice: /ah sell 100");
        // With 10 she pays the 5 tax up front. The sale later shows 0% tax and pays her the full
        // 100, bringing her to 105.
        expect("alice balance: 5.00", "money alice");
        run("bob: /ah");
        poll("^0: DIAMOND_SWORD", "view bob");
        run("click bob 0");
        poll("Tax: 0 \\(0%\\) \\| Seller gets: 100", "view bob");
        expect("\\[bob\\] Purchased", "click bob 24");
        expect("alice balance: 105.00", "money alice");
    }
}
