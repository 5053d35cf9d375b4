/*
 * Reads and writes payout queue rows with fixed SQL strings. UUIDs and statuses are turned into
 * text on the way in and back into a PayoutEntry by mapRow on the way out. insertPending creates
 * each row as PENDING with zero retries, and the update methods move a row between statuses by its
 * id. findByStatus and countByStatus select by status name, so stored status text must match the
 * enum constant names for mapRow's valueOf to succeed.
 */
package com.zenvirel.nxauctionhouse.auctionhouse.payout;

import com.zenvirel.nxauctionhouse.database.DatabaseManager;
import com.zenvirel.nxauctionhouse.database.repository.BaseRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Data-access object for the {@code nx_payout_queue} table.
 */
public final class PayoutQueueRepository extends BaseRepository<PayoutEntry> {

    private static final String INSERT =
            "INSERT INTO nx_payout_queue (id, seller_uuid, amount, listing_id, status, retry_count, created_at) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?)";
    private static final String FIND_BY_STATUS =
            "SELECT * FROM nx_payout_queue WHERE status = ? ORDER BY created_at ASC";
    private static final String UPDATE_STATUS =
            "UPDATE nx_payout_queue SET status = ? WHERE id = ?";
    /**
     * retry_count is raised inside the database rather than written from the entry's in-memory
     * count, so the update does not depend on a stale snapshot.
     */
    private static final String UPDATE_STATUS_AND_RETRY =
            "UPDATE nx_payout_queue SET status = ?, retry_count = retry_count + 1 WHERE id = ?";
    /**
     * The status is written as a literal, which must stay equal to PayoutStatus.COMPLETED.name()
     * for findByStatus and mapRow to read these rows back.
     */
    private static final String COMPLETE =
            "UPDATE nx_payout_queue SET status = 'COMPLETED', completed_at = ? WHERE id = ?";
    private static final String DELETE_BY_ID =
            "DELETE FROM nx_payout_queue WHERE id = ?";
    private static final String COUNT_BY_STATUS =
            "SELECT COUNT(*) FROM nx_payout_queue WHERE status = ?";

    public PayoutQueueRepository(DatabaseManager db) {
        super(db);
    }

    /**
     * Inserts a new payout record with {@link PayoutStatus#PENDING}.
     *
     * @param sellerUuid recipient of the funds
     * @param amount     amount to credit
     * @param listingId  source listing (may be {@code null})
     * @return generated payout UUID
     */
    public UUID insertPending(UUID sellerUuid, double amount, UUID listingId) throws SQLException {
        Objects.requireNonNull(sellerUuid, "sellerUuid");
        // The id is created here rather than by the database, so it can be returned without
        // reading back generated keys.
        UUID id = UUID.randomUUID();
        // Arguments follow the placeholder order of INSERT. completed_at is left out of the column
        // list, so a new row is given no completion time here.
        execute(INSERT,
                id.toString(),
                sellerUuid.toString(),
                amount,
                listingId != null ? listingId.toString() : null,
                PayoutStatus.PENDING.name(),
                0,
                System.currentTimeMillis());
        return id;
    }

    /**
     * Returns all payout rows with the given status, ordered by creation time.
     */
    public List<PayoutEntry> findByStatus(PayoutStatus status) throws SQLException {
        Objects.requireNonNull(status, "status");
        // The ORDER BY returns rows oldest first, so callers see payouts in the order they were
        // queued.
        return query(FIND_BY_STATUS, this::mapRow, status.name());
    }

    /** Transitions a payout to the given status. */
    public void updateStatus(UUID id, PayoutStatus status) throws SQLException {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(status, "status");
        execute(UPDATE_STATUS, status.name(), id.toString());
    }

    /** Transitions status and increments retry_count atomically (single SQL statement). */
    public void updateStatusAndIncrementRetry(UUID id, PayoutStatus status) throws SQLException {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(status, "status");
        execute(UPDATE_STATUS_AND_RETRY, status.name(), id.toString());
    }

    /** Marks a payout as successfully delivered. */
    public void complete(UUID id, long completedAt) throws SQLException {
        Objects.requireNonNull(id, "id");
        // completedAt comes first because it fills the first placeholder of COMPLETE, and id fills
        // the second.
        execute(COMPLETE, completedAt, id.toString());
    }

    /** Deletes a payout row. */
    public void deleteById(UUID id) throws SQLException {
        Objects.requireNonNull(id, "id");
        execute(DELETE_BY_ID, id.toString());
    }

    /** Returns the count of payouts in a given status. */
    public long countByStatus(PayoutStatus status) throws SQLException {
        Objects.requireNonNull(status, "status");
        return queryScalar(COUNT_BY_STATUS, status.name());
    }

    // ------------------------------------------------------------------
    // Private helpers
    // ------------------------------------------------------------------

    private PayoutEntry mapRow(ResultSet rs) throws SQLException {
        // listing_id may be NULL, as insertPending allows, so it is parsed only when present.
        String listingIdStr  = rs.getString("listing_id");
        // getLong returns 0 for SQL NULL, so wasNull is checked right after it to tell a missing
        // completion time from a time of 0. This check must directly follow this getLong call,
        // because wasNull refers to the last column read.
        long   completedAtRaw = rs.getLong("completed_at");
        Long   completedAt   = rs.wasNull() ? null : Long.valueOf(completedAtRaw);
        return new PayoutEntry(
                UUID.fromString(rs.getString("id")),
                UUID.fromString(rs.getString("seller_uuid")),
                rs.getDouble("amount"),
                listingIdStr != null ? UUID.fromString(listingIdStr) : null,
                PayoutStatus.valueOf(rs.getString("status")),
                rs.getInt("retry_count"),
                rs.getLong("created_at"),
                completedAt
        );
    }
}
