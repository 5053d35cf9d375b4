package com.zenvirel.nxauctionhouse.transaction;

/**
 * Status of a transaction record.
 */
public enum TransactionStatus {
    /**
     * ROLLED_BACK is only set after FAILED, and only when the rollback ran without throwing.
     */
    PENDING,
    COMPLETED,
    FAILED,
    ROLLED_BACK
}
