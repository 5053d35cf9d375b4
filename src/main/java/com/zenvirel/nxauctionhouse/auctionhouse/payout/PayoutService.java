package com.zenvirel.nxauctionhouse.auctionhouse.payout;

import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.integrations.economy.EconomyProvider;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Manages the seller payout reliability queue.
 *
 * <p>When a listing sells, a pending payout is queued. {@link #processPending()}
 * works through the queue by crediting sellers via the active {@link EconomyProvider}.
 *
 * <p>Because entries are stored in the database, they survive a restart between
 * queuing and processing. {@link #recoverStuck()} resets any
 * {@link PayoutStatus#IN_PROGRESS} rows that were interrupted.
 *
 * @see PayoutQueueRepository
 * @see PayoutStatus
 */
public final class PayoutService {

    /** Maximum delivery attempts before a payout is moved permanently to FAILED. */
    public static final int MAX_RETRIES = 5;

    private final PayoutQueueRepository repository;
    private final PluginLogger          logger;

    /**
     * Not final and may be null. While it is null, processPending does nothing and rows stay
     * PENDING.
     */
    private EconomyProvider economy;

    public PayoutService(PayoutQueueRepository repository, PluginLogger logger) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.logger     = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Sets the economy provider used for depositing seller funds.
     *
     * @param economyProvider the active economy provider; while {@code null},
     *                        pending payouts are not processed
     * @return {@code this}, for chaining
     */
    public PayoutService withEconomy(EconomyProvider economyProvider) {
        this.economy = economyProvider;
        return this;
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Public API
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Queues a new payout for a seller after a successful listing sale, or for a buyer whose
     * refund could not be deposited.
     *
     * <p>Failures are logged and reported by the result, not re-thrown.
     *
     * @param sellerUuid  the seller to credit
     * @param amount      the amount to credit
     * @param listingId   the ID of the sold listing
     * @return {@code true} once the payout is stored; {@code false} if the insert failed
     */
    public boolean queuePayout(UUID sellerUuid, double amount, UUID listingId) {
        Objects.requireNonNull(sellerUuid, "sellerUuid");
        try {
            UUID id = repository.insertPending(sellerUuid, amount, listingId);
            logger.info("[Payout] Queued payout {} for seller {} amount {} (listing {})", id, sellerUuid, amount, listingId);
            return true;
        } catch (SQLException ex) {
            // The insert is not retried. The caller is told, so that the sale can be rolled back.
            logger.error("[NxAH][Payout] CRITICAL: Failed to queue payout for seller {} amount {}: {}",
                    sellerUuid, amount, ex.getMessage());
            return false;
        }
    }

    /**
     * Processes all {@link PayoutStatus#PENDING} payouts.
     *
     * <p>Each payout is attempted once per call. On success it is marked
     * {@link PayoutStatus#COMPLETED}; on failure it returns to
     * {@link PayoutStatus#PENDING} with an incremented retry count, or
     * {@link PayoutStatus#FAILED} once {@link #MAX_RETRIES} attempts are reached.
     */
    public void processPending() {
        // With no provider, nothing is claimed, so no row is moved to IN_PROGRESS.
        if (economy == null) return;

        List<PayoutEntry> pending;
        try {
            pending = repository.findByStatus(PayoutStatus.PENDING);
        } catch (SQLException ex) {
            logger.error("[Payout] Error fetching pending payouts: {}", ex.getMessage());
            return;
        }

        // Entries are handled one at a time. processEntry catches its own SQL errors, so one bad
        // row does not stop the rest.
        for (PayoutEntry entry : pending) {
            processEntry(entry);
        }

        if (!pending.isEmpty()) {
            logger.debug("[Payout] Processed {} pending payout(s).", pending.size());
        }
    }

    /**
     * Resets any {@link PayoutStatus#IN_PROGRESS} payouts to {@link PayoutStatus#PENDING},
     * recovering payouts that were interrupted while in flight.
     */
    public void recoverStuck() {
        // An SQL error stops the loop. Rows already reset stay PENDING, and the remaining ones
        // stay IN_PROGRESS.
        try {
            List<PayoutEntry> stuck = repository.findByStatus(PayoutStatus.IN_PROGRESS);
            for (PayoutEntry entry : stuck) {
                repository.updateStatus(entry.getId(), PayoutStatus.PENDING);
                logger.info("[Payout] Reset stuck IN_PROGRESS payout {} for seller {} to PENDING.",
                        entry.getId(), entry.getSellerUuid());
            }
            if (!stuck.isEmpty()) {
                logger.info("[Payout] Reset {} stuck payout(s) to PENDING.", stuck.size());
            }
        } catch (SQLException ex) {
            logger.error("[Payout] Error recovering stuck payouts: {}", ex.getMessage());
        }
    }

    /**
     * Returns the number of payouts currently in a given status, or {@code -1} on SQL error.
     */
    public long countByStatus(PayoutStatus status) {
        try {
            return repository.countByStatus(status);
        } catch (SQLException ex) {
            logger.error("[Payout] Error counting payouts with status {}: {}", status, ex.getMessage());
            // -1 separates a query failure from a real count of zero.
            return -1;
        }
    }

    /**
     * Returns all payout entries with the given status.
     *
     * @param status the status filter
     * @return list of matching entries (empty on SQL error)
     */
    public List<PayoutEntry> findByStatus(PayoutStatus status) {
        try {
            return repository.findByStatus(status);
        } catch (SQLException ex) {
            logger.error("[Payout] Error listing payouts: {}", ex.getMessage());
            // An empty list here looks the same as having no matching rows.
            return Collections.emptyList();
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Private helpers
    // ──────────────────────────────────────────────────────────────────────────

    private void processEntry(PayoutEntry entry) {
        // Claim the entry before attempting delivery.
        try {
            // If the claim fails, no deposit is attempted and the row keeps its previous status.
            repository.updateStatus(entry.getId(), PayoutStatus.IN_PROGRESS);
        } catch (SQLException ex) {
            logger.warn("[Payout] Could not claim payout {}: {}", entry.getId(), ex.getMessage());
            return;
        }

        boolean deposited = economy.deposit(entry.getSellerUuid(), entry.getAmount());

        if (deposited) {
            try {
                repository.complete(entry.getId(), System.currentTimeMillis());
                logger.info("[Payout] Delivered payout {} to seller {} amount {}.",
                        entry.getId(), entry.getSellerUuid(), entry.getAmount());
            } catch (SQLException ex) {
                // The row is left IN_PROGRESS, and recoverStuck puts it back to PENDING at the next
                // start, which would pay the seller again. The deposit is therefore taken back.
                logger.error("[Payout] Deposit succeeded but failed to mark {} COMPLETED: {}",
                        entry.getId(), ex.getMessage());
                if (economy.withdraw(entry.getSellerUuid(), entry.getAmount())) {
                    logger.warn("[Payout] Took back the deposit of payout {}; it is paid once it is PENDING again.",
                            entry.getId());
                } else {
                    logger.error("[NxAH][Payout] CRITICAL: Could not take back the deposit of payout {}; "
                            + "the seller may be paid twice.", entry.getId());
                }
            }
        } else {
            // Computed from the snapshot read in processPending. With MAX_RETRIES 5, an entry at
            // retryCount 4 gives nextRetry 5 and becomes FAILED; one at 0 gives 1 and returns to
            // PENDING. That allows 5 failed attempts in total.
            int nextRetry = entry.getRetryCount() + 1;
            PayoutStatus nextStatus = nextRetry >= MAX_RETRIES ? PayoutStatus.FAILED : PayoutStatus.PENDING;
            try {
                repository.updateStatusAndIncrementRetry(entry.getId(), nextStatus);
                logger.warn("[Payout] Deposit failed for payout {} seller {} (attempt {}/{}). Status \u2192 {}.",
                        entry.getId(), entry.getSellerUuid(), nextRetry, MAX_RETRIES, nextStatus);
            } catch (SQLException ex) {
                // If this update fails, the row stays IN_PROGRESS and its retry count is
                // unchanged.
                logger.error("[Payout] Failed to update status after delivery failure for {}: {}",
                        entry.getId(), ex.getMessage());
            }
        }
    }
}
