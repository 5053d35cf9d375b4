package com.zenvirel.nxauctionhouse.database.providers;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zenvirel.nxauctionhouse.NxAuctionHouse;
import com.zenvirel.nxauctionhouse.core.config.ConfigManager;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.database.DatabaseProvider;
import com.zenvirel.nxauctionhouse.database.migration.MigrationManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

/**
 * MySQL / MariaDB backend: a HikariCP pool over the MariaDB driver, configured from
 * {@code database.mysql}. Connections come from the pool and go back to it when closed.
 */
public final class MySQLProvider implements DatabaseProvider {

    private static final String DRIVER = "org.mariadb.jdbc.Driver";
    private static final long CONNECTION_TIMEOUT_MS = 10_000L;

    private final ConfigManager config;
    private final PluginLogger logger;

    private volatile HikariDataSource dataSource;
    private volatile boolean healthy;

    /** The plugin is not needed by this backend; it is taken to match {@link SQLiteProvider}. */
    public MySQLProvider(NxAuctionHouse plugin, ConfigManager config, PluginLogger logger) {
        Objects.requireNonNull(plugin, "plugin");
        this.config = Objects.requireNonNull(config, "config");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Opens the pool (which fails at once when the server cannot be reached or refuses the
     * credentials) and runs the schema migrations. On any failure the pool is closed again and
     * the exception is rethrown, so nothing is left half-started.
     */
    @Override
    public void initialize() throws Exception {
        String host = config.getString("database.mysql.host", "localhost");
        int port = config.getInt("database.mysql.port", 3306);
        String database = config.getString("database.mysql.database", "nxauctionhouse");

        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("NxAH-Pool");
        hikari.setDriverClassName(DRIVER);
        hikari.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + database);
        hikari.setUsername(config.getString("database.mysql.username", ""));
        hikari.setPassword(config.getString("database.mysql.password", ""));
        hikari.setMaximumPoolSize(config.getInt("database.mysql.pool.maximum-pool-size", 10));
        hikari.setConnectionTimeout(CONNECTION_TIMEOUT_MS);

        dataSource = new HikariDataSource(hikari);
        try {
            new MigrationManager(this).migrate();
        } catch (Exception ex) {
            dataSource.close();
            throw ex;
        }

        healthy = true;
        logger.info("[NxAH][Database] MariaDB pool ready: {}:{}/{}", host, port, database);
    }

    /** Borrows a pooled connection; closing it returns it to the pool. */
    @Override
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public boolean isHealthy() {
        return healthy;
    }

    /** Marks the provider unhealthy and closes the pool. */
    @Override
    public void shutdown() {
        healthy = false;
        if (dataSource != null) {
            dataSource.close();
        }
    }

    @Override
    public String getType() {
        return "mysql";
    }
}
