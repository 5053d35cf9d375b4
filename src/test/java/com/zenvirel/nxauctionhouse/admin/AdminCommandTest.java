/*
 * Drives the /nxah admin command end to end, with each test starting a fresh server, joining
 * players, trading through /ah and comparing console lines with exact expected text. out captures
 * commands that print synchronously, and until captures asynchronous ones up to a known closing
 * line. The tests cover permission refusal, config reload and debug toggling, paged audits,
 * database maintenance, payout states driven by simulated ticks, the diagnose report and the
 * report without Vault.
 */
package com.zenvirel.nxauctionhouse.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvirel.nxauctionhouse.StandInTestBase;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** /nxah, typed from the console and by players, with the figures it reports after real trades. */
class AdminCommandTest extends StandInTestBase {

    /** Runs the console lines (synchronous commands) and returns what they printed. */
    private List<String> out(String... lines) {
        // The sublist runs from the mark before the lines to the mark after them. Anything that
        // asynchronous work prints later is not included.
        int from = run(lines);
        return server.output().subList(from, server.mark());
    }

    /** Waits for the end line, then returns everything printed from the mark up to it. */
    private List<String> until(int from, String endRegex) {
        String end = await(from, endRegex);
        List<String> lines = server.output();
        // lastIndexOf picks the latest copy of the end line, and the +1 keeps that line in the
        // returned sublist.
        return lines.subList(from, lines.lastIndexOf(end) + 1);
    }

    @Test
    void nonAdminIsRefusedWhileOpAndConsoleAreServed() throws Exception {
        start();
        players(0, "bob", "carol");
        // Only the operator gets through; the other player stays without permission for every
        // sub-command.
        run("op carol");

        for (String sub : new String[] {"stats", "reload", "audit bob", "payouts"}) {
            // The sub-command is passed as the assertion message, so a failure names the one that
            // was not refused.
            assertTrue(out("bob: /nxah " + sub).contains("[bob] You don't have permission to do that."), sub);
        }
        assertTrue(out("carol: /nxah stats").contains("[carol] Database: HEALTHY"));
        assertTrue(out("/nxah bogus").contains("[console] Unknown sub-command: bogus"));
        assertTrue(out("carol: /nxah nothing").contains("[carol] Unknown sub-command: nothing"));
        // Tab completion after "maintenance " must offer the three operations in this order.
        assertTrue(out("tab carol /nxah maintenance ").contains("[tab] optimize, check, repair"));
    }

    @Test
    void reloadAppliesTheEditedConfigAndDebugToggles() throws Exception {
        start();
        players(0, "dave", "carol");
        run("op carol");
        sell("dave", "EMERALD", "100");

        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // The file on disk is edited after startup, so only a working reload can make the new
        // minimum take effect.
        config.set("auction-house.min-price", 500.0);
        config.save(dataFile("config.yml"));
        expect("\\[carol\\] \\[NxAH\\] Configuration reloaded", "carol: /nxah reload");
        run("give dave DIAMOND");
        // A price of 100 was accepted before the reload; after it, 100 is refused and 600 is
        // accepted.
        expect("\\[dave\\] .*Price must be at least 500\\.0", "dave: /ah sell 100");
        expect("\\[dave\\] Listed DIAMOND for 600", "dave: /ah sell 600");

        assertTrue(out("carol: /nxah debug").contains("[carol] [NxAH] Debug logging ENABLED."));
        // With debug on, a player quitting logs a DEBUG line. After debug is switched off, a join
        // and quit must print none.
        assertTrue(out("quit dave").stream().anyMatch(l -> l.matches("\\[DEBUG\\] .*Cleared sessions for .*")));
        assertTrue(out("carol: /nxah debug").contains("[carol] [NxAH] Debug logging DISABLED."));
        int from = run("join dave", "quit dave");
        assertNone(from, "\\[DEBUG\\]");
    }

