/*
 * Keeps a journal row for each buy, sell, cancel or return, so that unfinished operations can be
 * listed later. beginEntry inserts a PENDING row under a fresh random id and returns that id. The
 * caller runs its operation and then passes the id to completeEntry or failEntry, which rewrite
 * only the status column. countByStatus and findByStatus read rows back, and findByStatus maps
 * each one through mapRow into an immutable JournalEntry, oldest first. All SQL runs through the
 * execute, queryScalar and query helpers inherited from BaseRepository.
 */
package com.zenvirel.nxauctionhouse.transaction.journal;

import com.zenvirel.nxauctionhouse.database.DatabaseManager;
import com.zenvirel.nxauctionhouse.database.repository.BaseRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Transaction journal for recovery and audit trail.
 *
 * Flow:
 * 1. beginEntry() → INSERT PENDING row
 * 2. The recorded operation runs
 * 3. completeEntry() → UPDATE to COMPLETED
 * 4. failEntry() → UPDATE to FAILED
 */
public final class TransactionJournalRepository extends BaseRepository<TransactionJournalRepository.JournalEntry> {

    /**
     * The six placeholders follow this column order, and beginEntry passes its arguments in the
     * same order, with the listing id possibly null.
     */
    private static final String INSERT_ENTRY =
            "INSERT INTO nx_transaction_journal (id, listing_id, player_uuid, operation, status, created_at) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Changes only status; created_at and the other columns keep their inserted values, and an id
     * with no row matches nothing.
     */
    private static final String UPDATE_STATUS = """
            UPDATE nx_transaction_journal SET status = ? WHERE id = ?""";

    private static final String COUNT_BY_STATUS = """
            SELECT COUNT(*) FROM nx_transaction_journal WHERE status = ?""";

    /**
     * Sorts by created_at, which beginEntry writes as epoch milliseconds from
     * System.currentTimeMillis.
     */
    private static final String FIND_BY_STATUS = """
            SELECT * FROM nx_transaction_journal WHERE status = ? ORDER BY created_at ASC""";

    public TransactionJournalRepository(DatabaseManager db) {
        super(db);
    }

    /**
     * Begin a journal entry as PENDING.
     *
     * @param listingId  The listing involved (nullable).
     * @param playerUuid The player performing the operation.
     * @param operation  The operation type.
     * @return The entry ID for tracking and later completion.
     */
    public UUID beginEntry(UUID listingId, UUID playerUuid, JournalOperation operation)
            throws SQLException {
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(operation, "operation");

        // The id is created here and not by the database, so the caller must keep the returned
        // value to complete or fail the entry later.
        UUID entryId = UUID.randomUUID();
        execute(INSERT_ENTRY,
                entryId.toString(),
                listingId != null ? listingId.toString() : null,
                playerUuid.toString(),
                operation.name(),
                JournalStatus.PENDING.name(),
                System.currentTimeMillis());
        return entryId;
    }

    /**
     * Mark a journal entry as completed.
     */
    public void completeEntry(UUID entryId) throws SQLException {
        Objects.requireNonNull(entryId, "entryId");
        // Overwrites whatever status the row holds without checking that it is still PENDING, so
        // calling this after failEntry turns a FAILED row into COMPLETED.
        execute(UPDATE_STATUS, JournalStatus.COMPLETED.name(), entryId.toString());
    }

    /**
     * Mark a journal entry as failed.
     */
    public void failEntry(UUID entryId) throws SQLException {
        Objects.requireNonNull(entryId, "entryId");
        execute(UPDATE_STATUS, JournalStatus.FAILED.name(), entryId.toString());
    }

    /**
     * Count of entries with the given status.
     */
    public long countByStatus(JournalStatus status) throws SQLException {
        Objects.requireNonNull(status, "status");
        // COUNT(*) always yields one number, which is 0 when no rows match.
        return queryScalar(COUNT_BY_STATUS, status.name());
    }

    /**
     * Find entries by status, oldest first.
     */
    public List<JournalEntry> findByStatus(JournalStatus status) throws SQLException {
        Objects.requireNonNull(status, "status");
        return query(FIND_BY_STATUS, this::mapRow, status.name());
    }

    private JournalEntry mapRow(ResultSet rs) throws SQLException {
        // listing_id is read first so that a SQL NULL becomes a null listing instead of being
        // passed to UUID.fromString.
        String listingStr = rs.getString("listing_id");
        return new JournalEntry(
                UUID.fromString(rs.getString("id")),
                listingStr != null ? UUID.fromString(listingStr) : null,
                UUID.fromString(rs.getString("player_uuid")),
                JournalOperation.valueOf(rs.getString("operation")),
                JournalStatus.valueOf(rs.getString("status")),
                rs.getLong("created_at")
        );
    }

    // ---- Nested model ----

    public static final class JournalEntry {
        private final UUID id;
        private final UUID listingId;
        private final UUID playerUuid;
        private final JournalOperation operation;
        private final JournalStatus status;
        private final long createdAt;

        public JournalEntry(UUID id, UUID listingId, UUID playerUuid,
                           JournalOperation operation, JournalStatus status, long createdAt) {
            this.id = Objects.requireNonNull(id, "id");
            // listingId is the only reference field allowed to be null; every other one is
            // null-checked.
            this.listingId = listingId;
            this.playerUuid = Objects.requireNonNull(playerUuid, "playerUuid");
            this.operation = Objects.requireNonNull(operation, "operation");
            this.status = Objects.requireNonNull(status, "status");
            this.createdAt = createdAt;
        }

        public UUID getId() { return id; }
        public UUID getListingId() { return listingId; }
        public UUID getPlayerUuid() { return playerUuid; }
        public JournalOperation getOperation() { return operation; }
        public JournalStatus getStatus() { return status; }
        public long getCreatedAt() { return createdAt; }

        @Override
        public String toString() {
            // Omits the player UUID and creation time.
            return "JournalEntry{id=" + id + ", listing=" + listingId + ", op=" + operation +
                    ", status=" + status + '}';
        }
    }
}
