/*
 * Starts the plug-in without Vault and checks the startup log. The SQLite driver line must pass,
 * the Vault compatibility line must come before the Vault warning, and the compatibility summary
 * header must appear only once.
 */
package com.zenvirel.nxauctionhouse.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvirel.nxauctionhouse.StandInTestBase;

import org.junit.jupiter.api.Test;

/** The compatibility check runs once at startup, knows whether Vault is there, and is logged. */
class StartupCheckTest extends StandInTestBase {

    @Test
    void startupLogsTheCompatibilityLinesOnce() throws Exception {
        start(false, true, new Object[0]);
        await(0, "\\[NxAH\\]\\[Compatibility\\] SQLite JDBC driver: bundled \\[PASS\\]");
        String log = String.join("\n", server.output());
        assertTrue(log.indexOf("[NxAH][Compatibility] Vault: not detected") < log.indexOf("Vault not found!"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of occurrences, which must be 1.
        assertEquals(1, log.split("\\[INFO\\] \\[NxAuctionHouse\\] Compatibility checks: ", -1).length - 1);
    }
}
