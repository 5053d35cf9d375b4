/*
 * Sets 60-second sell and buy cooldowns and checks they are kept per player. alice's second sale
 * is refused while bob can still list. carol's second purchase is refused both by command and from
 * the confirmation screen, while alice, who has not bought anything, can still buy the same
 * listing.
 */
package com.zenvirel.nxauctionhouse.market;

import org.junit.jupiter.api.Test;

import com.zenvirel.nxauctionhouse.StandInTestBase;

/** limits.sell-cooldown-seconds and limits.buy-cooldown-seconds, per player. */
class CooldownTest extends StandInTestBase {

    @Test
    void sellAndBuyCooldownsHoldPerPlayer() throws Exception {
        start("limits.sell-cooldown-seconds", 60, "limits.buy-cooldown-seconds", 60);
        players(1000, "alice", "bob", "carol");
        String sword = sell("alice", "DIAMOND_SWORD", "10");
        run("give alice STONE");
        expect("\\[alice\\] .*Please wait \\d+s before selling again", "alice: /ah sell 10");
        String bread = sell("bob", "BREAD", "10");

        expect("\\[carol\\] Purchased", "carol: /ah buy " + sword);
        // Having just bought the sword, carol is refused the bread while her buy cooldown runs.
        expect("\\[carol\\] .*Please wait \\d+s before buying again", "carol: /ah buy " + bread);
        run("carol: /ah");
        poll("^0: BREAD", "view carol");
        run("click carol 0");
        poll("Confirm Purchase", "view carol");
        expect("\\[carol\\] Please wait \\d+s before buying again", "click carol 24");
        expect("\\[alice\\] Purchased", "alice: /ah buy " + bread);
    }
}
