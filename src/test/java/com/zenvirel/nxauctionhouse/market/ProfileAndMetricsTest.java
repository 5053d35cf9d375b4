/*
 * Drives one sale and one cancel through /ah commands, then reads the same trade counts back from
 * three places: the seller's profile, the /nxah stats totals and the /nxah metrics figures.
 * Another player may view alice's profile only once made op. Each run returns the output position
 * where its command's lines begin, and await scans the output from there for a matching line.
 */
package com.zenvirel.nxauctionhouse.market;

import org.junit.jupiter.api.Test;

import com.zenvirel.nxauctionhouse.StandInTestBase;

/** /ah profile [player] and the counters of /nxah stats and /nxah metrics after a sale and a cancel. */
class ProfileAndMetricsTest extends StandInTestBase {

    @Test
    void profileAndCountersShowTheTrades() throws Exception {
        start();
        players(500, "alice", "bob");
        String sword = sell("alice", "DIAMOND_SWORD", "100");
        String stone = sell("alice", "STONE", "50");
        expect("\\[bob\\] Purchased", "bob: /ah buy " + sword);
        expect("\\[alice\\] Listing cancelled", "alice: /ah cancel " + stone);

        int m = run("alice: /ah profile");
        await(m, "\\[alice\\] Sold: +1");
        await(m, "\\[alice\\] Total earned: +100");
        await(m, "\\[alice\\] Cancelled: +1");
        // Without op, asking for someone else's profile is refused.
        expect("\\[bob\\] .*You can only view your own profile", "bob: /ah profile alice");
        run("op bob");
        m = run("bob: /ah profile alice");
        await(m, "\\[bob\\] ══ alice's Profile");
        await(m, "\\[bob\\] Sold: +1");

        m = run("/nxah stats");
        await(m, "Listings created : 2");
        await(m, "Listings sold    : 1");
        await(m, "Listings cancelled: 1");

        // Two browser loads: a cache miss, then a hit (decision 10).
        run("bob: /ah");
        poll("No Listings Found", "view bob");
        run("bob: /ah");
        poll("No Listings Found", "view bob");
        m = run("/nxah metrics");
        await(m, "Average DB op: +\\d+ ms");
        // The two loads give one miss and one hit, so 1/2 is printed as 50.0%.
        await(m, "Cache hit rate: +50.0% \\(1/2\\)");
        await(m, "DB ops recorded: +[1-9]");
    }
}
