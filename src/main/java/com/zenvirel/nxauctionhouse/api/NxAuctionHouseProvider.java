package com.zenvirel.nxauctionhouse.api;

/**
 * Static access point for external plugins to obtain the {@link NxAuctionHouseAPI}.
 *
 * <p><b>Usage (soft-depend pattern in external plugins):</b>
 * <pre>{@code
 * if (NxAuctionHouseProvider.isAvailable()) {
 *     NxAuctionHouseAPI api = NxAuctionHouseProvider.get();
 *     api.getPlayerListings(uuid).thenAccept(listings -> { ... });
 * }
 * }</pre>
 *
 * <p>The API is registered by {@link com.zenvirel.nxauctionhouse.NxAuctionHouse#onEnable()}
 * and unregistered in {@link com.zenvirel.nxauctionhouse.NxAuctionHouse#onDisable()}.
 * While it is not registered, {@link #getOrNull()} returns {@code null} and
 * {@link #get()} throws.
 */
public final class NxAuctionHouseProvider {

    /**
     * This is a single static slot, so at most one API instance is held at a time.
     */
    private static NxAuctionHouseAPI api;

    private NxAuctionHouseProvider() {
        // The constructor throws so that even reflective instantiation fails.
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Returns the registered {@link NxAuctionHouseAPI} instance.
     *
     * @throws IllegalStateException if the API is not registered
     */
    public static NxAuctionHouseAPI get() {
        if (api == null) {
            throw new IllegalStateException(
                "NxAuctionHouseAPI is not available. Is NxAuctionHouse enabled?");
        }
        return api;
    }

    /**
     * Returns the registered API instance, or {@code null} if not yet available.
     * Safe to call during soft-depend checks.
     */
    public static NxAuctionHouseAPI getOrNull() {
        return api;
    }

    /**
     * Returns {@code true} if the API has been registered.
     */
    public static boolean isAvailable() {
        return api != null;
    }

    // -------------------------------------------------------------------------
    // Registration — called by the NxAuctionHouse main class
    // -------------------------------------------------------------------------

    public static void register(NxAuctionHouseAPI instance) {
        // A second register() without an unregister() in between throws. During onEnable this
        // sends the plugin down the disable path.
        if (api != null) {
            throw new IllegalStateException("API is already registered.");
        }
        api = instance;
    }

    public static void unregister() {
        // This always clears the slot, even when nothing was registered. References obtained
        // earlier from get() stay in the caller's hands.
        api = null;
    }
}
