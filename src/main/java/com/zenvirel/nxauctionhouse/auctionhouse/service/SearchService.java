/*
 * Answers listing queries by taking the whole active listing set, from the cache when one is
 * attached and not stale or else from the repository, then filtering and sorting it in memory.
 * Every query except browse runs in a supplyAsync task and fails its future with the SQLException
 * when the repository read fails. All ordering goes through getSorter, and search and browse share
 * matchesQuery for text matching.
 */
package com.zenvirel.nxauctionhouse.auctionhouse.service;

import com.zenvirel.nxauctionhouse.auctionhouse.cache.ListingCache;
import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionCategory;
import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionListing;
import com.zenvirel.nxauctionhouse.auctionhouse.repository.ListingRepository;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.bukkit.Material;

/**
 * Handles search / filter queries over the active listing set.
 * Operates on the in-memory cache when available; falls back to the database otherwise.
 *
 * All public methods are non-blocking, returning CompletableFuture.
 */
public final class SearchService {

    private final ListingRepository repository;
    /**
     * Optional and set after construction through withCache; while it is null, every query reads
     * the repository directly.
     */
    private ListingCache cache;

    public SearchService(ListingRepository repository) {
        this.repository = Objects.requireNonNull(repository, "repository");
    }

    /**
     * Returns this so it can be chained after the constructor; passing null detaches the cache and
     * sends later reads back to the repository.
     */
    public SearchService withCache(ListingCache cache) {
        this.cache = cache;
        return this;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Public API
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Searches active listings by query string. Matches against:
     *  - Item material name
     *  - Seller name
     *
     * Case-insensitive partial match.
     */
    public CompletableFuture<List<AuctionListing>> search(String query, SortOrder sortBy) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(sortBy, "sortBy");

        // supplyAsync without an executor runs the lambda on the common fork-join pool, so the
        // repository read is not done on the calling thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<AuctionListing> source = getCachedOrFetch();
                // Stream.sorted is stable here, so listings that tie under the comparator keep the
                // order of the source list.
                return source.stream()
                    .filter(l -> matchesQuery(l, query))
                    .sorted(getSorter(sortBy))
                    .collect(Collectors.toList());
            } catch (SQLException ex) {
                // A database failure fails the future, so that it is not shown as no matches.
                throw new CompletionException(ex);
            }
        });
    }

    /**
     * Filters by material type.
     */
    public CompletableFuture<List<AuctionListing>> filterByMaterial(Material material, SortOrder sortBy) {
        Objects.requireNonNull(material, "material");
        Objects.requireNonNull(sortBy, "sortBy");

        return CompletableFuture.supplyAsync(() -> {
            try {
                return getCachedOrFetch().stream()
                    .filter(l -> l.getItem().getType() == material)
                    .sorted(getSorter(sortBy))
                    .collect(Collectors.toList());
            } catch (SQLException ex) {
                throw new CompletionException(ex);
            }
        });
    }

    /**
     * Filters by category.
     */
    public CompletableFuture<List<AuctionListing>> filterByCategory(AuctionCategory category, SortOrder sortBy) {
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(sortBy, "sortBy");

        return CompletableFuture.supplyAsync(() -> {
            try {
                List<AuctionListing> source = getCachedOrFetch();

                // ALL skips category.matches entirely, so every listing is kept whatever matches
                // would say about its material.
                if (category == AuctionCategory.ALL) {
                    return source.stream().sorted(getSorter(sortBy)).collect(Collectors.toList());
                }

                // The category test gets the raw enum constant name, e.g. DIAMOND_SWORD, with
                // underscores kept, unlike matchesQuery.
                return source.stream()
                    .filter(l -> category.matches(l.getItem().getType().name()))
                    .sorted(getSorter(sortBy))
                    .collect(Collectors.toList());
            } catch (SQLException ex) {
                throw new CompletionException(ex);
            }
        });
    }

    /**
     * Keeps the listings in a category ({@link AuctionCategory#ALL} = every one) that match the
     * query as {@link #search} does (null = no query), in the given order.
     */
    public List<AuctionListing> browse(List<AuctionListing> source, AuctionCategory category,
                                       String query, SortOrder sortBy) {
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(sortBy, "sortBy");
        // Runs synchronously on the caller's thread over the given list and touches neither cache
        // nor repository, so no SQLException can arise. An empty query keeps every listing because
        // every string contains the empty string.
        return source.stream()
            .filter(l -> category == AuctionCategory.ALL || category.matches(l.getItem().getType().name()))
            .filter(l -> query == null || matchesQuery(l, query))
            .sorted(getSorter(sortBy))
            .collect(Collectors.toList());
    }

    /**
     * Filters by seller name (case-insensitive).
     */
    public CompletableFuture<List<AuctionListing>> filterBySeller(String sellerName) {
        Objects.requireNonNull(sellerName, "sellerName");

        return CompletableFuture.supplyAsync(() -> {
            try {
                // No sorter is applied, so results keep the order of the cache or repository list.
                // The match is partial and case-insensitive, e.g. "ste" matches seller Steve.
                return getCachedOrFetch().stream()
                    .filter(l -> l.getSellerName().toLowerCase().contains(sellerName.toLowerCase()))
                    .collect(Collectors.toList());
            } catch (SQLException ex) {
                throw new CompletionException(ex);
            }
        });
    }

    /**
     * Filters by price range.
     *
     * @param minPrice inclusive minimum (0 = no minimum)
     * @param maxPrice inclusive maximum (0 = no maximum)
     */
    public CompletableFuture<List<AuctionListing>> filterByPrice(double minPrice, double maxPrice, SortOrder sortBy) {
        // A maxPrice of zero or below removes the upper bound, while minPrice is always compared
        // as given. For example, min 10 and max 0 keeps prices 10 and 500 but drops 5, and min 10
        // and max 50 also drops 60.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return getCachedOrFetch().stream()
                    .filter(l -> l.getPrice() >= minPrice
                        && (maxPrice <= 0 || l.getPrice() <= maxPrice))
                    .sorted(getSorter(sortBy))
                    .collect(Collectors.toList());
            } catch (SQLException ex) {
                throw new CompletionException(ex);
            }
        });
    }

    /**
     * Returns all active listings sorted by the given order.
     */
    public CompletableFuture<List<AuctionListing>> getAll(SortOrder sortBy) {
        Objects.requireNonNull(sortBy, "sortBy");

        return CompletableFuture.supplyAsync(() -> {
            try {
                return getCachedOrFetch().stream()
                    .sorted(getSorter(sortBy))
                    .collect(Collectors.toList());
            } catch (SQLException ex) {
                throw new CompletionException(ex);
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Private helpers
    // ─────────────────────────────────────────────────────────────────────────

    private List<AuctionListing> getCachedOrFetch() throws SQLException {
        // The cache answers only when attached and not stale. Otherwise the repository result is
        // passed to refresh and then returned. A SQLException from findActive propagates before
        // refresh, so this method leaves the cache untouched.
        if (cache != null && !cache.isStale()) {
            return cache.getAll();
        }
        List<AuctionListing> fresh = repository.findActive();
        if (cache != null) cache.refresh(fresh);
        return fresh;
    }

    private boolean matchesQuery(AuctionListing listing, String query) {
        // Underscores in the material name become spaces before lowercasing, so DIAMOND_SWORD is
        // tested as "diamond sword". The query "diamond sw" matches it but "diamond_sword" does
        // not, and the seller name is checked only when the material does not match.
        String lowerQuery = query.toLowerCase();
        String materialName = listing.getItem().getType().name().replace("_", " ").toLowerCase();
        return materialName.contains(lowerQuery)
            || listing.getSellerName().toLowerCase().contains(lowerQuery);
    }

    private Comparator<AuctionListing> getSorter(SortOrder sortBy) {
        // The switch expression has no default, so it must cover every SortOrder constant, and a
        // new constant without a case fails compilation. NEWEST reverses creation time so the
        // latest listing comes first, and SELLER_ASC ignores case, e.g. alex before Bob.
        return switch (sortBy) {
            case PRICE_ASC     -> Comparator.comparingDouble(AuctionListing::getPrice);
            case PRICE_DESC    -> Comparator.comparingDouble(AuctionListing::getPrice).reversed();
            case NEWEST        -> Comparator.comparing(AuctionListing::getCreatedAt).reversed();
            case OLDEST        -> Comparator.comparing(AuctionListing::getCreatedAt);
            case EXPIRY_SOON   -> Comparator.comparing(AuctionListing::getExpiresAt);
            case SELLER_ASC    -> Comparator.comparing(AuctionListing::getSellerName, String.CASE_INSENSITIVE_ORDER);
        };
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SortOrder enum
    // ─────────────────────────────────────────────────────────────────────────

    public enum SortOrder {
        PRICE_ASC,
        PRICE_DESC,
        NEWEST,
        OLDEST,
        EXPIRY_SOON,
        SELLER_ASC
    }
}
