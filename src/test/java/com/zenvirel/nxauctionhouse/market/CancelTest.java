/*
 * Checks that only the seller can cancel a listing, by command or by right-clicking it in the
 * browser, while a plain left-click on one's own listing only gives a hint. Both cancelled items
 * then appear in alice's warehouse with source listing_cancelled.
 */
package com.zenvirel.nxauctionhouse.market;

import org.junit.jupiter.api.Test;

import com.zenvirel.nxauctionhouse.StandInTestBase;

/** /ah cancel and right-click in the browser put the item in the seller's warehouse. */
class CancelTest extends StandInTestBase {

    @Test
    void cancelsByCommandAndByRightClick() throws Exception {
        start();
        players(0, "alice", "bob");
        String sword = sell("alice", "DIAMOND_SWORD", "100");
        sell("alice", "STONE", "50");

        expect("\\[bob\\] You cannot cancel this listing", "bob: /ah cancel " + sword);
        expect("\\[alice\\] Listing cancelled", "alice: /ah cancel " + sword);

        run("alice: /ah");
        poll("^0: STONE .*Right-click to CANCEL", "view alice");
        expect("\\[alice\\] Right-click to cancel your own listing", "click alice 0");
        expect("\\[alice\\] Listing cancelled", "click alice 0 right");
        // With both listings cancelled, the browser falls back to its empty state.
        poll("No Listings Found", "view alice");

        run("alice: /warehouse");
        poll("DIAMOND_SWORD x1 .*Source: listing_cancelled", "view alice");
        expect("STONE x1 .*Source: listing_cancelled", "view alice");
    }
}
