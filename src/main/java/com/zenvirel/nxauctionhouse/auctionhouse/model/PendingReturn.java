package com.zenvirel.nxauctionhouse.auctionhouse.model;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Represents an item that must be delivered back to a seller, for the
 * {@link ReturnReason} given.
 *
 * <p>The stored {@link ItemStack} is always an independent clone of the
 * item passed in.
 */
public final class PendingReturn {

    private final UUID        id;
    private final UUID        listingId;
    private final UUID        sellerUuid;
    private final ItemStack   item;       // defensive clone
    private final ReturnReason reason;
    private final Instant     createdAt;

    public PendingReturn(UUID id, UUID listingId, UUID sellerUuid,
                         ItemStack item, ReturnReason reason, Instant createdAt) {
        // Every field is required. The NullPointerException message names the missing field.
        this.id         = Objects.requireNonNull(id,         "id");
        this.listingId  = Objects.requireNonNull(listingId,  "listingId");
        this.sellerUuid = Objects.requireNonNull(sellerUuid, "sellerUuid");
        // The null check runs before the clone. Cloning here means later changes to the caller's
        // stack do not reach the stored item.
        this.item       = Objects.requireNonNull(item,       "item").clone();
        this.reason     = Objects.requireNonNull(reason,     "reason");
        this.createdAt  = Objects.requireNonNull(createdAt,  "createdAt");
    }

    /** Convenience constructor — generates a random return-entry ID and timestamp. */
    public PendingReturn(UUID listingId, UUID sellerUuid, ItemStack item, ReturnReason reason) {
        // This generates a random id and the current time. Use the six-argument constructor to
        // keep an existing id and timestamp.
        this(UUID.randomUUID(), listingId, sellerUuid, item, reason, Instant.now());
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public UUID         getId()         { return id; }
    public UUID         getListingId()  { return listingId; }
    public UUID         getSellerUuid() { return sellerUuid; }
    /** Returns an independent clone — callers may mutate freely without affecting state. */
    public ItemStack    getItem()       { return item.clone(); }
    public ReturnReason getReason()     { return reason; }
    public Instant      getCreatedAt()  { return createdAt; }

    @Override
    public String toString() {
        // The item is left out of the string, so only ids and the reason appear.
        return "PendingReturn{id=" + id
            + ", listing=" + listingId
            + ", seller="  + sellerUuid
            + ", reason="  + reason + "}";
    }
}
