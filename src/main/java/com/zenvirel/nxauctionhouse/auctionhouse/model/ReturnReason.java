package com.zenvirel.nxauctionhouse.auctionhouse.model;

/**
 * Reason an item is being returned to its seller.
 */
public enum ReturnReason {

    /** Listing reached its expiry timestamp without a buyer. */
    EXPIRED,

    /** Listing was cancelled before any purchase. */
    CANCELLED,

    /** Delivery of the item failed. */
    FAILED_DELIVERY;
}
