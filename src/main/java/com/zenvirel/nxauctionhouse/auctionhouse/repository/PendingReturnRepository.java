/*
 * Stores items waiting to go back to their sellers in nx_pending_returns, one row per return, each
 * linked to a listing and a seller. insert writes the item as Base64 of
 * ItemStack.serializeAsBytes, and mapRow decodes it and rebuilds a PendingReturn. The reason is
 * stored by enum name and read back with a fallback to EXPIRED. Rows are read by seller (oldest
 * first), by listing, or by id. They are removed with either a plain delete or a delete that
 * reports whether this call removed the row.
 */
package com.zenvirel.nxauctionhouse.auctionhouse.repository;

import com.zenvirel.nxauctionhouse.auctionhouse.model.PendingReturn;
import com.zenvirel.nxauctionhouse.auctionhouse.model.ReturnReason;
import com.zenvirel.nxauctionhouse.database.DatabaseManager;
import com.zenvirel.nxauctionhouse.database.repository.BaseRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Репозиторий для таблицы {@code nx_pending_returns}.
 */
public final class PendingReturnRepository extends BaseRepository<PendingReturn> {

    /**
     * Column order here matches the argument order in insert; changing one requires changing the
     * other.
     */
    private static final String INSERT =
            "INSERT INTO nx_pending_returns (id, listing_id, seller_uuid, item_data, return_reason, created_at) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Oldest first, so returns are listed in the order they were created.
     */
    private static final String FIND_BY_SELLER =
            "SELECT * FROM nx_pending_returns WHERE seller_uuid = ? ORDER BY created_at ASC";

    /**
     * If several rows share a listing_id, only one is returned, and with no ORDER BY the choice of
     * row is not fixed.
     */
    private static final String FIND_BY_LISTING = "SELECT * FROM nx_pending_returns WHERE listing_id = ? LIMIT 1";

    private static final String FIND_BY_ID = "SELECT * FROM nx_pending_returns WHERE id = ? LIMIT 1";

    private static final String DELETE_BY_ID = "DELETE FROM nx_pending_returns WHERE id = ?";

    private static final String COUNT_BY_SELLER = "SELECT COUNT(*) FROM nx_pending_returns WHERE seller_uuid = ?";

    // Количество всех pending returns.
    private static final String COUNT_ALL = "SELECT COUNT(*) FROM nx_pending_returns";

    public PendingReturnRepository(DatabaseManager db) {
        super(db);
    }

    /**
     * Сохраняет новый pending-return.
     */
    public void insert(PendingReturn pendingReturn) throws SQLException {
        // created_at is stored as epoch milliseconds and read back with Instant.ofEpochMilli, so
        // sub-millisecond precision is lost.
        execute(INSERT,
                pendingReturn.getId().toString(),
                pendingReturn.getListingId().toString(),
                pendingReturn.getSellerUuid().toString(),
                serializeItem(pendingReturn.getItem()),
                pendingReturn.getReason().name(),
                pendingReturn.getCreatedAt().toEpochMilli());
    }

    /**
     * Все pending-returns для продавца.
     */
    public List<PendingReturn> findBySeller(UUID sellerUuid) throws SQLException {
        return query(FIND_BY_SELLER, this::mapRow, sellerUuid.toString());
    }

    /**
     * Pending-return для конкретного лота (если есть).
     */
    public Optional<PendingReturn> findByListingId(UUID listingId) throws SQLException {
        return queryOne(FIND_BY_LISTING, this::mapRow, listingId.toString());
    }

    /**
     * Pending-return по primary key.
     */
    public Optional<PendingReturn> findById(UUID id) throws SQLException {
        return queryOne(FIND_BY_ID, this::mapRow, id.toString());
    }

    /**
     * Удаляет pending-return.
     */
    public void deleteById(UUID id) throws SQLException {
        execute(DELETE_BY_ID, id.toString());
    }

    /**
     * Атомарный DELETE с проверкой, что row фактически удалён.
     *
     * <p>В отличие от {@link #deleteById(UUID)}, сообщает, существовал ли row:
     * при конкурентных вызовах {@code true} получит только первый.
     *
     * @param id pending-return ID
     * @return {@code true} если row был удалён, {@code false}
     *         если он уже не существовал
     */
    public boolean deleteByIdIfExists(UUID id) throws SQLException {
        // executeCount gives the number of affected rows, so a second call for the same id gets 0
        // and returns false.
        return executeCount(DELETE_BY_ID, id.toString()) > 0;
    }

    /**
     * Количество pending-returns продавца.
     */
    public int countBySeller(UUID sellerUuid) throws SQLException {
        // The COUNT comes back as a long and is narrowed to int here.
        return (int) queryScalar(COUNT_BY_SELLER, sellerUuid.toString());
    }

    public long countAll() throws SQLException {
        return queryScalar(COUNT_ALL);
    }

    // ------------------------------------------------------------------
    // Маппинг + сериализация
    // ------------------------------------------------------------------

    private PendingReturn mapRow(ResultSet rs) throws SQLException {
        String reasonStr = rs.getString("return_reason");
        ReturnReason reason;
        // A NULL reason is also mapped to EXPIRED, so the reason column never stops a row from
        // loading.
        if (reasonStr != null) {
            // Неизвестное значение enum — по умолчанию EXPIRED.
            try {
                reason = ReturnReason.valueOf(reasonStr);
            } catch (IllegalArgumentException e) {
                reason = ReturnReason.EXPIRED;
            }
        } else {
            reason = ReturnReason.EXPIRED;
        }
        return new PendingReturn(
                UUID.fromString(rs.getString("id")),
                UUID.fromString(rs.getString("listing_id")),
                UUID.fromString(rs.getString("seller_uuid")),
                deserializeItem(rs.getString("item_data")),
                reason,
                Instant.ofEpochMilli(rs.getLong("created_at"))
        );
    }

    /**
     * Uses the same Base64 of serializeAsBytes format as ListingRepository.serializeItem, so
     * item_data from either table decodes the same way. A null item throws NullPointerException.
     */
    private static String serializeItem(ItemStack item) {
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    /**
     * Malformed Base64 makes the decoder throw IllegalArgumentException, and a NULL item_data
     * throws NullPointerException, so one bad row fails the whole query that reads it.
     */
    private static ItemStack deserializeItem(String data) {
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(data));
    }
}
