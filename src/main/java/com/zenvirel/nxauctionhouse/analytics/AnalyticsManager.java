package com.zenvirel.nxauctionhouse.analytics;

/**
 * Market snapshot recording. Currently does nothing.
 */
public final class AnalyticsManager {

    /**
     * This has an empty body, so calling it has no effect on any state.
     */
    public void recordSnapshot() {}
}
