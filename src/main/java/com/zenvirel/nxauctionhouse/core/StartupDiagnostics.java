package com.zenvirel.nxauctionhouse.core;

import com.zenvirel.nxauctionhouse.auctionhouse.repository.ListingRepository;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.database.DatabaseManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.bukkit.inventory.ItemStack;

/**
 * Provides one-shot diagnostic checks during plugin startup.
 *
 * <p>All failures print a clean, structured error block via SLF4J so they are
 * readable in the server log without stack-trace noise.
 */
public final class StartupDiagnostics {

    private final DatabaseManager db;
    private final PluginLogger logger;

    public StartupDiagnostics(DatabaseManager db, PluginLogger logger) {
        this.db     = Objects.requireNonNull(db,     "db");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    // -------------------------------------------------------------------------
    // Public check methods
    // -------------------------------------------------------------------------

    /**
     * Tests that a valid connection can be obtained from the pool.
     *
     * @param serverVersion server version string for diagnostic output
     * @return {@code true} if the connection is valid
     */
    public boolean runDatabaseCheck(final String serverVersion) {
        Objects.requireNonNull(serverVersion, "serverVersion");
        return testDatabaseConnection(serverVersion);
    }

    /**
     * Verifies that the schema version can be read from the database, i.e. that
     * migrations appear to have run.
     *
     * @param serverVersion server version string for diagnostic output
     * @return {@code true} if migrations appear to have been applied
     */
    public boolean runMigrationCheck(final String serverVersion) {
        Objects.requireNonNull(serverVersion, "serverVersion");
        final String version = db.getSchemaVersion();
        // The literal "unknown" is the only value treated as unreadable schema history; any other
        // string, whatever it holds, passes and is logged as the version.
        if ("unknown".equals(version)) {
            printCompatibilityFailure(
                "Migration State",
                serverVersion,
                "Could not read flyway_schema_history — migrations may not have run",
                "Run database migrations or check database permissions");
            return false;
        }
        logger.debug("Migration check passed — schema version: {}", version);
        return true;
    }

    /**
     * Runs the database, migration and serialization checks in sequence.
     *
     * @param serverVersion server version string for diagnostic output
     * @param testItem      a known-good ItemStack to round-trip
     * @return {@code true} only if all checks pass
     */
    public boolean runAll(final String serverVersion, final ItemStack testItem) {
        Objects.requireNonNull(serverVersion, "serverVersion");
        Objects.requireNonNull(testItem,      "testItem");

        // Each check runs into its own variable rather than being chained with &&, so all three
        // always run and every failing component prints its own error block.
        final boolean dbOk  = testDatabaseConnection(serverVersion);
        final boolean migOk = runMigrationCheck(serverVersion);
        final boolean serOk = testItemSerialization(serverVersion, testItem);

        return dbOk && migOk && serOk;
    }

    /**
     * Performs a quick item serialization self-test to verify that the server is
     * compatible with the plugin's item serialization.
     *
     * @param serverVersion server version string for diagnostic output
     * @param testItem      a known-good ItemStack to round-trip
     * @return {@code true} if the self-test succeeds
     */
    public boolean runSerializationCheck(final String serverVersion, final ItemStack testItem) {
        Objects.requireNonNull(serverVersion, "serverVersion");
        Objects.requireNonNull(testItem, "testItem");
        return testItemSerialization(serverVersion, testItem);
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private boolean testDatabaseConnection(final String serverVersion) {
        // Try-with-resources closes the connection on every path, including the early false return
        // after a failed isValid.
        try (final Connection conn = db.getConnection()) {
            // The argument is a timeout in seconds, so this check can block startup for up to 2
            // seconds.
            if (!conn.isValid(2)) {
                printCompatibilityFailure(
                        "Database Connection",
                        serverVersion,
                        "Connection.isValid(2) returned false",
                        "Check database configuration and server connectivity");
                return false;
            }
            return true;
        } catch (final SQLException ex) {
            printCompatibilityFailure(
                    "Database Connection",
                    serverVersion,
                    ex.getMessage(),
                    "Check database configuration in config.yml");
            return false;
        }
    }

    private boolean testItemSerialization(final String serverVersion, final ItemStack testItem) {
        // A passing self-test logs nothing; only a failure prints a block.
        if (ListingRepository.selfTest(testItem)) {
            return true;
        }
        printCompatibilityFailure(
                "Item Serialization",
                serverVersion,
                "selfTest() returned false — Paper NBT API unavailable or broken",
                "Update Paper or report issue at GitHub");
        return false;
    }

    /**
     * Prints a structured compatibility error block to the error log.
     *
     * @param component  failing component name
     * @param server     server version
     * @param cause      short cause description
     * @param fix        remediation advice
     */
    private void printCompatibilityFailure(
            final String component,
            final String server,
            final String cause,
            final String fix) {
        // Each line is logged separately, so every line of the block carries its own log prefix.
        // Values go through {} placeholders, so braces inside a cause message are printed as-is
        // rather than substituted.
        logger.error("══════════════════════════════");
        logger.error("NxAuctionHouse Compatibility Check Failed");
        logger.error(" ");
        logger.error("Component:");
        logger.error("  {}", component);
        logger.error(" ");
        logger.error("Server:");
        logger.error("  {}", server);
        logger.error(" ");
        logger.error("Cause:");
        logger.error("  {}", cause);
        logger.error(" ");
        logger.error("Fix:");
        logger.error("  {}", fix);
        logger.error("══════════════════════════════");
    }
}
