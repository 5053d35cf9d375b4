package com.zenvirel.nxauctionhouse.core;

import com.zenvirel.nxauctionhouse.StandInTestBase;

import org.junit.jupiter.api.Test;

/** runSync called on the main thread runs at once, so work there never waits on itself. */
class SchedulerTest extends StandInTestBase {

    @Test
    void purgeOnTheMainThreadHandsTheItemBackAtOnce() throws Exception {
        start();
        players(0, "alice");
        String id = sell("alice", "DIAMOND", "10");
        sql("UPDATE nx_listings SET expires_at = 1000 WHERE id = '" + id + "'");
        int from = run("/nxah purge");
        expect("^0: DIAMOND x1$", "inv alice");
        assertNone(from, "delivery failed"); // a hand-over would wait 5 s on itself, then fail

    }
}