    @Test
    void auditPagesPurchasesAndSales() throws Exception {
        start();
        players(1000, "alice", "bob");
        for (int price = 11; price <= 16; price++) { // six trades: five on page 1, one on page 2
            String id = sell("alice", "DIAMOND", String.valueOf(price));
            expect("\\[bob\\] Purchased DIAMOND", "bob: /ah buy " + id);
        }

        List<String> page1 = out("/nxah audit bob");
        assertEquals("[console] === Audit: bob (page 1) ===", page1.get(0));
        // Purchases come newest first after two leading lines, so page 1 holds prices 16 down to
        // 12.
        assertEquals(List.of("$16.00", "$15.00", "$14.00", "$13.00", "$12.00"), amounts(page1.subList(2, 7)));
        assertEquals("[console] -- Sales --", page1.get(7));
        assertEquals("[console]   (none on this page)", page1.get(8));
        assertTrue(page1.get(page1.size() - 1).startsWith("[console] Total: 6 purchases | 0 sales"));

        List<String> page2 = out("/nxah audit bob 2");
        // The sixth and oldest purchase, at 11, is alone on page 2.
        assertEquals(List.of("$11.00"), amounts(page2.subList(2, 3)));
        assertEquals("[console] -- Sales --", page2.get(3));

        run("quit alice"); // an offline player who has played before is still found
        // Page 2 for the seller shows an empty purchases section and the oldest sale.
        List<String> sales = out("/nxah audit alice 2");
        assertEquals("[console]   (none on this page)", sales.get(2));
        assertEquals(List.of("$11.00"), amounts(sales.subList(4, 5)));
        assertTrue(sales.get(sales.size() - 1).startsWith("[console] Total: 0 purchases | 6 sales"));

        // An unknown name gives exactly one line and no audit header.
        assertEquals(List.of("[console] Player 'ghost' not found."), out("/nxah audit ghost"));
    }

    private static List<String> amounts(List<String> entries) {
        // A line that does not fit the pattern is kept whole, so a mismatch shows the full line in
        // the assertion failure.
        return entries.stream().map(l -> l.replaceAll("^\\[console\\] .* \\| DIAMOND \\| (\\$[\\d.]+) \\| COMPLETED$", "$1"))
                .toList();
    }

    @Test
    void maintenanceRunsEachOperation() throws Exception {
        start();
        int from = run("/nxah maintenance optimize");
        // optimize runs only VACUUM, check runs only integrity_check, and repair runs both in that
        // order.
        assertEquals(List.of("  VACUUM : OK"), results(until(from, "Maintenance complete")));
        from = run("/nxah maintenance check");
        assertEquals(List.of("  integrity_check : ok"), results(until(from, "Maintenance complete")));
        from = run("/nxah maintenance repair");
        assertEquals(List.of("  integrity_check : ok", "  VACUUM : OK"), results(until(from, "Maintenance complete")));

        assertEquals(List.of("[console] Unknown operation: foo. Use: optimize, check, repair"),
                out("/nxah maintenance foo"));
        assertEquals(List.of("[console] Usage: /nxah maintenance <optimize|check|repair>"), out("/nxah maintenance"));
    }

    /** The console lines between "=== Maintenance Results ===" and "Maintenance complete", without the prefix. */
    private static List<String> results(List<String> lines) {
        int head = lines.indexOf("[console] === Maintenance Results ===");
        // head + 1 skips the header and size() - 1 drops the closing line. The filter also drops
        // interleaved log lines that lack the console prefix.
        return lines.subList(head + 1, lines.size() - 1).stream()
                .filter(l -> l.startsWith("[console] ")).map(l -> l.substring("[console] ".length())).toList();
    }

