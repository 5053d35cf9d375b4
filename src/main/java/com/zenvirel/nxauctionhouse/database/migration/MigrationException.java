package com.zenvirel.nxauctionhouse.database.migration;

/**
 * Thrown when a schema migration or a WAL checkpoint fails; the cause is the underlying
 * SQLException.
 */
public final class MigrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
