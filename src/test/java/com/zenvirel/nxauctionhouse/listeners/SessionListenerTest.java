/*
 * Checks how clicks and quits affect GUI sessions. The first test clicks slots in carol's own
 * inventory and expects nothing to move. It then holds a transaction for her open on another
 * thread, to show that a close click is ignored until the transaction ends. The second test shows
 * that quitting ends the session and drops the browse filter with it.
 */
package com.zenvirel.nxauctionhouse.listeners;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;
import com.zenvirel.nxauctionhouse.StandInTestBase;
import com.zenvirel.nxauctionhouse.transaction.TransactionManager;
import com.zenvirel.nxauctionhouse.transaction.TransactionType;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Clicks that must go nowhere, and the sessions a quit ends. */
class SessionListenerTest extends StandInTestBase {

    @Test
    void ownInventoryClicksAndClicksDuringATransactionGoNowhere() throws Exception {
        start();
        players(0, "carol");
        run("give carol STONE 5", "carol: /ah");
        poll("Page 1 / 1", "view carol");
        // None of the three clicks may move the stack: slot 0 must still hold STONE x5, and no
        // click may be reported as uncancelled.
        int from = run("click carol 81", "click carol 81 shift", "click carol 60 right"); // hotbar 0, slot 15
        expect("^0: STONE x5$", "inv carol");
        assertNone(from, "click not cancelled");

        // Fetches the TransactionManager from the plug-in's registry so the test can hold a
        // transaction open itself.
        TransactionManager tx = ((NxAuctionHouse) server.plugin()).getPluginCore().getRegistry()
                .get(TransactionManager.class);
        UUID carol = server.getOfflinePlayer("carol").getUniqueId();
        CountDownLatch release = new CountDownLatch(1);
        // Runs on another thread because the callback blocks on the latch, keeping carol's lock
        // held until release is counted down.
        CompletableFuture<?> running = CompletableFuture.runAsync(() -> tx.execute(
                TransactionType.AUCTION_PURCHASE, carol, 0, "held", t -> {
                    release.await();
                    return null;
                }, null));
        // Polls for up to 5 seconds, since the async task may not yet have taken the lock.
        long end = System.currentTimeMillis() + 5_000;
        while (!tx.isLocked(carol) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(tx.isLocked(carol));
        run("click carol 46"); // the close button, ignored while the transaction runs
        expect("Open GUI sessions: 1$", "/nxah stats");
        release.countDown();
        // Waits for the held transaction to finish so the lock is gone before the second close
        // click, which must then end the session.
        running.get(5, TimeUnit.SECONDS);
        run("click carol 46");
        expect("Open GUI sessions: 0$", "/nxah stats");
    }

    @Test
    void quitEndsTheGuiAndBrowseSessions() throws Exception {
        start();
        players(0, "alice", "bob");
        sell("alice", "DIAMOND", "5");
        sell("alice", "EMERALD", "5");
        // The filter narrows bob's browser to one of alice's two listings. After the quit and
        // rejoin, /ah shows both, so the filter ended with the quit.
        run("bob: /ah filter DIAMOND");
        poll("\\| 1 listings", "view bob");
        run("quit bob");
        expect("Open GUI sessions: 0$", "/nxah stats");
        run("join bob", "bob: /ah");
        poll("\\| 2 listings", "view bob");
    }
}
