package com.zenvirel.nxauctionhouse.auctionhouse.payout;

/**
 * Lifecycle states for a payout queue entry.
 *
 * <ul>
 *   <li>{@link #PENDING} — queued, waiting for the processor.</li>
 *   <li>{@link #IN_PROGRESS} — claimed by the processor; transitions to
 *       COMPLETED, back to PENDING, or to FAILED after the deposit attempt.
 *       Rows left in this state are reset by
 *       {@link PayoutService#recoverStuck()}.</li>
 *   <li>{@link #COMPLETED} — seller was credited successfully.</li>
 *   <li>{@link #FAILED} — permanent failure after MAX_RETRIES delivery attempts.</li>
 * </ul>
 */
public enum PayoutStatus {
    /**
     * Names are stored as strings in the status column, and the COMPLETE statement uses the
     * literal 'COMPLETED'. Renaming any constant breaks rows already stored.
     */
    PENDING,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
