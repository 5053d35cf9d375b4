package com.zenvirel.nxauctionhouse.auctionhouse.model;

/**
 * Auction listing lifecycle states.
 *
 * <p>Terminal states: {@link #SOLD}, {@link #CANCELLED}, {@link #RETURNED}.
 */
public enum ListingStatus {

    /** Listing is live and purchasable. */
    ACTIVE,

    /** Listing was purchased. */
    SOLD,

    /** Listing was cancelled before purchase. */
    CANCELLED,

    /**
     * Listing reached its expiry timestamp without purchase.
     */
    EXPIRED,

    /**
     * Item has been delivered back to the seller.
     */
    RETURNED;

    /**
     * Returns true if this status is a terminal state.
     */
    public boolean isTerminal() {
        // EXPIRED is not counted as terminal, yet it is neither purchaseable nor cancellable.
        return this == SOLD || this == CANCELLED || this == RETURNED;
    }

    /**
     * Returns true if this status allows purchase attempts.
     * Only ACTIVE listings are purchaseable.
     */
    public boolean isPurchaseable() {
        return this == ACTIVE;
    }

    /**
     * Returns true if this status allows cancellation.
     * Only ACTIVE listings may be cancelled.
     */
    public boolean isCancellable() {
        return this == ACTIVE;
    }
}
