package com.zenvirel.nxauctionhouse.auctionhouse.repository;

import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionListing;
import com.zenvirel.nxauctionhouse.auctionhouse.model.ListingStatus;
import com.zenvirel.nxauctionhouse.auctionhouse.model.ReturnReason;
import com.zenvirel.nxauctionhouse.database.DatabaseManager;
import com.zenvirel.nxauctionhouse.database.repository.BaseRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Репозиторий для таблицы лотов {@code nx_listings}.
 *
 * <p>Сериализация предметов — Base64(ItemStack.serializeAsBytes()).
 */
public final class ListingRepository extends BaseRepository<AuctionListing> {

    /**
     * The placeholder order must match the argument order in insert(listing, transactionId).
     * buyer_uuid, returned_at and return_reason are not written on insert.
     */
    private static final String INSERT =
            "INSERT INTO nx_listings (id, seller_uuid, seller_name, item_data, price, created_at, expires_at, status, transaction_id, operation_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String FIND_BY_ID = "SELECT * FROM nx_listings WHERE id = ?";

    private static final String FIND_ACTIVE =
            "SELECT * FROM nx_listings WHERE status = 'ACTIVE' ORDER BY created_at DESC";

    private static final String FIND_BY_SELLER =
            "SELECT * FROM nx_listings WHERE seller_uuid = ? AND status = 'ACTIVE' ORDER BY created_at DESC";

    private static final String COUNT_ACTIVE_BY_SELLER =
            "SELECT COUNT(*) FROM nx_listings WHERE seller_uuid = ? AND status = 'ACTIVE'";

    private static final String UPDATE_STATUS =
            "UPDATE nx_listings SET status = ?, buyer_uuid = ? WHERE id = ?";

    /**
     * The comparison is strict. A listing whose expires_at equals the passed millisecond is not
     * yet returned.
     */
    private static final String FIND_EXPIRED =
            "SELECT * FROM nx_listings WHERE status = 'ACTIVE' AND expires_at < ?";

    private static final String FIND_ALL_BY_SELLER_ALL_STATUS =
            "SELECT * FROM nx_listings WHERE seller_uuid = ? ORDER BY created_at DESC LIMIT ?";

    private static final String DELETE_BY_ID = "DELETE FROM nx_listings WHERE id = ?";

    public ListingRepository(DatabaseManager db) {
        super(db);
    }

    /**
     * Сохраняет лот (INSERT). transaction_id = NULL.
     */
    public void insert(AuctionListing listing) throws SQLException {
        insert(listing, null);
    }

    /**
     * Сохраняет лот (INSERT) с привязкой к транзакции.
     *
     * <p>{@code operation_at} = System.currentTimeMillis().
     *
     * @param transactionId ID транзакции (может быть null)
     */
    public void insert(AuctionListing listing, UUID transactionId) throws SQLException {
        // Instants are stored as epoch milliseconds and mapRow reads them back with
        // Instant.ofEpochMilli. Anything finer than a millisecond is lost.
        execute(INSERT,
                listing.getId().toString(),
                listing.getSellerUuid().toString(),
                listing.getSellerName(),
                serializeItem(listing.getItem()),
                listing.getPrice(),
                listing.getCreatedAt().toEpochMilli(),
                listing.getExpiresAt().toEpochMilli(),
                listing.getStatus().name(),
                transactionId != null ? transactionId.toString() : null,
                System.currentTimeMillis());
    }

    /**
     * Находит лот по ID.
     *
     * @return лот или empty, если нет
     */
    public Optional<AuctionListing> findById(UUID id) throws SQLException {
        return queryOne(FIND_BY_ID, this::mapRow, id.toString());
    }

    /**
     * Список активных лотов (status=ACTIVE).
     */
    public List<AuctionListing> findActive() throws SQLException {
        return query(FIND_ACTIVE, this::mapRow);
    }

