package com.zenvirel.nxauctionhouse.transaction.journal;

/**
 * Lifecycle status for a journal entry.
 */
public enum JournalStatus {
    /**
     * Stored by name() and read back with valueOf, just like the operation. Unlike
     * TransactionStatus, it has no rolled-back state.
     */
    PENDING,
    COMPLETED,
    FAILED
}
