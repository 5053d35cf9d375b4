package com.zenvirel.nxauctionhouse.transaction;

import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Atomic transaction executor.
 *
 * Provides:
 * - Persisted transaction records with status tracking
 * - Failure rollback via compensating calls
 * - Per-player locking to prevent concurrent transactions
 *
 * Usage pattern:
 *   TransactionResult result = transactionManager.execute(
 *       TransactionType.AUCTION_PURCHASE,
 *       buyerUuid,
 *       sellerUuid,
 *       price,
 *       "Listing #" + listingId,
 *       tx -> { // callback that performs the actual economy operation },
 *       rollback
 *   );
 */
public final class TransactionManager {

    private final DatabaseManager db;
    private final PluginLogger logger;

    private static final String INSERT_TX =
            "INSERT INTO nx_transactions (id, type, initiator, counterparty, amount, item_description, status, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String UPDATE_TX_STATUS = """
            UPDATE nx_transactions SET status = ?, completed_at = ? WHERE id = ?""";

    // Per-player transaction locks to prevent concurrent market actions
    private final Map<UUID, ReentrantLock> playerLocks
            = new ConcurrentHashMap<>();

    public TransactionManager(DatabaseManager db, PluginLogger logger) {
        this.db = Objects.requireNonNull(db, "db");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Execute an atomic economy transaction.
     *
     * @param type          The type of transaction.
     * @param initiator     Player who initiates the action.
     * @param counterparty  Counterparty (nullable).
     * @param amount        Money amount involved.
     * @param itemDesc      Human-readable item description.
     * @param callback      Callback that performs the actual economy operation.
     * @param rollback      Callback to undo changes if the main callback fails.
     * @param <T>           Return type from callback.
     * @return TransactionResult with success/failure and optional value.
     */
    public <T> TransactionResult<T> execute(TransactionType type, UUID initiator,
                                              UUID counterparty, double amount,
                                              String itemDesc,
                                              TransactionCallback<T> callback,
                                              Runnable rollback) {

        // If initiator equals counterparty, both variables hold the same ReentrantLock. It is
        // locked twice, reaching hold count 2, and releaseLocks unlocks it twice, so the counts
        // stay balanced.
        ReentrantLock lock = getOrCreateLock(initiator);
        ReentrantLock counterpartyLock = counterparty != null ? getOrCreateLock(counterparty) : null;
        acquireLocks(lock, counterpartyLock, initiator, counterparty);

        try {
            // Create the transaction record
            Transaction tx = new Transaction(type, initiator, counterparty, amount, itemDesc);
            // Sits outside the inner try. A failed insert throws IllegalStateException straight to
            // the caller, and neither the callback nor the rollback runs. The finally block still
            // releases the locks.
            persistPending(tx);

            // Execute the actual operation
            try {
                T result = callback.execute(tx);
                // updateStatus only logs SQL errors. A successful callback is therefore reported
                // as success even if the COMPLETED update never reaches the row.
                markComplete(tx);
                return TransactionResult.success(result, tx);
            } catch (Exception ex) {
                logger.error("[NxAH][Transaction] Transaction {} failed: {}", tx.getId(), ex.getMessage());
                tx.setFailureReason(ex.getMessage());
                // FAILED is written before the rollback runs. If the rollback throws, the row
                // stays FAILED and only the CRITICAL log records it.
                markFailed(tx);

                // Rollback compensating transaction
                if (rollback != null) {
                    try {
                        rollback.run();
                        tx.setStatus(TransactionStatus.ROLLED_BACK);
                        updateStatus(tx.getId().toString(), TransactionStatus.ROLLED_BACK.name());
                    } catch (Exception rollbackEx) {
                        logger.error("[NxAH][Transaction] CRITICAL: Rollback failed for tx {}: {}",
                                tx.getId(), rollbackEx.getMessage());
                    }
                }
                // failure(String, Transaction) rejects a null message, so an exception without a
                // message is reported as "Internal error".
                return TransactionResult.failure(ex.getMessage() != null
                        ? ex.getMessage() : "Internal error", tx);
            }
        } finally {
            releaseLocks(lock, counterpartyLock);
        }
    }

    /**
     * Simplified transaction for operations without a counterparty.
     */
    public <T> TransactionResult<T> execute(TransactionType type, UUID initiator,
                                              double amount, String itemDesc,
                                              TransactionCallback<T> callback,
                                              Runnable rollback) {
        // Passing a null counterparty means only the initiator's lock is taken.
        return execute(type, initiator, null, amount, itemDesc, callback, rollback);
    }

    /** Shutdown cleanup. */
    public void shutdown() {
        // Clearing the map does not release locks that running transactions hold. After it,
        // isLocked returns false, and the next call for the same player creates a fresh lock.
        int count = playerLocks.size();
        playerLocks.clear();
        logger.debug("TransactionManager shut down. {} lock entries cleared.", count);
    }

    /** Check if a player is currently involved in a transaction. */
    public boolean isLocked(UUID playerUuid) {
        ReentrantLock lock = playerLocks.get(playerUuid);
        // This is a snapshot, and the lock may be taken or released right after it returns.
        return lock != null && lock.isLocked();
    }

    // ---- Internal ----

    private ReentrantLock getOrCreateLock(UUID uuid) {
        // The lock is fair, so waiting threads acquire it in arrival order. Entries are removed
        // only by shutdown, so the map keeps one entry per distinct player seen.
        return playerLocks.computeIfAbsent(uuid, k -> new ReentrantLock(true));
    }

    /**
     * Always acquire locks in UUID-sorted order to prevent deadlocks.
     * If counterparty is null, skip it.
     */
    private void acquireLocks(ReentrantLock primary, ReentrantLock secondary,
                               UUID primaryId, UUID secondaryId) {
        if (secondary == null) {
            primary.lock();
            return;
        }
        // Sort to prevent deadlock
        if (primaryId.compareTo(secondaryId) < 0) {
            primary.lock();
            secondary.lock();
        } else {
            secondary.lock();
            primary.lock();
        }
    }

    private void releaseLocks(ReentrantLock primary, ReentrantLock secondary) {
        try {
            primary.unlock();
        } finally {
            if (secondary != null && secondary.isHeldByCurrentThread()) {
                secondary.unlock();
            }
        }
    }

    private void persistPending(Transaction tx) {
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(INSERT_TX)) {
            stmt.setString(1, tx.getId().toString());
            stmt.setString(2, tx.getType().name());
            stmt.setString(3, tx.getInitiator().toString());
            // A missing counterparty is written as SQL NULL. created_at below is epoch
            // milliseconds.
            stmt.setString(4, tx.getCounterparty() != null ? tx.getCounterparty().toString() : null);
            stmt.setDouble(5, tx.getAmount());
            stmt.setString(6, tx.getItemDescription());
            stmt.setString(7, TransactionStatus.PENDING.name());
            stmt.setLong(8, tx.getCreatedAt().toEpochMilli());
            stmt.executeUpdate();
        } catch (SQLException ex) {
            logger.error("[NxAH][Transaction] Failed to persist transaction {}: {}", tx.getId(), ex.getMessage());
            // The operation does not run without a persisted record.
            throw new IllegalStateException("Cannot start transaction: DB write failed.", ex);
        }
    }

    private void markComplete(Transaction tx) {
        tx.setStatus(TransactionStatus.COMPLETED);
        updateStatus(tx.getId().toString(), TransactionStatus.COMPLETED.name());
    }

    private void markFailed(Transaction tx) {
        tx.setStatus(TransactionStatus.FAILED);
        updateStatus(tx.getId().toString(), TransactionStatus.FAILED.name());
    }

    private void updateStatus(String txId, String status) {
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(UPDATE_TX_STATUS)) {
            stmt.setString(1, status);
            // completed_at is set on every status change, including FAILED and ROLLED_BACK. So it
            // records the last status change, not only completion.
            stmt.setLong(2, System.currentTimeMillis());
            stmt.setString(3, txId);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            // The error is logged and not rethrown, so the in-memory status can differ from the
            // stored row.
            logger.error("[NxAH][Transaction] Failed to update transaction {} status to {}: {}",
                    txId, status, ex.getMessage());
        }
    }

    /**
     * Functional callback for the actual economy operation.
     *
     * @param <T> The result type this callback produces.
     */
    @FunctionalInterface
    public interface TransactionCallback<T> {
        /**
         * Execute the economy operation.
         *
         * @param transaction The transaction context.
         * @return Result value.
         * @throws Exception if the operation fails.
         */
        T execute(Transaction transaction) throws Exception;
    }
}