    /**
     * Активные лоты продавца.
     */
    public List<AuctionListing> findBySeller(UUID sellerUuid) throws SQLException {
        return query(FIND_BY_SELLER, this::mapRow, sellerUuid.toString());
    }

    /**
     * Количество активных лотов продавца.
     */
    public int countActiveBySeller(UUID sellerUuid) throws SQLException {
        return (int) queryScalar(COUNT_ACTIVE_BY_SELLER, sellerUuid.toString());
    }

    /**
     * Обновляет статус лота и buyer_uuid; transaction_id = NULL.
     */
    public void updateStatus(UUID id, ListingStatus status, UUID buyerUuid) throws SQLException {
        updateStatus(id, status, buyerUuid, null);
    }

    /**
     * Обновляет статус лота, buyer_uuid и привязку к транзакции.
     *
     * <p>{@code operation_at} = System.currentTimeMillis().
     *
     * @param id            ID лота
     * @param status        новый статус
     * @param buyerUuid     UUID покупателя (может быть null)
     * @param transactionId ID транзакции (может быть null)
     */
    public void updateStatus(UUID id, ListingStatus status, UUID buyerUuid, UUID transactionId) throws SQLException {
        // transaction_id is always overwritten, so the three-argument overload, which passes null,
        // clears any earlier link. operation_at takes this server's clock.
        execute("UPDATE nx_listings SET status = ?, buyer_uuid = ?, transaction_id = ?, operation_at = ? WHERE id = ?",
                status.name(),
                buyerUuid != null ? buyerUuid.toString() : null,
                transactionId != null ? transactionId.toString() : null,
                System.currentTimeMillis(),
                id.toString());
    }

    /**
     * Активные лоты с истёкшим временем (expires_at < now).
     */
    public List<AuctionListing> findExpired() throws SQLException {
        // "Now" comes from this server's clock, not the database's. Expiry depends on
        // System.currentTimeMillis here.
        return query(FIND_EXPIRED, this::mapRow, System.currentTimeMillis());
    }

    /**
     * История операций продавца (все статусы), лимит.
     */
    public List<AuctionListing> findHistory(UUID sellerUuid, int limit) throws SQLException {
        return query(FIND_ALL_BY_SELLER_ALL_STATUS, this::mapRow, sellerUuid.toString(), limit);
    }

    /**
     * Удаляет лот.
     */
    public void deleteById(UUID id) throws SQLException {
        execute(DELETE_BY_ID, id.toString());
    }

    /**
     * Атомарный UPDATE статуса лота с optimistic-lock WHERE.
     *
     * <p>Атомарность обеспечивается условием {@code WHERE id=? AND status=?} —
     * если параллельный UPDATE изменил статус до нас, наш UPDATE не затронет строк.
     *
     * @param id             ID лота
     * @param newStatus      целевой статус
     * @param expectedStatus статус, в котором лот должен быть для успешного UPDATE
     * @return true если row updated (статус совпал); false если статус уже изменён
     */
    public boolean updateStatusCAS(UUID id,
                                   ListingStatus newStatus,
                                   ListingStatus expectedStatus)
            throws SQLException {
        // This is a compare-and-set that changes only status. buyer_uuid, transaction_id and
        // operation_at stay as they were. If two callers both move a row from ACTIVE, one gets
        // true and the other false.
        String sql = "UPDATE nx_listings SET status = ? WHERE id = ? AND status = ?";
        return executeCount(sql, newStatus.name(), id.toString(), expectedStatus.name()) > 0;
    }

    /**
     * Обновляет статус лота и записывает returned_at и return_reason.
     *
     * @param id           ID лота
     * @param status       новый статус
     * @param returnedAt   момент возврата (UTC)
     * @param returnReason причина возврата
     */
    public void updateStatusReturned(UUID id,
                                     ListingStatus status,
                                     Instant returnedAt,
                                     ReturnReason returnReason)
            throws SQLException {
        execute("UPDATE nx_listings SET status = ?, returned_at = ?, return_reason = ? WHERE id = ?",
                status.name(),
                returnedAt.toEpochMilli(),
                returnReason.name(),
                id.toString());
    }

