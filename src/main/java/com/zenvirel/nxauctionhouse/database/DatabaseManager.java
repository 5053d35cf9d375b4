/*
 * Chooses, starts and owns the single DatabaseProvider: MySQL when the config reports MySQL,
 * SQLite otherwise. initialize() must run first. Until it does, the probe methods return fallback
 * values instead of querying: -1 for latency and pending migrations, "unknown" for the schema
 * version, "n/a" for WAL mode and false for tableExists. shutdown() then does nothing.
 */
package com.zenvirel.nxauctionhouse.database;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;
import com.zenvirel.nxauctionhouse.core.config.ConfigManager;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.database.migration.MigrationManager;
import com.zenvirel.nxauctionhouse.database.providers.MySQLProvider;
import com.zenvirel.nxauctionhouse.database.providers.SQLiteProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

public final class DatabaseManager {

    private final NxAuctionHouse plugin;
    private final ConfigManager config;
    private final PluginLogger logger;

    private DatabaseProvider provider;

    public DatabaseManager(NxAuctionHouse plugin, ConfigManager config, PluginLogger logger) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.config = Objects.requireNonNull(config, "config");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    public void initialize() throws Exception {
        String type = config.getDatabaseType();
        logger.info("[NxAH][Database] Initializing database provider: {}", type);

        // Any type other than MySQL, including unrecognised values, gets SQLite.
        if (config.isMysql()) {
            this.provider = new MySQLProvider(plugin, config, logger);
        } else {
            this.provider = new SQLiteProvider(plugin, config, logger);
        }

        provider.initialize();

        // Smoke-test: validate provider health
        if (!provider.isHealthy()) {
            throw new IllegalStateException("Database provider failed health check after initialization.");
        }

        logger.info("[NxAH][Database] Database initialized successfully (type={}).", type);
    }

    public Connection getConnection() throws SQLException {
        return provider.getConnection();
    }

    public DatabaseProvider getProvider() {
        return provider;
    }

    public boolean isHealthy() {
        return provider != null && provider.isHealthy();
    }

    /**
     * The time covers acquiring a connection plus the validity check. It returns -1 with no
     * provider, for a connection that is not valid, or on SQLException.
     */
    public long measureConnectionLatencyMs() {
        if (provider == null) {
            return -1;
        }
        // The time includes acquiring the connection. If acquiring takes 4 ms and isValid takes 1
        // ms, the result is about 5.
        long start = System.currentTimeMillis();
        try (var conn = provider.getConnection()) {
            // isValid waits at most one second.
            return conn.isValid(1) ? System.currentTimeMillis() - start : -1;
        } catch (SQLException ex) {
            return -1;
        }
    }

    public String getSchemaVersion() {
        if (provider == null) {
            return "unknown";
        }
        // A new MigrationManager is built for every call, so the version is read again each time.
        return new MigrationManager(provider).currentVersion();
    }

    public int getPendingMigrationCount() {
        if (provider == null) {
            return -1;
        }
        // Callers that test for zero treat the -1 sentinel as not up to date.
        return new MigrationManager(provider).pendingCount();
    }

    public String getWalMode() {
        if (provider == null || !"sqlite".equals(provider.getType())) {
            return "n/a";
        }
        try (var conn = provider.getConnection();
             var stmt = conn.createStatement();
             var rs = stmt.executeQuery("PRAGMA journal_mode")) {
            return rs.next() ? rs.getString(1).toLowerCase() : "unknown";
        } catch (SQLException ex) {
            return "error";
        }
    }

    public boolean tableExists(String tableName) {
        if (provider == null) {
            return false;
        }
        // Only plain identifiers may be spliced into the query
        if (tableName == null || !tableName.matches("[A-Za-z0-9_.]+")) {
            return false;
        }
        try (var conn = provider.getConnection();
             var stmt = conn.createStatement()) {
            // An empty table still counts as existing, because the query succeeds with no rows;
            // any SQLException, including a missing table, yields false.
            stmt.execute("SELECT 1 FROM " + tableName + " LIMIT 1");
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    public void shutdown() throws Exception {
        // Nothing is logged when initialize() never ran.
        if (provider != null) {
            provider.shutdown();
            logger.info("[NxAH][Database] Database shutdown complete.");
        }
    }
}
