/*
 * Reads a player's auction history from nx_transactions in pages, newest first. Purchases are
 * AUCTION_PURCHASE rows the player initiated. Sales are the same AUCTION_PURCHASE rows where the
 * player is the counterparty. Failed entries are rows of any type with status FAILED that the
 * player initiated. Each find query has a count query with the same WHERE clause, so callers can
 * work out how many pages exist. Every row passes through mapRow into an immutable AuditEntry.
 */
package com.zenvirel.nxauctionhouse.auctionhouse.repository;

import com.zenvirel.nxauctionhouse.database.DatabaseManager;
import com.zenvirel.nxauctionhouse.database.repository.BaseRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Данные аудита: покупки, продажи и неудачные транзакции игрока.
 *
 * <p>Все данные читаются напрямую из {@code nx_transactions}
 * (покупки и продажи — с {@code type='AUCTION_PURCHASE'}).
 */
public final class AuditRepository extends BaseRepository<AuditRepository.AuditEntry> {

    /**
     * Placeholders are bound in order: initiator UUID string, LIMIT (page size), OFFSET (rows
     * skipped).
     */
    private static final String FIND_PURCHASES =
            "SELECT * FROM nx_transactions WHERE type = 'AUCTION_PURCHASE' AND initiator = ? ORDER BY created_at DESC LIMIT ? OFFSET ?";

    /**
     * A single purchase row appears in two histories: as a purchase for its initiator and as a
     * sale for its counterparty.
     */
    private static final String FIND_SALES =
            "SELECT * FROM nx_transactions WHERE type = 'AUCTION_PURCHASE' AND counterparty = ? ORDER BY created_at DESC LIMIT ? OFFSET ?";

    /**
     * There is no type filter here, so a failed transaction of any type counts, not only auction
     * purchases.
     */
    private static final String FIND_FAILED =
            "SELECT * FROM nx_transactions WHERE status = 'FAILED' AND initiator = ? ORDER BY created_at DESC LIMIT ? OFFSET ?";

    /**
     * The WHERE clauses of these three counts must stay identical to their find queries, or page
     * totals will not match the pages returned.
     */
    private static final String COUNT_PURCHASES =
            "SELECT COUNT(*) FROM nx_transactions WHERE type = 'AUCTION_PURCHASE' AND initiator = ?";

    private static final String COUNT_SALES =
            "SELECT COUNT(*) FROM nx_transactions WHERE type = 'AUCTION_PURCHASE' AND counterparty = ?";

    private static final String COUNT_FAILED =
            "SELECT COUNT(*) FROM nx_transactions WHERE status = 'FAILED' AND initiator = ?";

    public AuditRepository(DatabaseManager db) {
        super(db);
    }

    /**
     * Покупки игрока (игрок = инициатор транзакции).
     */
    public List<AuditEntry> findPurchases(UUID buyerUuid, int page, int pageSize) throws SQLException {
        Objects.requireNonNull(buyerUuid, "buyerUuid");
        // Pages are zero-based, and the offset is page times size; for example page 2 with
        // pageSize 10 binds LIMIT 10 OFFSET 20, which returns rows 21 to 30.
        return query(FIND_PURCHASES, this::mapRow, buyerUuid.toString(), pageSize, page * pageSize);
    }

    /**
     * Продажи игрока (игрок = counterparty транзакции — продавец).
     */
    public List<AuditEntry> findSales(UUID sellerUuid, int page, int pageSize) throws SQLException {
        Objects.requireNonNull(sellerUuid, "sellerUuid");
        return query(FIND_SALES, this::mapRow, sellerUuid.toString(), pageSize, page * pageSize);
    }

    /**
     * Failed-транзакции игрока (status=FAILED, initiator=playerUuid).
     */
    public List<AuditEntry> findFailed(UUID playerUuid, int page, int pageSize) throws SQLException {
        Objects.requireNonNull(playerUuid, "playerUuid");
        return query(FIND_FAILED, this::mapRow, playerUuid.toString(), pageSize, page * pageSize);
    }

    /**
     * Unlike the find methods there is no requireNonNull here, so a null UUID fails with a
     * NullPointerException on toString.
     */
    public long countPurchases(UUID buyerUuid) throws SQLException {
        return queryScalar(COUNT_PURCHASES, buyerUuid.toString());
    }

    public long countSales(UUID sellerUuid) throws SQLException {
        return queryScalar(COUNT_SALES, sellerUuid.toString());
    }

    public long countFailed(UUID playerUuid) throws SQLException {
        return queryScalar(COUNT_FAILED, playerUuid.toString());
    }

    /**
     * The id and initiator columns must hold valid UUID strings, or UUID.fromString throws
     * IllegalArgumentException. A NULL item_description or status makes the AuditEntry constructor
     * throw.
     */
    private AuditEntry mapRow(ResultSet rs) throws SQLException {
        String counterpartyStr = rs.getString("counterparty");
        long completedAtRaw = rs.getLong("completed_at");
        // getLong returns 0 for SQL NULL, so wasNull must be checked right after it, before any
        // other column is read, to keep an unfinished transaction (null) apart from a time of 0.
        Long completedAt = rs.wasNull() ? null : completedAtRaw;
        return new AuditEntry(
                UUID.fromString(rs.getString("id")),
                rs.getString("type"),
                UUID.fromString(rs.getString("initiator")),
                counterpartyStr != null ? UUID.fromString(counterpartyStr) : null,
                rs.getDouble("amount"),
                rs.getString("item_description"),
                rs.getString("status"),
                rs.getLong("created_at"),
                completedAt
        );
    }

    /**
     * Аудит-запись из nx_transactions.
     */
    public static final class AuditEntry {
        private final UUID id;
        private final String type;
        private final UUID initiator;
        private final UUID counterparty;
        private final double amount;
        private final String itemDescription;
        private final String status;
        private final long createdAt;
        private final Long completedAt;

        /**
         * Only counterparty and completedAt may be null. All other reference fields are required.
         */
        public AuditEntry(UUID id, String type, UUID initiator, UUID counterparty,
                          double amount, String itemDescription, String status,
                          long createdAt, Long completedAt) {
            this.id = Objects.requireNonNull(id, "id");
            this.type = Objects.requireNonNull(type, "type");
            this.initiator = Objects.requireNonNull(initiator, "initiator");
            this.counterparty = counterparty;
            this.amount = amount;
            this.itemDescription = Objects.requireNonNull(itemDescription, "itemDescription");
            this.status = Objects.requireNonNull(status, "status");
            this.createdAt = createdAt;
            this.completedAt = completedAt;
        }

        public UUID getId() { return id; }
        public String getType() { return type; }
        public UUID getInitiator() { return initiator; }
        public UUID getCounterparty() { return counterparty; }
        public double getAmount() { return amount; }
        public String getItemDescription() { return itemDescription; }
        public String getStatus() { return status; }
        public long getCreatedAt() { return createdAt; }
        public Long getCompletedAt() { return completedAt; }
    }
}
