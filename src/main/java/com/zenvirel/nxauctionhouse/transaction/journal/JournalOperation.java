package com.zenvirel.nxauctionhouse.transaction.journal;

/**
 * Operation types tracked in the journal.
 */
public enum JournalOperation {
    /**
     * Stored by name() and read back with valueOf in mapRow. Renaming or removing a constant makes
     * existing rows fail to map with IllegalArgumentException.
     */
    BUY,
    SELL,
    CANCEL,
    RETURN
}
