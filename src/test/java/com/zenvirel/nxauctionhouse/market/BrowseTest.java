/*
 * Lists three items from two sellers and checks that /ah search matches by seller and by item, and
 * that tab completion offers the sort names. It also checks that category, filter and sort each
 * change which listings the browser shows and in which slot order.
 */
package com.zenvirel.nxauctionhouse.market;

import org.junit.jupiter.api.Test;

import com.zenvirel.nxauctionhouse.StandInTestBase;

/** /ah search prints matches; category, filter and sort change what the browser lists and its order. */
class BrowseTest extends StandInTestBase {

    @Test
    void searchCategoryFilterAndSortChangeTheListing() throws Exception {
        start();
        players(0, "alice", "bob", "carol");
        sell("alice", "DIAMOND_SWORD", "300");
        sell("bob", "BREAD", "20");
        sell("alice", "IRON_PICKAXE", "50");

        // Searching "alice" must find her two listings, so the search matches the seller's name as
        // well as the item.
        int m = run("carol: /ah search alice");
        await(m, "\\[carol\\] --- Search: 'alice' \\(2 results\\)");
        await(m, "\\[carol\\] IRON PICKAXE by alice for 50");
        expect("\\[carol\\] BREAD by bob for 20", "carol: /ah search bread");
        expect("\\[carol\\] No listings found matching 'zzz'", "carol: /ah search zzz");

        expect("\\[tab\\] price-asc, price-desc$", "tab carol /ah sort price-");
        run("carol: /ah category weapons");
        poll("1 listings", "view carol");
        expect("^0: DIAMOND_SWORD", "view carol");

        run("carol: /ah category all", "carol: /ah filter bob");
        poll("1 listings", "view carol");
        expect("^0: BREAD", "view carol");

        // An empty filter clears bob's filter. price-desc then places 300, 50 and 20 in slots 0, 1
        // and 2, and "price" reverses that to ascending.
        run("carol: /ah filter", "carol: /ah sort price-desc");
        poll("^2: BREAD", "view carol");
        m = run("view carol");
        await(m, "^0: DIAMOND_SWORD");
        await(m, "^1: IRON_PICKAXE");

        run("carol: /ah sort price");
        poll("^2: DIAMOND_SWORD", "view carol");
        expect("^0: BREAD", "view carol");
    }
}
