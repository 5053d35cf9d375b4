package com.zenvirel.nxauctionhouse.database.providers;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;
import com.zenvirel.nxauctionhouse.core.config.ConfigManager;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.database.DatabaseProvider;
import com.zenvirel.nxauctionhouse.database.migration.MigrationManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.Properties;

/**
 * SQLite backend: one database file in the plugin data folder, WAL journal mode. Every
 * {@link #getConnection()} opens a new connection (callers close it), so concurrent writers wait
 * on the busy timeout instead of failing at once.
 */
public final class SQLiteProvider implements DatabaseProvider {

    private static final String DRIVER = "org.sqlite.JDBC";
    /** Milliseconds a connection waits for a lock held by another connection. */
    private static final String BUSY_TIMEOUT_MS = "5000";

    private final NxAuctionHouse plugin;
    private final ConfigManager config;
    private final PluginLogger logger;

    private volatile String url;
    private volatile boolean healthy;

    public SQLiteProvider(NxAuctionHouse plugin, ConfigManager config, PluginLogger logger) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.config = Objects.requireNonNull(config, "config");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Creates the data folder and database file, switches the file to WAL and runs the schema
     * migrations. The provider is healthy only once all of that has succeeded.
     */
    @Override
    public void initialize() throws Exception {
        File folder = plugin.getDataFolder();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create data folder " + folder.getAbsolutePath());
        }
        File file = new File(folder, config.getString("database.sqlite.file", "nxauctionhouse.db"));
        Class.forName(DRIVER);
        this.url = "jdbc:sqlite:" + file.getAbsolutePath().replace("\\", "/");

        // The journal mode is stored in the database file, so setting it once covers every
        // later connection.
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            stmt.execute("PRAGMA journal_mode=WAL");
        }
        new MigrationManager(this).migrate();

        healthy = true;
        logger.info("[NxAH][Database] SQLite database ready: {}", file.getAbsolutePath());
    }

    /** Opens a new connection with the busy timeout set; the caller closes it. */
    @Override
    public Connection getConnection() throws SQLException {
        Properties props = new Properties();
        props.setProperty("busy_timeout", BUSY_TIMEOUT_MS);
        return DriverManager.getConnection(url, props);
    }

    @Override
    public boolean isHealthy() {
        return healthy;
    }

    /** Marks the provider unhealthy; it holds no open connection of its own. */
    @Override
    public void shutdown() {
        healthy = false;
    }

    @Override
    public String getType() {
        return "sqlite";
    }
}
