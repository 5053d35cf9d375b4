/*
 * Keeps listings keyed by id in a concurrent map, plus the time of the last bulk load, so callers
 * can check isStale and reload with refresh. Staleness depends only on that timestamp: invalidate
 * drops one entry and leaves the cache fresh, while invalidateAll empties it and makes isStale
 * return true.
 */
package com.zenvirel.nxauctionhouse.auctionhouse.cache;

import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionListing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe TTL cache for active auction listings.
 */
public final class ListingCache {

    private final ConcurrentHashMap<UUID, AuctionListing> entries   = new ConcurrentHashMap<>();
    /**
     * Zero means never loaded or fully invalidated.
     */
    private final AtomicLong                              lastRefreshMs = new AtomicLong(0L);
    private final long                                    ttlMs;

    /**
     * @param ttlMillis  How long entries are considered fresh (milliseconds)
     */
    public ListingCache(long ttlMillis) {
        if (ttlMillis <= 0)
            throw new IllegalArgumentException("ttlMillis must be positive, got: " + ttlMillis);
        this.ttlMs = ttlMillis;
    }

    // ── Staleness check ───────────────────────────────────────────────────────

    public boolean isStale() {
        long refreshed = lastRefreshMs.get();
        // With a ttl of 30000, a refresh at 100000 is still fresh at 130000, since the gap must
        // exceed the ttl, and turns stale at 130001.
        return refreshed == 0L || (System.currentTimeMillis() - refreshed) > ttlMs;
    }

    // ── Bulk refresh ──────────────────────────────────────────────────────────

    /** Replaces the entire contents with the given listings. */
    public void refresh(List<AuctionListing> listings) {
        // Clearing first drops listings missing from the new list; for duplicate ids the later
        // listing wins.
        entries.clear();
        listings.forEach(l -> entries.put(l.getId(), l));
        lastRefreshMs.set(System.currentTimeMillis());
    }

    // ── Targeted mutations ────────────────────────────────────────────────────

    public void invalidate(UUID listingId) {
        // The null check is needed because ConcurrentHashMap rejects null keys with a
        // NullPointerException.
        if (listingId != null) entries.remove(listingId);
    }

    /** Full invalidation — the cache is stale until the next refresh. */
    public void invalidateAll() {
        entries.clear();
        lastRefreshMs.set(0L);
    }

    // ── Reads ─────────────────────────────────────────────────────────────────

    public List<AuctionListing> getAll() {
        // Returns a copied snapshot in the map's unspecified order; later cache changes do not
        // show in it.
        return Collections.unmodifiableList(new ArrayList<>(entries.values()));
    }

    public Optional<AuctionListing> getById(UUID listingId) {
        if (listingId == null) return Optional.empty();
        return Optional.ofNullable(entries.get(listingId));
    }

    public int size() { return entries.size(); }
}
