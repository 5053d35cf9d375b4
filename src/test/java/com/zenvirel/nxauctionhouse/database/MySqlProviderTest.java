/*
 * Runs the plug-in against a MariaDB server whose address comes from an environment variable.
 * readServer parses that value before each test, or skips the test. startOnMariaDb feeds the
 * parsed values into the database.mysql settings. One test checks that a listing outlives a
 * restart; the other checks the failure banner for a bad password. The first test drops every
 * table in the target database over JDBC beforehand, so the plug-in builds its schema from
 * nothing.
 */
package com.zenvirel.nxauctionhouse.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zenvirel.nxauctionhouse.StandInTestBase;

/**
 * database.type: mysql on the MariaDB server named by NXAH_TEST_MYSQL=host:port/database:user:password
 * (set by .ci/run); skipped without it.
 */
class MySqlProviderTest extends StandInTestBase {

    /**
     * These fields are filled by readServer before each test from the parts of NXAH_TEST_MYSQL,
     * and read by startOnMariaDb and the direct JDBC connection.
     */
    private String host;
    private int port;
    private String database;
    private String user;
    private String password;

    @BeforeEach
    void readServer() {
        String spec = System.getenv("NXAH_TEST_MYSQL");
        // A missing or blank variable makes JUnit skip the test rather than fail it.
        Assumptions.assumeTrue(spec != null && !spec.isBlank(), "NXAH_TEST_MYSQL is not set");
        // Limit 2 splits only at the first slash, so "db:3306/ah:root:p:w" gives "db:3306" and
        // "ah:root:p:w". Limit 3 on the login keeps later colons in the password, giving "p:w".
        String[] at = spec.split("/", 2);
        String[] login = at[1].split(":", 3);
        host = at[0].split(":")[0];
        port = Integer.parseInt(at[0].split(":")[1]);
        database = login[0];
        user = login[1];
        password = login[2];
    }

    /**
     * Takes the password as a parameter so the wrong-password test can pass an altered one while
     * every other setting comes from the fields.
     */
    private void startOnMariaDb(String pass) throws Exception {
        start("database.type", "mysql", "database.mysql.host", host, "database.mysql.port", port,
                "database.mysql.database", database, "database.mysql.username", user, "database.mysql.password", pass);
    }

    @Test
    void listingSurvivesARestart() throws Exception {
        // A fresh schema on every run.
        try (Connection conn = DriverManager.getConnection(
                "jdbc:mariadb://" + host + ":" + port + "/" + database, user, password);
             Statement stmt = conn.createStatement()) {
            // Names are collected first and dropped only after the ResultSet is closed, because
            // executing another statement on the same Statement closes its open ResultSet.
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery(
                    "SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String table : tables) {
                stmt.execute("DROP TABLE `" + table + "`");
            }
        }

        startOnMariaDb(password);
        assertTrue(server.plugin().isEnabled());
        int from = run("/nxah database");
        await(from, "Database: MYSQL");
        await(from, "nx_price_history: OK");
        await(from, "Pending migrations: 0");
        players(0, "alice");
        String id = sell("alice", "DIAMOND_SWORD", "100");

        // After the stop and a fresh start, alice's listing must come back with the same ID, so it
        // was read back from the database.
        server.stop();
        start();
        assertTrue(server.plugin().isEnabled());
        players(0, "alice");
        assertEquals(id, listingId("alice", "DIAMOND SWORD"));
    }

    @Test
    void wrongPasswordPrintsTheBannerAndDisables() throws Exception {
        // Appending "-wrong" guarantees a password the server refuses. Enabling must then fail,
        // the success line must never be logged, and a later /nxah stats gets only a generic
        // error.
        startOnMariaDb(password + "-wrong");
        assertFalse(server.plugin().isEnabled());
        await(0, "DATABASE STARTUP FAILED");
        await(0, "Backend  : MySQL / MariaDB");
        await(0, "Cause    : .*Access denied");
        await(0, "NxAuctionHouse disabled");
        assertNone(0, "enabled successfully");
        expect("\\[console\\] An internal error occurred", "/nxah stats");
    }
}
