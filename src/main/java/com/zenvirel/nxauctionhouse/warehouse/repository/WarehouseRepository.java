package com.zenvirel.nxauctionhouse.warehouse.repository;

import com.zenvirel.nxauctionhouse.auctionhouse.repository.ListingRepository;
import com.zenvirel.nxauctionhouse.database.DatabaseManager;
import com.zenvirel.nxauctionhouse.database.repository.BaseRepository;
import com.zenvirel.nxauctionhouse.warehouse.model.WarehouseItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Data-access object for the {@code nx_warehouse} table. Items are stored as
 * Base64(serializeAsBytes), through {@link ListingRepository}'s helpers; added_at is epoch
 * milliseconds.
 */
public final class WarehouseRepository extends BaseRepository<WarehouseItem> {

    private static final String INSERT =
            "INSERT INTO nx_warehouse (id, owner_uuid, item_data, source, added_at) VALUES (?, ?, ?, ?, ?)";
    private static final String FIND_BY_OWNER =
            "SELECT * FROM nx_warehouse WHERE owner_uuid = ? ORDER BY added_at ASC";
    private static final String FIND_BY_ID = "SELECT * FROM nx_warehouse WHERE id = ?";
    private static final String COUNT_BY_OWNER = "SELECT COUNT(*) FROM nx_warehouse WHERE owner_uuid = ?";
    private static final String DELETE_BY_ID_AND_OWNER = "DELETE FROM nx_warehouse WHERE id = ? AND owner_uuid = ?";

    public WarehouseRepository(DatabaseManager db) {
        super(db);
    }

    /** Stores an item row as given (id and added_at included). */
    public void insert(WarehouseItem item) throws SQLException {
        execute(INSERT,
                item.getId().toString(),
                item.getOwnerUuid().toString(),
                ListingRepository.serializeItem(item.getItem()),
                item.getSource(),
                item.getAddedAt().toEpochMilli());
    }

    /** All items of an owner, oldest first. */
    public List<WarehouseItem> findByOwner(UUID ownerUuid) throws SQLException {
        return query(FIND_BY_OWNER, this::mapRow, ownerUuid.toString());
    }

    public Optional<WarehouseItem> findById(UUID id) throws SQLException {
        return queryOne(FIND_BY_ID, this::mapRow, id.toString());
    }

    public int countByOwner(UUID ownerUuid) throws SQLException {
        return (int) queryScalar(COUNT_BY_OWNER, ownerUuid.toString());
    }

    /**
     * Deletes the item if it exists and belongs to the owner. Of concurrent calls for one item,
     * only the first gets {@code true}.
     */
    public boolean deleteByIdAndOwner(UUID id, UUID ownerUuid) throws SQLException {
        return executeCount(DELETE_BY_ID_AND_OWNER, id.toString(), ownerUuid.toString()) > 0;
    }

    // ------------------------------------------------------------------
    // Mapping
    // ------------------------------------------------------------------

    private WarehouseItem mapRow(ResultSet rs) throws SQLException {
        return new WarehouseItem(
                UUID.fromString(rs.getString("id")),
                UUID.fromString(rs.getString("owner_uuid")),
                ListingRepository.deserializeItem(rs.getString("item_data")),
                rs.getString("source"),
                Instant.ofEpochMilli(rs.getLong("added_at")));
    }
}
