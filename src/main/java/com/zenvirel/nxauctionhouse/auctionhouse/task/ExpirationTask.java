/*
 * Wraps purgeExpiredListings in a Runnable and turns any exception it throws into a logged error
 * instead of letting it escape run.
 */
package com.zenvirel.nxauctionhouse.auctionhouse.task;

import com.zenvirel.nxauctionhouse.auctionhouse.service.ListingService;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;

import java.util.Objects;

/**
 * Runs the expired-listing purge of the listing service and logs any failure.
 */
public final class ExpirationTask implements Runnable {

    private final ListingService listingService;
    private final PluginLogger logger;

    public ExpirationTask(ListingService listingService, PluginLogger logger) {
        this.listingService = Objects.requireNonNull(listingService, "listingService");
        this.logger         = Objects.requireNonNull(logger, "logger");
    }

    @Override
    public void run() {
        // Only the exception message reaches the logger, not the stack trace; Errors are not
        // caught.
        try {
            listingService.purgeExpiredListings();
        } catch (Exception ex) {
            // Errors are logged, never rethrown
            logger.error("[ExpirationTask] Unhandled error during expiry sweep: {}", ex.getMessage());
        }
    }
}
