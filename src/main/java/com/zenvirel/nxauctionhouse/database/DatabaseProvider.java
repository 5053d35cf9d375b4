package com.zenvirel.nxauctionhouse.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Backend contract behind DatabaseManager. Callers own each connection from getConnection() and
 * must close it. "sqlite" is matched exactly by DatabaseManager.
 */
public interface DatabaseProvider {

    /**
     * Initialize the database.
     */
    void initialize() throws Exception;

    /**
     * Acquire a connection; close it when done.
     */
    Connection getConnection() throws SQLException;

    /**
     * Check if the database is in a healthy state.
     */
    boolean isHealthy();

    /**
     * Shutdown this provider.
     */
    void shutdown();

    /**
     * Returns the provider type, e.g. {@code sqlite}.
     */
    String getType();
}