    @Test
    void payoutsListTheEntriesOfEachStatus() throws Exception {
        start(); // the payout worker runs every 6000 ticks; "tick 6000" runs it once
        run("tick 100"); // past the one-shot startup recovery
        players(1000, "alice", "bob");
        run("money alice 999999990"); // the seller's deposit of 95 would pass the cap: it fails
        String id = sell("alice", "DIAMOND", "100");
        int from = run("bob: /ah buy " + id);
        await(from, "\\[bob\\] Purchased DIAMOND");
        // Both lines are awaited from the same mark, so their order does not matter.
        await(from, "Queued payout");

        // The expected payout for the 100 sale is 95.00 with no retries yet.
        assertEquals(List.of("[console] ══ Payouts [PENDING] ══", "[console]   " + uuidOf("alice") + "... → 95.00 [retries=0]"),
                out("/nxah payouts"));
        assertEquals("[console]   (none)", out("/nxah payouts failed").get(1));
        // Each "tick 6000" runs the worker once. After the fifth failed attempt the entry moves
        // from PENDING to FAILED with retries=5.
        for (int attempt = 1; attempt <= 5; attempt++) {
            expect("attempt " + attempt + "/5", "tick 6000");
        }
        assertEquals(List.of("[console] ══ Payouts [FAILED] ══", "[console]   " + uuidOf("alice") + "... → 95.00 [retries=5]"),
                out("/nxah payouts failed"));
        assertEquals("[console]   (none)", out("/nxah payouts pending").get(1));

        id = sell("alice", "GOLD_INGOT", "50");
        from = run("bob: /ah buy " + id);
        await(from, "Queued payout");
        await(from, "\\[bob\\] Purchased GOLD INGOT");
        // The 50 sale queues 47.50. Setting the balance to 0 lets the next worker run deliver it.
        assertEquals("[console]   " + uuidOf("alice") + "... → 47.50 [retries=0]", out("/nxah payouts pending").get(1));
        run("money alice 0");
        expect("Delivered payout", "tick 6000");
        assertEquals(List.of("[console] ══ Payouts [COMPLETED] ══", "[console]   " + uuidOf("alice") + "... → 47.50 [retries=0]"),
                out("/nxah payouts completed"));
        assertEquals("[console]   (none)", out("/nxah payouts").get(1));
        // Two lines means the header plus the one earlier failure, which the later worker run did
        // not touch.
        assertEquals(2, out("/nxah payouts failed").size());
        assertTrue(out("/nxah economy").containsAll(List.of("[console]   Pending:     0",
                "[console]   Completed:   1", "[console]   Failed:      1")));
    }

    private String uuidOf(String name) {
        // The first eight characters of the UUID match the shortened form that the payout lines
        // print before "...".
        return server.getPlayer(name).getUniqueId().toString().substring(0, 8);
    }

    @Test
    void diagnosePassesEverySection() throws Exception {
        // Backup is switched on so that the Backup section reports PASS.
        start("database.backup.enabled", true);
        players(0, "alice");
        sell("alice", "DIAMOND", "100");

        List<String> report = out("/nxah diagnose");
        for (String line : new String[] {
                "Version:", "  Plugin: 2.1.0  [PASS]", "  Config schema: v1",
                "Database:", "  Provider: sqlite", "  Connection: HEALTHY  [PASS]", "  Schema: 6", "  Migration: current  [PASS]",
                "Economy:", "  Vault: detected  [PASS]", "  Provider: vault",
                "Warehouse:", "  Service: available  [PASS]", "  Repository: available  [PASS]",
                "Listings:", "  Active: 1", "  Pending returns: 0", "  Journal PENDING: 0",
                "Serialization:", "  Status: PASS",
                "Listing Cache:", "Backup:", "  Enabled: yes  [PASS]", "  Interval: every 24h"}) {
            assertTrue(report.contains("[console] " + line), line);
        }
        // Latency varies between runs, so it is matched by pattern and not by exact text.
        assertTrue(report.stream().anyMatch(l -> l.matches("\\[console\\]   Latency: \\d+ ms  \\[PASS\\]")));
        // The whole report is joined into the failure message, so the offending line can be seen.
        assertTrue(report.stream().noneMatch(l -> l.contains("FAIL") || l.contains("WARN")), String.join("\n", report));
    }

    @Test
    void withoutVaultDiagnoseAndEconomySayEconomyIsMissing() throws Exception {
        // Starts without Vault but with PlaceholderAPI and no config overrides.
        start(false, true, new Object[0]);
        List<String> report = out("/nxah diagnose");
        assertTrue(report.contains("[console]   Vault: not detected  [WARN]"));
        assertTrue(report.contains("[console]   Provider: none"));
        assertTrue(out("/nxah economy").contains("[console] Economy: NOT AVAILABLE (Vault missing)  [FAIL]"));
    }
}
