package com.zenvirel.nxauctionhouse.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.zenvirel.nxauctionhouse.StandInTestBase;

/** Expiry back to the seller or into /ah returns, /nxah purge, and the queued seller payout. */
class ExpiryTest extends StandInTestBase {

    @Test
    void expiredListingsGoBackToTheSellerOrIntoReturns() throws Exception {
        start("auction-house.listing-durations", List.of(2, 3600), "auction-house.default-duration", 0,
                "auction-house.purge-interval", 1);
        players(0, "alice", "bob", "carol");
        run("give alice DIAMOND_SWORD");
        expect("\\[alice\\] Listed", "alice: /ah sell 10");
        run("give bob BREAD 5");
        expect("\\[bob\\] Listed", "bob: /ah sell 10");
        run("give bob APPLE 3");
        expect("\\[bob\\] Listed", "bob: /ah sell 10");
        run("quit bob");
        // carol has room for 4 of her 10 STONE when they come back (decision 9: only 6 are queued).
        run("give carol STONE 10");
        for (int i = 0; i < 33; i++) {
            run("give carol DIRT 64");
        }
        run("give carol STONE 60");
        expect("\\[carol\\] Listed", "carol: /ah sell 10");
        run("give carol DIRT 64", "give carol DIRT 64");

        poll("^0: DIAMOND_SWORD x1", "inv alice");
        poll("Pending returns created: 3", "/nxah stats");
        expect("^34: STONE x64", "inv carol");
        run("carol: /ah returns");
        poll("^0: STONE x6 ", "view carol");
        assertNone(run("view carol"), "^1: ");

        run("join bob", "bob: /ah returns");
        poll("2 item\\(s\\) pending", "view bob");
        expect("\\[bob\\] Item claimed", "click bob 0");
        poll("1 item\\(s\\) pending", "view bob");
        expect("\\[bob\\] Claimed 1 item", "click bob 47");
        int m = run("inv bob");
        await(m, "BREAD x5");
        await(m, "APPLE x3");
    }

    @Test
    void purgeAndAQueuedSellerPayout() throws Exception {
        start("auction-house.listing-durations", List.of(1, 3600), "auction-house.default-duration", 0,
                "payout.process-interval-seconds", 2);
        players(500, "alice", "bob");
        run("money alice 999999950");
        // A payout that cannot be queued fails the purchase: bob is refunded, alice keeps the listing.
        String gold = sell("alice", "GOLD_INGOT", "100 1");
        sql("CREATE TRIGGER no_insert BEFORE INSERT ON nx_payout_queue BEGIN SELECT RAISE(ABORT, 'disk I/O error'); END");
        expect("\\[bob\\] Purchase failed", "bob: /ah buy " + gold);
        sql("DROP TRIGGER no_insert");
        expect("bob balance: 500.00", "money bob");
        assertEquals(gold, listingId("alice", "GOLD INGOT"));
        expect("\\[papi\\] 0$", "papi bob %nxah_warehouse%");

        String sword = sell("alice", "DIAMOND_SWORD", "100 1");
        expect("\\[bob\\] Purchased", "bob: /ah buy " + sword);
        expect("alice balance: 999999950.00", "money alice");
        poll("→ 95.00 \\[retries=", "/nxah payouts");
        poll("Pending: +1", "/nxah economy");
        // A deposit whose COMPLETED mark fails is taken back, so the retry after a restart pays once.
        sql("CREATE TRIGGER no_complete BEFORE UPDATE ON nx_payout_queue WHEN NEW.status = 'COMPLETED' "
                + "BEGIN SELECT RAISE(ABORT, 'disk I/O error'); END");
        await(run("money alice 0"), "Took back the deposit of payout");
        expect("alice balance: 0.00", "money alice");
        sql("DROP TRIGGER no_complete");
        server.stop();
        start();
        players(0, "alice", "bob");
        poll("alice balance: 95.00", "money alice");
        expect("→ 95.00", "/nxah payouts completed");
        expect("Completed: +1", "/nxah economy");

        // An ACTIVE listing past its time can no longer be bought; /nxah purge returns it at once.
        String stone = sell("alice", "STONE", "10");
        run("sleep 1100");
        expect("\\[bob\\] This listing is no longer available", "bob: /ah buy " + stone);
        expect("Purge complete", "/nxah purge");
        expect("^0: STONE x1", "inv alice");
        expect("Listings expired : 1", "/nxah stats");
    }
}
