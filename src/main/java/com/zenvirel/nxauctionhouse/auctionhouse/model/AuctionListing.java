package com.zenvirel.nxauctionhouse.auctionhouse.model;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One row of {@code nx_listings}. Identity, seller, item, price and times are fixed; status,
 * buyer and the return fields change as the listing moves through its lifecycle.
 *
 * <p>The stored {@link ItemStack} is an independent clone of the item passed in, as in
 * {@link PendingReturn}.
 */
public final class AuctionListing {

    private final UUID      id;
    private final UUID      sellerUuid;
    private final String    sellerName;
    private final ItemStack item;       // defensive clone
    private final double    price;
    private final Instant   createdAt;
    private final Instant   expiresAt;

    private ListingStatus status;
    private UUID          buyerUuid;    // null until sold
    private Instant       returnedAt;   // null until returned
    private ReturnReason  returnReason; // null until returned

    /** Rebuilds a listing from a stored row. */
    public AuctionListing(UUID id, UUID sellerUuid, String sellerName, ItemStack item, double price,
                          Instant createdAt, Instant expiresAt, ListingStatus status) {
        this.id         = Objects.requireNonNull(id,         "id");
        this.sellerUuid = Objects.requireNonNull(sellerUuid, "sellerUuid");
        this.sellerName = Objects.requireNonNull(sellerName, "sellerName");
        this.item       = Objects.requireNonNull(item,       "item").clone();
        this.price      = price;
        this.createdAt  = Objects.requireNonNull(createdAt,  "createdAt");
        this.expiresAt  = Objects.requireNonNull(expiresAt,  "expiresAt");
        this.status     = Objects.requireNonNull(status,     "status");
    }

    /** New ACTIVE listing with a random id, created now and expiring {@code durationSeconds} later. */
    public AuctionListing(UUID sellerUuid, String sellerName, ItemStack item, double price,
                          long durationSeconds) {
        this(UUID.randomUUID(), sellerUuid, sellerName, item, price, Instant.now(), durationSeconds);
    }

    private AuctionListing(UUID id, UUID sellerUuid, String sellerName, ItemStack item, double price,
                           Instant createdAt, long durationSeconds) {
        this(id, sellerUuid, sellerName, item, price, createdAt,
                createdAt.plusSeconds(durationSeconds), ListingStatus.ACTIVE);
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public UUID          getId()         { return id; }
    public UUID          getSellerUuid() { return sellerUuid; }
    public String        getSellerName() { return sellerName; }
    /** Returns an independent clone — callers may mutate freely without affecting state. */
    public ItemStack     getItem()       { return item.clone(); }
    public double        getPrice()      { return price; }
    public Instant       getCreatedAt()  { return createdAt; }
    public Instant       getExpiresAt()  { return expiresAt; }
    public ListingStatus getStatus()     { return status; }

    public void setStatus(ListingStatus status)         { this.status = Objects.requireNonNull(status, "status"); }
    /** {@code null} clears the buyer, e.g. after a rolled-back purchase. */
    public void setBuyerUuid(UUID buyerUuid)            { this.buyerUuid = buyerUuid; }
    public void setReturnedAt(Instant returnedAt)       { this.returnedAt = returnedAt; }
    public void setReturnReason(ReturnReason reason)    { this.returnReason = reason; }

    // ── State checks ──────────────────────────────────────────────────────────

    /** True once the expiry time lies in the past (strict, as the expiry query's {@code <}). */
    public boolean isExpired() {
        return expiresAt.isBefore(Instant.now());
    }

    /** True while the listing can be bought: purchaseable status and not expired. */
    public boolean isAvailable() {
        return status.isPurchaseable() && !isExpired();
    }
}
