/*
 * Checks SQLite storage by opening the plug-in's database file directly over JDBC after start. The
 * tables must be exactly TABLES plus schema_migrations, with six migration rows, and the /nxah
 * database report must agree table by table. A second test turns on backups, advances the clock to
 * the first run, and expects exactly one backup file with a timestamped name.
 */
package com.zenvirel.nxauctionhouse.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.zenvirel.nxauctionhouse.StandInTestBase;

/** SQLite storage: schema on first start, the /nxah database report and backups. */
class StorageTest extends StandInTestBase {

    /**
     * The nine tables a first start must create; the report test also expects each of them on its
     * own "OK" line.
     */
    private static final List<String> TABLES = List.of("nx_transactions", "nx_listings", "nx_warehouse",
            "nx_market_snapshots", "nx_gui_audit", "nx_pending_returns", "nx_transaction_journal",
            "nx_payout_queue", "nx_price_history");

    @Test
    void firstStartCreatesTheSchemaAndDatabaseReportsIt() throws Exception {
        start();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dataFile("nxauctionhouse.db"));
             Statement stmt = conn.createStatement()) {
            // Using TreeSets on both sides ignores order, and equality fails on an extra table as
            // well as a missing one.
            Set<String> tables = new TreeSet<>();
            try (ResultSet rs = stmt.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            Set<String> expected = new TreeSet<>(TABLES);
            expected.add("schema_migrations");
            assertEquals(expected, tables);
            try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*), MAX(version) FROM schema_migrations")) {
                rs.next();
                // Six rows with a highest version of 6 match the "Version: 6" line the report
                // prints below.
                assertEquals(6, rs.getInt(1));
                assertEquals(6, rs.getInt(2));
            }
        }

        int from = run("/nxah database");
        await(from, "Database: SQLITE");
        await(from, "Version: 6");
        for (String table : TABLES) {
            await(from, table + ": OK");
        }
        await(from, "WAL: enabled");
        await(from, "Pending migrations: 0");
        assertNone(from, "FAILED");
    }

    @Test
    void backupFileAppearsAfterTheInterval() throws Exception {
        // interval-hours below 1 is raised to 1 hour = 72000 ticks, which "tick" runs at once.
        start("database.backup.enabled", true, "database.backup.interval-hours", 0);
        await(0, "Database backup scheduled every 72000 ticks\\.");
        expect("\\[Backup\\] Verification OK — schema version: 6", "tick 72000");
        // listFiles returns null when the folder does not exist, so requireNonNull fails at once
        // if no backups folder was created.
        File[] backups = Objects.requireNonNull(dataFile("backups").listFiles());
        assertEquals(1, backups.length);
        // Only digits, underscores and dashes may sit between the "nxauctionhouse-" prefix and
        // ".db".
        assertTrue(backups[0].getName().matches("nxauctionhouse-[0-9_-]+\\.db"));
    }
}
