/*
 * Boots the plug-in once and checks that enabling wrote config.yml with config-version 1, the
 * English language file and the SQLite database, and that /nxah stats reports a healthy
 * connection. It then stops the server and waits for both shutdown log lines.
 */
package com.zenvirel.nxauctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The plug-in enables on the stand-in server, writes its files and disables cleanly. */
class PluginLifecycleTest extends StandInTestBase {

    @Test
    void enablesWritesItsFilesAndDisables() throws Exception {
        start();
        assertTrue(server.plugin().isEnabled());
        await(0, "NxAuctionHouse enabled successfully");

        assertEquals(1, YamlConfiguration.loadConfiguration(dataFile("config.yml")).getInt("config-version"));
        assertTrue(dataFile("lang/en.yml").isFile());
        assertTrue(dataFile("nxauctionhouse.db").isFile());
        expect("\\[console\\] Database: HEALTHY", "/nxah stats");

        // The mark is taken before stopping, so the awaits below match only lines printed during
        // shutdown.
        int from = server.mark();
        server.stop();
        assertFalse(server.plugin().isEnabled());
        await(from, "Shutdown complete");
        await(from, "NxAuctionHouse disabled");
    }
}
