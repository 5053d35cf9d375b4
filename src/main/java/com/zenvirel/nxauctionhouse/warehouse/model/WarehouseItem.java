package com.zenvirel.nxauctionhouse.warehouse.model;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One stored item in a player's warehouse (a row of {@code nx_warehouse}).
 *
 * <p>The stored {@link ItemStack} is an independent clone of the item passed in.
 */
public final class WarehouseItem {

    private final UUID      id;
    private final UUID      ownerUuid;
    private final ItemStack item;     // defensive clone
    private final String    source;   // where the item came from, e.g. "auction_purchase"; never null
    private final Instant   addedAt;

    /** A {@code null} source is stored as the empty string, the column's default. */
    public WarehouseItem(UUID id, UUID ownerUuid, ItemStack item, String source, Instant addedAt) {
        this.id        = Objects.requireNonNull(id,        "id");
        this.ownerUuid = Objects.requireNonNull(ownerUuid, "ownerUuid");
        this.item      = Objects.requireNonNull(item,      "item").clone();
        this.source    = Objects.requireNonNullElse(source, "");
        this.addedAt   = Objects.requireNonNull(addedAt,   "addedAt");
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public UUID      getId()        { return id; }
    public UUID      getOwnerUuid() { return ownerUuid; }
    /** Returns an independent clone — callers may mutate freely without affecting state. */
    public ItemStack getItem()      { return item.clone(); }
    public String    getSource()    { return source; }
    public Instant   getAddedAt()   { return addedAt; }
}
