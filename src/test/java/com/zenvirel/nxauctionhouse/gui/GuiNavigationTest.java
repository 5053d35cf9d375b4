/*
 * Drives the browser GUI by slot clicks and counts open sessions through /nxah stats. Page buttons
 * must move between pages, and both the close button and closing the inventory must end the
 * session. Moving among the browser, the confirmation screen and the warehouse must keep a single
 * session.
 */
package com.zenvirel.nxauctionhouse.gui;

import com.zenvirel.nxauctionhouse.StandInTestBase;

import org.junit.jupiter.api.Test;

/** Clicks reach the open screen; screens switch within one session; closing ends it. */
class GuiNavigationTest extends StandInTestBase {

    /**
     * The trailing $ stops "1" from matching a longer count such as 10.
     */
    static final String ONE = "Open GUI sessions: 1$";
    static final String NONE = "Open GUI sessions: 0$";

    @Test
    void pageButtonsTurnPagesAndCloseButtonEndsTheSession() throws Exception {
        start();
        players(0, "alice", "bob", "carol");
        int from = server.mark();
        // Even prices go to alice and odd ones to bob, so each gets 23 of the 46 listings.
        for (int i = 1; i <= 46; i++) { // two sellers: 30 listings each at most
            String seller = i % 2 == 0 ? "alice" : "bob";
            expect("\\] Listed DIRT for " + i + "!", "give " + seller + " DIRT", seller + ": /ah sell " + i);
        }
        run("carol: /ah");
        poll("Page 1 / 2 \\| 46 listings", "view carol");
        // The polled page numbers show slot 53 moves forward and slot 45 back; slot 46 then closes
        // the inventory.
        run("click carol 53");
        poll("Page 2 / 2", "view carol");
        run("click carol 45");
        poll("Page 1 / 2", "view carol");
        expect(ONE, "/nxah stats");
        run("click carol 46");
        expect("no inventory open", "view carol");
        expect(NONE, "/nxah stats");
        // Checked from the mark taken before any listing, so no click in the whole test may be
        // left uncancelled.
        assertNone(from, "click not cancelled");
    }

    @Test
    void switchingScreensKeepsOneSessionAndClosingEndsIt() throws Exception {
        start();
        players(0, "alice", "bob");
        sell("alice", "DIAMOND", "50");
        run("money bob 100", "bob: /ah");
        poll("^0: DIAMOND", "view bob");
        run("click bob 0");
        poll("^Confirm Purchase", "view bob");
        expect(ONE, "/nxah stats");
        run("click bob 20"); // cancel: back to the browser
        poll("^Auction House \\(54", "view bob");
        expect(ONE, "/nxah stats");
        run("click bob 49");
        poll("^Warehouse \\(54", "view bob");
        expect(ONE, "/nxah stats");
        run("click bob 53"); // back
        poll("^Auction House \\(54", "view bob");
        // Running /ah while the browser is already open must still leave one session, not a
        // second.
        run("bob: /ah");
        expect(ONE, "/nxah stats");
        run("close bob");
        expect(NONE, "/nxah stats");
    }
}
