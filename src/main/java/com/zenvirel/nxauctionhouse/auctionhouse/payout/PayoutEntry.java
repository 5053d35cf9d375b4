/*
 * Holds one payout queue row as mapped by PayoutQueueRepository. Every field is final and set once
 * in the constructor, so a later status change in the table is seen only by mapping the row again.
 */
package com.zenvirel.nxauctionhouse.auctionhouse.payout;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable snapshot of a row in {@code nx_payout_queue}.
 */
public final class PayoutEntry {

    private final UUID id;
    private final UUID sellerUuid;
    private final double amount;
    private final UUID listingId;
    private final PayoutStatus status;
    private final int retryCount;
    private final long createdAt;
    /**
     * Boxed so that a row with no completion time can be held as null; mapRow maps a SQL NULL here
     * to null rather than to 0.
     */
    private final Long completedAt;

    public PayoutEntry(UUID id, UUID sellerUuid, double amount, UUID listingId,
                       PayoutStatus status, int retryCount, long createdAt, Long completedAt) {
        this.id          = Objects.requireNonNull(id, "id");
        this.sellerUuid  = Objects.requireNonNull(sellerUuid, "sellerUuid");
        this.amount      = amount;
        // Not null-checked, unlike id, sellerUuid and status, because a payout need not come from
        // a listing.
        this.listingId   = listingId;
        this.status      = Objects.requireNonNull(status, "status");
        this.retryCount  = retryCount;
        this.createdAt   = createdAt;
        this.completedAt = completedAt;
    }

    public UUID getId()            { return id; }
    public UUID getSellerUuid()    { return sellerUuid; }
    public double getAmount()      { return amount; }
    public UUID getListingId()     { return listingId; }
    public PayoutStatus getStatus(){ return status; }
    public int getRetryCount()     { return retryCount; }
    public long getCreatedAt()     { return createdAt; }
    public Long getCompletedAt()   { return completedAt; }
}
