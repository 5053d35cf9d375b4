package com.zenvirel.nxauctionhouse.metrics;

/**
 * Runtime counters kept by {@link MetricsService}.
 */
public enum MetricKey {
    LISTING_CREATED,
    LISTING_SOLD,
    LISTING_CANCELLED,
    LISTING_EXPIRED,
    TRANSACTION_FAILED,
    RETURN_CREATED,
    /** Database operations timed through {@link MetricsService#recordDbOp(long)}. */
    DB_OP_COUNT
}