    /**
     * Находит все лоты с указанным статусом (старые первыми).
     */
    public List<AuctionListing> findByStatus(ListingStatus status)
            throws SQLException {
        // Results are oldest first, unlike the other listing queries here, which are newest first.
        return query("SELECT * FROM nx_listings WHERE status = ? ORDER BY created_at ASC",
                this::mapRow, status.name());
    }

    // ------------------------------------------------------------------
    // Маппинг + сериализация предметов
    // ------------------------------------------------------------------

    private AuctionListing mapRow(ResultSet rs) throws SQLException {
        String buyerStr = rs.getString("buyer_uuid");
        // ListingStatus.valueOf throws IllegalArgumentException for a stored status it does not
        // know. That fails the row, unlike an unknown return_reason.
        AuctionListing listing = new AuctionListing(
                UUID.fromString(rs.getString("id")),
                UUID.fromString(rs.getString("seller_uuid")),
                rs.getString("seller_name"),
                deserializeItem(rs.getString("item_data")),
                rs.getDouble("price"),
                Instant.ofEpochMilli(rs.getLong("created_at")),
                Instant.ofEpochMilli(rs.getLong("expires_at")),
                ListingStatus.valueOf(rs.getString("status"))
        );
        if (buyerStr != null) {
            listing.setBuyerUuid(UUID.fromString(buyerStr));
        }
        // Возвратные поля: NULL и 0 считаются отсутствием значения.
        long returnedAtMs = rs.getLong("returned_at");
        // wasNull has to follow the getLong immediately. A stored 0 is treated the same as NULL,
        // so returnedAt stays unset.
        if (!rs.wasNull() && returnedAtMs > 0) {
            listing.setReturnedAt(Instant.ofEpochMilli(returnedAtMs));
        }
        String returnReasonStr = rs.getString("return_reason");
        // An empty string also means no reason. A name not in ReturnReason leaves the reason unset
        // instead of failing the whole row.
        if (returnReasonStr != null && !returnReasonStr.isEmpty()) {
            try {
                listing.setReturnReason(
                        ReturnReason.valueOf(returnReasonStr));
            } catch (IllegalArgumentException ignored) {
                // unknown enum value — оставляем null
            }
        }
        return listing;
    }

    /**
     * Сериализует ItemStack в Base64.
     */
    public static String serializeItem(ItemStack item) {
        Objects.requireNonNull(item, "item");
        // Base64 turns the raw bytes from serializeAsBytes into text that can be bound as a string
        // parameter. deserializeItem reverses it.
        byte[] bytes = item.serializeAsBytes();
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Десериализует ItemStack из Base64.
     */
    public static ItemStack deserializeItem(String data) {
        Objects.requireNonNull(data, "data");
        // Base64 decoding throws IllegalArgumentException for text that is not valid Base64.
        // Nothing is caught here, so one such row fails the whole query.
        byte[] bytes = Base64.getDecoder().decode(data);
        return ItemStack.deserializeBytes(bytes);
    }

    /**
     * Round-trip self-test для {@code ItemStack.serializeAsBytes() ↔
     * deserializeBytes()}: проверяет, что сериализация работает на текущей
     * сборке API.
     *
     * @param item ItemStack для проверки
     * @return {@code true} если round-trip успешен, {@code false} если
     *         выброшено исключение или результат null
     */
    public static boolean selfTest(ItemStack item) {
        Objects.requireNonNull(item, "item");
        // Only Exception subclasses are caught. Errors still propagate.
        try {
            String encoded = serializeItem(item);
            ItemStack recovered = deserializeItem(encoded);
            // Successful round-trip = no exception + recovered not null.
            return recovered != null;
        } catch (Exception ex) { // intentional: self-test must catch anything to report failure
            return false;
        }
    }
}
