package com.zenvirel.nxauctionhouse.auctionhouse.service;

import com.zenvirel.nxauctionhouse.auctionhouse.cache.ListingCache;
import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionListing;
import com.zenvirel.nxauctionhouse.auctionhouse.model.ListingStatus;
import com.zenvirel.nxauctionhouse.auctionhouse.model.PendingReturn;
import com.zenvirel.nxauctionhouse.auctionhouse.model.ReturnReason;
import com.zenvirel.nxauctionhouse.auctionhouse.payout.PayoutService;
import com.zenvirel.nxauctionhouse.auctionhouse.repository.ListingRepository;
import com.zenvirel.nxauctionhouse.auctionhouse.repository.PendingReturnRepository;
import com.zenvirel.nxauctionhouse.core.AsyncOperationTracker;
import com.zenvirel.nxauctionhouse.core.config.ConfigManager;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.core.scheduler.TaskScheduler;
import com.zenvirel.nxauctionhouse.integrations.economy.EconomyProvider;
import com.zenvirel.nxauctionhouse.metrics.MetricKey;
import com.zenvirel.nxauctionhouse.metrics.MetricsService;
import com.zenvirel.nxauctionhouse.ratelimit.RateLimitService;
import com.zenvirel.nxauctionhouse.transaction.TransactionManager;
import com.zenvirel.nxauctionhouse.transaction.TransactionResult;
import com.zenvirel.nxauctionhouse.transaction.TransactionType;
import com.zenvirel.nxauctionhouse.transaction.journal.JournalOperation;
import com.zenvirel.nxauctionhouse.transaction.journal.TransactionJournalRepository;
import com.zenvirel.nxauctionhouse.warehouse.service.WarehouseService;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Business-logic layer for auction listings.
 *
 * <h3>Threading model</h3>
 * Asynchronous public methods run their database work via {@link CompletableFuture#supplyAsync}.
 * Inventory operations that MUST run on the main thread are scheduled
 * via {@link TaskScheduler#runSync(Runnable)}.
 *
 * <h3>Transactional safety</h3>
 * <ul>
 *   <li>Purchase: deduct buyer → DB update (sold) → warehouse insert → seller deposit.
 *       Refunds the buyer and restores the listing on failure after the deduction.</li>
 *   <li>Cancel: DB update (cancelled) → warehouse insert.</li>
 * </ul>
 */
public final class ListingService {

    private final ListingRepository repository;
    private final WarehouseService warehouseService;
    private final TransactionManager txManager;
    private final EconomyProvider economy;
    private final ConfigManager config;
    private final TaskScheduler scheduler;
    private final PluginLogger logger;
    private final PendingReturnRepository pendingReturnRepository;
    private final Function<UUID, Player> onlinePlayerLookup;
    private final TransactionJournalRepository journalRepository;
    private MetricsService metricsService;
    private RateLimitService rateLimitService;
    private AsyncOperationTracker operationTracker;
    private ListingCache cache;
    private PayoutService payoutService;

    public ListingService(
            ListingRepository repository,
            WarehouseService warehouseService,
            TransactionManager txManager,
            EconomyProvider economy,
            ConfigManager config,
            TaskScheduler scheduler,
            PluginLogger logger) {
        // Passing null for the pending-return repository, the lookup and the journal puts expiry
        // into compatibility mode and turns journaling off.
        this(repository, warehouseService, txManager, economy, config, scheduler, logger, null, null, null);
    }

    /** Constructor with optional expiry-sweeper support. */
    public ListingService(
            ListingRepository repository,
            WarehouseService warehouseService,
            TransactionManager txManager,
            EconomyProvider economy,
            ConfigManager config,
            TaskScheduler scheduler,
            PluginLogger logger,
            PendingReturnRepository pendingReturnRepository) {
        this(repository, warehouseService, txManager, economy, config, scheduler, logger,
                pendingReturnRepository, null, null);
    }

    /** Constructor with expiry-sweeper and online-player-lookup support. */
    public ListingService(
            ListingRepository repository,
            WarehouseService warehouseService,
            TransactionManager txManager,
            EconomyProvider economy,
            ConfigManager config,
            TaskScheduler scheduler,
            PluginLogger logger,
            PendingReturnRepository pendingReturnRepository,
            Function<UUID, Player> onlinePlayerLookup) {
        this(repository, warehouseService, txManager, economy, config, scheduler, logger,
                pendingReturnRepository, onlinePlayerLookup, null);
    }

    /** Full constructor with journal support. */
    public ListingService(
            ListingRepository repository,
            WarehouseService warehouseService,
            TransactionManager txManager,
            EconomyProvider economy,
            ConfigManager config,
            TaskScheduler scheduler,
            PluginLogger logger,
            PendingReturnRepository pendingReturnRepository,
            Function<UUID, Player> onlinePlayerLookup,
            TransactionJournalRepository journalRepository) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.warehouseService = Objects.requireNonNull(warehouseService, "warehouseService");
        this.txManager = Objects.requireNonNull(txManager, "txManager");
        // A missing economy is allowed at construction. Purchases then fail with "Economy is not
        // available."
        this.economy = economy; // nullable — economy may be absent
        this.config = Objects.requireNonNull(config, "config");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.pendingReturnRepository = pendingReturnRepository;
        this.onlinePlayerLookup = onlinePlayerLookup;
        this.journalRepository = journalRepository;
    }

    // =========================================================================
    // Optional dependencies
    // =========================================================================

    /** Optional: inject metrics service after construction. */
    public ListingService withMetrics(MetricsService service) {
        // Each with* method returns this so the calls can be chained. Passing null turns the
        // feature off again, because every use is null-checked.
        this.metricsService = service;
        return this;
    }

    /** Optional: inject rate-limit service after construction. */
    public ListingService withRateLimits(RateLimitService service) {
        this.rateLimitService = service;
        return this;
    }

    /** Optional: inject async operation tracker for shutdown safety. */
    public ListingService withTracker(AsyncOperationTracker tracker) {
        this.operationTracker = tracker;
        return this;
    }

    /** Optional: inject listing cache. */
    public ListingService withCache(ListingCache listingCache) {
        this.cache = listingCache;
        return this;
    }

    /** Optional: inject payout service for failed seller payout retries. */
    public ListingService withPayoutService(PayoutService service) {
        this.payoutService = service;
        return this;
    }

    /**
     * Metrics are skipped without error when no MetricsService was injected.
     */
    private void incrementMetric(MetricKey key) {
        if (metricsService != null) metricsService.increment(key);
    }

    /** Runs one database call, recording its duration as a DB operation sample in the metrics. */
    private <T> T timed(SqlCall<T> call) throws SQLException {
        long start = System.nanoTime();
        try {
            return call.run();
        } finally {
            if (metricsService != null) metricsService.recordDbOp((System.nanoTime() - start) / 1_000_000L);
        }
    }

    @FunctionalInterface
    private interface SqlCall<T> {
        T run() throws SQLException;
    }

    /** Track async operations for graceful shutdown. */
    private <T> CompletableFuture<T> trackedAsync(Supplier<T> task) {
        // The tracker is entered before the task is submitted, so shutdown sees the operation as
        // soon as it is queued. The exit sits in finally so that a throwing task never leaves the
        // count raised.
        if (operationTracker != null) operationTracker.enter();
        // With no executor argument, the work runs on the common ForkJoinPool and never on the
        // server main thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return task.get();
            } finally {
                if (operationTracker != null) operationTracker.exit();
            }
        });
    }

    // =========================================================================
    // Create listing
    // =========================================================================

    /**
     * Creates a new listing and removes the item from the seller's inventory.
     *
     * <p>If the inventory removal fails, the listing is deleted from the DB (rollback).
     *
     * @return result with the created listing on success.
     */
    public CompletableFuture<TransactionResult<AuctionListing>> createListing(
            Player player, ItemStack item, double price, long durationSecs) {

        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(item, "item");

        double  minPrice  = config.getDouble("auction-house.min-price", 1.0);
        double  maxPrice  = config.getDouble("auction-house.max-price", 0.0);
        int     legacyMax = config.getInt("auction-house.max-listings-per-player", 30);
        int     extraLimit = config.getInt("limits.max-active-listings-per-player", 0);
        // Holders of the bypass permission get only the bypass cap. Everyone else gets the smaller
        // of the two limits, but only when the newer key is positive. For example, legacy 30 with
        // extra 10 gives 10, and legacy 30 with extra 0 gives 30.
        int     maxListings = player.hasPermission("nxah.bypass.limit")
                ? config.getInt("auction-house.max-listings-bypass", 200)
                : (extraLimit > 0 ? Math.min(legacyMax, extraLimit) : legacyMax);

        // ── Price validation ──────────────────────────────────────────────────
        if (!Double.isFinite(price)) {
            // NaN and the infinities are rejected first because NaN fails every comparison, so it
            // would pass both range checks below unnoticed.
            logCreateFailure(player, item, price, STAGE_VALIDATION,
                    "Price is not a finite number: " + price);
            return CompletableFuture.completedFuture(
                    TransactionResult.failure("Price must be a valid number."));
        }
        if (price < minPrice) {
            logCreateFailure(player, item, price, STAGE_VALIDATION,
                    "Price below minimum: " + minPrice);
            return CompletableFuture.completedFuture(
                    TransactionResult.failure("Price must be at least " + minPrice));
        }
        // A max-price of 0 or less means there is no upper bound. With max-price 500, a price of
        // 500 is allowed and 500.01 is refused.
        if (maxPrice > 0 && price > maxPrice) {
            logCreateFailure(player, item, price, STAGE_VALIDATION,
                    "Price above maximum: " + maxPrice);
            return CompletableFuture.completedFuture(
                    TransactionResult.failure("Price cannot exceed " + maxPrice));
        }

        // ── Sell cooldown (skipped if rateLimitService is absent) ─────────────
        if (rateLimitService != null && !rateLimitService.canSell(player.getUniqueId())) {
            long rem = rateLimitService.sellCooldownRemainingMs(player.getUniqueId());
            // Rounds the remaining milliseconds up to whole seconds, so 1 ms shows as 1s and 1500
            // ms as 2s. The Math.max keeps a remainder of 0 ms from showing "0s".
            return CompletableFuture.completedFuture(TransactionResult.failure(
                    "Please wait " + Math.max(1, (rem + 999) / 1000) + "s before selling again."));
        }

        return trackedAsync(() -> doCreateListing(player, item, price, durationSecs, maxListings));
    }

    // =========================================================================
    // Lookup
    // =========================================================================

    /** Fetch a single listing by ID. Returns empty if not found. */
    public CompletableFuture<Optional<AuctionListing>> findById(UUID listingId) {
        Objects.requireNonNull(listingId, "listingId");
        return trackedAsync(() -> {
            try {
                // A DB error returns empty, the same as a listing that does not exist.
                return timed(() -> repository.findById(listingId));
            } catch (SQLException ex) {
                logger.error("[NxAH][Listing] DB error looking up listing {}: {}",
                        listingId, ex.getMessage());
                return Optional.empty();
            }
        });
    }

    // =========================================================================
    // Purchase
    // =========================================================================

    /**
     * Attempts to purchase a listing.
     */
    public CompletableFuture<TransactionResult<AuctionListing>> purchaseListing(
            Player buyer, UUID listingId) {

        Objects.requireNonNull(buyer, "buyer");
        Objects.requireNonNull(listingId, "listingId");

        // ── Buy cooldown (skipped if rateLimitService is absent) ──────────────
        if (rateLimitService != null && !rateLimitService.canBuy(buyer.getUniqueId())) {
            long rem = rateLimitService.buyCooldownRemainingMs(buyer.getUniqueId());
            return CompletableFuture.completedFuture(TransactionResult.failure(
                    "Please wait " + Math.max(1, (rem + 999) / 1000) + "s before buying again."));
        }

        return trackedAsync(() -> {
            try {
                Optional<AuctionListing> optListing = timed(() -> repository.findById(listingId));

                if (optListing.isEmpty()) {
                    return TransactionResult.<AuctionListing>failure("Listing not found.");
                }

                AuctionListing listing = optListing.get();

                // The status is checked first and expiry second. An ACTIVE listing past its expiry
                // time is refused even though the sweep has not marked it yet.
                if (!listing.getStatus().isPurchaseable()) {
                    return TransactionResult.<AuctionListing>failure(
                            "This listing is no longer available.");
                }
                // Expired-but-still-ACTIVE listings cannot be purchased.
                // This closes the race where the sweeper has not yet transitioned them.
                if (listing.isExpired()) {
                    return TransactionResult.<AuctionListing>failure(
                            "This listing is no longer available.");
                }
                if (listing.getSellerUuid().equals(buyer.getUniqueId())) {
                    return TransactionResult.failure("You cannot buy your own listing.");
                }
                // executePurchase and rollbackPurchase call economy without a null check. They
                // rely on this guard running first.
                if (economy == null) {
                    return TransactionResult.failure("Economy is not available.");
                }
                // This balance check only fails fast. The withdraw inside the transaction can
                // still fail, and its result is what actually decides the purchase.
                if (!economy.has(buyer.getUniqueId(), listing.getPrice())) {
                    return TransactionResult.failure("Insufficient funds.");
                }

                // The cache entry is dropped only after a successful purchase. A failed purchase
                // leaves the listing visible as before.
                TransactionResult<AuctionListing> purchaseResult = executePurchase(buyer, listing);
                // Invalidate from cache immediately, don't wait for background refresh
                if (purchaseResult.isSuccess() && cache != null) {
                    cache.invalidate(listingId);
                }
                return purchaseResult;

            } catch (SQLException ex) {
                logger.error("[NxAH][Listing] DB error purchasing listing {} for {}: {}",
                        listingId, buyer.getName(), ex.getMessage());
                return TransactionResult.failure("Database error. Please try again.");
            }
        });
    }

    // =========================================================================
    // Cancel
    // =========================================================================

    /**
     * Cancels an active listing owned by the requester.
     */
    public CompletableFuture<TransactionResult<Boolean>> cancelListing(
            UUID listingId, UUID requester) {

        Objects.requireNonNull(listingId, "listingId");
        Objects.requireNonNull(requester, "requester");

        return trackedAsync(() -> {
            try {
                Optional<AuctionListing> optListing = timed(() -> repository.findById(listingId));

                if (optListing.isEmpty()) {
                    return TransactionResult.failure("Listing not found.");
                }

                AuctionListing listing = optListing.get();

                TransactionResult<Boolean> cancelResult =
                        validateAndCancelListing(listing, requester);
                // Invalidate from in-memory cache so the cancelled listing disappears instantly
                if (cancelResult.isSuccess() && cache != null) {
                    cache.invalidate(listingId);
                }
                return cancelResult;

            } catch (SQLException ex) {
                logger.error("[NxAH][Listing] DB error cancelling listing {}: {}",
                        listingId, ex.getMessage());
                return TransactionResult.failure("Database error. Please try again.");
            }
        });
    }

    // =========================================================================
    // Queries
    // =========================================================================

    /** Returns all active, non-expired listings. */
    public CompletableFuture<List<AuctionListing>> getActiveListings() {
        // When the cache is fresh it is served without touching the database. A DB error returns
        // an empty list and leaves the cache as it was.
        return trackedAsync(() -> {
            // Serve from cache if fresh enough; otherwise query DB and populate cache.
            if (cache != null && !cache.isStale()) {
                if (metricsService != null) metricsService.recordCacheHit();
                return cache.getAll();
            }
            if (cache != null && metricsService != null) metricsService.recordCacheMiss();
            try {
                // Only a successful query refreshes the cache.
                List<AuctionListing> active = timed(() -> repository.findActive());
                if (cache != null) cache.refresh(active);
                return active;
            } catch (SQLException ex) {
                logger.error("[NxAH][Listing] DB error fetching active listings: {}", ex.getMessage());
                return Collections.emptyList();
            }
        });
    }

    /** Returns all listings created by the given player. */
    public CompletableFuture<List<AuctionListing>> getPlayerListings(UUID sellerUuid) {
        return trackedAsync(() -> {
            try {
                return timed(() -> repository.findBySeller(sellerUuid));
            } catch (SQLException ex) {
                logger.error("[NxAH][Listing] DB error fetching listings for {}: {}",
                        sellerUuid, ex.getMessage());
                return Collections.emptyList();
            }
        });
    }

    /** Returns the most-recent N listings for the player (all statuses). */
    public CompletableFuture<List<AuctionListing>> getPlayerHistory(UUID sellerUuid, int limit) {
        return trackedAsync(() -> {
            try {
                return timed(() -> repository.findHistory(sellerUuid, limit));
            } catch (SQLException ex) {
                logger.error("[NxAH][Listing] DB error fetching history for {}: {}",
                        sellerUuid, ex.getMessage());
                return Collections.emptyList();
            }
        });
    }

    /** Returns EXPIRED and RETURNED listings for the seller (returns panel). */
    public CompletableFuture<List<AuctionListing>> getReturnedListings(UUID sellerUuid, int limit) {
        return trackedAsync(() -> {
            // The status filter runs after the history limit is applied. A limit of 10 with 6 sold
            // or cancelled rows yields only 4 results.
            try {
                // Fetch recent history and filter to terminal non-sold statuses
                return timed(() -> repository.findHistory(sellerUuid, limit)).stream()
                        .filter(l -> l.getStatus() == ListingStatus.EXPIRED
                                  || l.getStatus() == ListingStatus.RETURNED)
                        .collect(Collectors.toList());
            } catch (SQLException ex) {
                logger.error("[NxAH][Listing] DB error fetching returns for {}: {}",
                        sellerUuid, ex.getMessage());
                return Collections.emptyList();
            }
        });
    }

    // =========================================================================
    // Rollback helpers (synchronous, called from async stage)
    // =========================================================================

    /**
     * Removes an unverified listing and returns the item to the player's warehouse.
     *
     * <p>This is the cleanup path for a failed post-transaction verification:
     * if {@link #verifyListing(UUID)} returns {@code false}:
     * <ol>
     *   <li>The listing row is deleted from the DB (it should never have been visible).</li>
     *   <li>The item is returned to the player's warehouse via the warehouse system.</li>
     * </ol>
     *
     * <p>Both steps are best-effort and logged on failure. The warehouse step runs
     * even if the DB deletion fails, to prevent item loss.
     *
     * @param listingId  the listing to delete
     * @param playerUuid the player whose warehouse should receive the item
     * @param item       the item to return — must be a clone, not a live inventory reference
     */
    public void rollbackFailedVerification(UUID listingId, UUID playerUuid, ItemStack item) {
        Objects.requireNonNull(listingId,  "listingId");
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(item,       "item");

        // 1. Remove the phantom listing — best-effort; on failure we log and continue.
        try {
            // The warehouse step below runs whether or not this delete succeeds.
            repository.deleteById(listingId);
            logger.debug("[Listing] Deleted unverified listing {} for rollback.", listingId);
        } catch (SQLException ex) {
            logger.error("[NxAH][Listing] CRITICAL: Failed to delete unverified listing {}: {}",
                    listingId, ex.getMessage());
        }

        // 2. Return item to warehouse so the player does not lose it.
        try {
            // The tag "sell_verification_failed" marks where the warehouse item came from.
            warehouseService.addItem(playerUuid, item, "sell_verification_failed");
            logger.debug("[Listing] Returned item to warehouse for player {} after failed verify.",
                    playerUuid);
        } catch (Exception ex) {
            logger.error("[NxAH][Listing] CRITICAL: Failed to return item to warehouse for player {}: {}",
                    playerUuid, ex.getMessage());
        }
    }

    // =========================================================================
    // Verification
    // =========================================================================

    /**
     * Verifies that a listing exists in the database.
     *
     * <p>Intended to be called asynchronously after {@link #createListing} commits,
     * to confirm the write is readable. Returns {@code false} on a DB error.
     */
    public CompletableFuture<Boolean> verifyListing(UUID listingId) {
        Objects.requireNonNull(listingId, "listingId");
        return trackedAsync(() -> {
            try {
                // A DB error is reported as false, the same as a missing row. A caller may then
                // roll back a listing that does exist.
                return timed(() -> repository.findById(listingId)).isPresent();
            } catch (SQLException ex) {
                logger.error("Failed to verify listing {}: {}", listingId, ex.getMessage());
                return false;
            }
        });
    }

    // =========================================================================
    // Expiry
    // =========================================================================

    /** Expires every ACTIVE listing past its expiry time, one listing at a time. */
    public void purgeExpiredListings() {
        try {
            // The sweep can reach addToInventorySync, which blocks waiting on the main thread, so
            // it must be called off the main thread.
            List<AuctionListing> expired = timed(() -> repository.findExpired());
            // Each listing is expired on its own, and expireOneListing catches its own SQL errors.
            // A single bad row therefore does not stop the sweep.
            for (AuctionListing listing : expired) {
                expireOneListing(listing);
            }
            if (!expired.isEmpty()) {
                logger.debug("Purged {} expired listings.", expired.size());
            }
        } catch (SQLException ex) {
            logger.error("[NxAH][Recovery] Error fetching expired listings: {}", ex.getMessage());
        }
    }

    // =========================================================================
    // Private helpers
    // =========================================================================

    /**
     * Async part of {@link #createListing}: checks the limit, serializes the item, inserts
     * the listing and removes it from the seller's inventory inside a transaction.
     */
    private TransactionResult<AuctionListing> doCreateListing(
            Player seller, ItemStack item, double price, long durationSeconds, int maxListings) {
        try {
            // The limit is counted from the database at call time. maxListings was fixed on the
            // calling thread from config and permissions.
            int active = timed(() -> repository.countActiveBySeller(seller.getUniqueId()));
            if (active >= maxListings) {
                return TransactionResult.failure(
                        "Cannot sell: Listing limit reached (" + maxListings + ").");
            }

            // Serialization is tested before the listing object is built or anything is written. A
            // failure here touches neither the database nor the inventory.
            validateSerialization(seller, item, price);

            AuctionListing listing = new AuctionListing(
                    seller.getUniqueId(),
                    seller.getName(),
                    item, price, durationSeconds);

            // Single transaction: DB insert + inventory remove.
            // If anything fails, the listing is rolled back via txManager.
            String itemDesc = item.getType().name() + " x" + item.getAmount();
            // The rollback lambda deletes the inserted row. An IllegalStateException from
            // validateSerialization never reaches this call and is caught below with its
            // user-facing message.
            TransactionResult<AuctionListing> listResult = txManager.execute(
                    TransactionType.AUCTION_LIST,
                    seller.getUniqueId(),
                    price,
                    itemDesc,
                    txn -> runListingTransaction(seller, item, price, listing, txn.getId()),
                    () -> rollbackListing(listing));
            if (!listResult.isSuccess()) incrementMetric(MetricKey.TRANSACTION_FAILED);
            return listResult;

        } catch (SQLException ex) {
            logCreateFailure(seller, item, price, STAGE_DATABASE_INSERT, ex);
            incrementMetric(MetricKey.TRANSACTION_FAILED);
            return TransactionResult.failure("Cannot sell: Database error. Please try again.");
        } catch (IllegalStateException ex) {
            // Stage already logged; just return the carried user-facing message
            return TransactionResult.failure(ex.getMessage());
        }
    }

    /** Runs the DB insert and inventory removal that make up the transactional part of listing creation. */
    private AuctionListing runListingTransaction(
            Player seller, ItemStack item, double price,
            AuctionListing listing, UUID txId) throws Exception {
        try {
            // The insert comes before the inventory removal. A failed removal leaves the item in
            // the inventory, and rollbackListing deletes the row.
            repository.insert(listing, txId);
        } catch (Exception e) {
            logCreateFailure(seller, item, price, STAGE_DATABASE_INSERT, e);
            throw new IllegalStateException("Cannot sell: Database error.", e);
        }
        // With tax-at-listing the seller pays the tax now, and the sale takes none (computeTax).
        // A refused payment fails the transaction while the item is still in the inventory.
        double listingTax = config.getBoolean("auction-house.tax-at-listing", false) ? price * getTaxRate() : 0.0;
        if (listingTax > 0 && (economy == null || !economy.withdraw(seller.getUniqueId(), listingTax))) {
            throw new IllegalStateException("Cannot sell: You cannot pay the listing tax of " + listingTax + ".");
        }
        try {
            // removeItemSync blocks on the main thread, so this transaction must not run on the
            // main thread.
            removeItemSync(seller, item);
        } catch (Exception e) {
            if (listingTax > 0) economy.deposit(seller.getUniqueId(), listingTax);
            logCreateFailure(seller, item, price, STAGE_INVENTORY_REMOVE, e);
            throw new IllegalStateException("Cannot sell: Inventory removal failed.", e);
        }
        incrementMetric(MetricKey.LISTING_CREATED);
        if (rateLimitService != null) rateLimitService.recordSell(seller.getUniqueId());
        // All cached listings are dropped so the new listing shows on the next getActiveListings.
        if (cache != null) cache.invalidateAll();
        return listing;
    }

    /** Validates that the item can be serialized before any inventory mutation occurs. */
    private void validateSerialization(Player seller, ItemStack item, double price) {
        try {
            ListingRepository.serializeItem(item);
        } catch (Exception e) {
            logCreateFailure(seller, item, price, STAGE_ITEM_SERIALIZATION, e);
            throw new IllegalStateException("Cannot sell: Item serialization failed.", e);
        }
    }

    // =========================================================================
    // Journal helpers (no-op when journalRepository is null)
    // =========================================================================

    /** Records the start of a financial operation. Returns null if journal is unavailable. */
    private UUID beginJournal(UUID listingId, UUID playerUuid, JournalOperation op) {
        // This returns null both when no journal is configured and when beginEntry fails.
        // updateJournal treats a null id as nothing to record.
        if (journalRepository == null) return null;
        try {
            return journalRepository.beginEntry(listingId, playerUuid, op);
        } catch (Exception ex) {
            logger.warn("[Journal] Failed to begin journal entry for listing {}: {}",
                    listingId, ex.getMessage());
            return null;
        }
    }

    /** Transitions the journal entry to COMPLETED or FAILED. No-op if journalId is null. */
    private void updateJournal(UUID journalId, boolean success) {
        // A journal failure is only logged, so it never changes the outcome of the purchase it
        // records.
        if (journalRepository == null || journalId == null) return;
        try {
            if (success) {
                journalRepository.completeEntry(journalId);
            } else {
                journalRepository.failEntry(journalId);
            }
        } catch (Exception ex) {
            logger.warn("[Journal] Failed to update journal entry {}: {}", journalId, ex.getMessage());
        }
    }

    /**
     * Rolls back a listing that was inserted but whose transaction failed.
     *
     * <p>If the rollback delete also fails, the listing is logged as CRITICAL so that
     * admins can manually clean the orphan row.
     */
    private void rollbackListing(AuctionListing listing) {
        try {
            // This runs as the compensation for a failed AUCTION_LIST transaction. A failed delete
            // leaves an ACTIVE row whose item is still with the seller.
            repository.deleteById(listing.getId());
            logger.debug("[Listing] Rolled back listing {} after transaction failure.", listing.getId());
        } catch (SQLException ex) {
            logger.error("[NxAH][Listing] CRITICAL: Failed to delete orphaned listing {}: {}",
                    listing.getId(), ex.getMessage());
        }
    }

    /** Logs a structured create-listing failure with the given stage and cause. */
    private void logCreateFailure(Player seller, ItemStack item, double price, String stage, Object cause) {
        logger.error("[NxAH][Listing] CREATE FAILED");
        logger.error("  player: {}", seller.getName());
        logger.error("  item:   {} x{}", item.getType().name(), item.getAmount());
        logger.error("  price:  {}", price);
        logger.error("  stage:  {}", stage);
        // The cause may be a message string or a Throwable. Only the message is logged at normal
        // levels.
        logger.error("  cause:  {}", cause instanceof Throwable t ? t.getMessage() : cause);
        // The full stack trace is written only when debug logging is enabled.
        if (logger.isDebugEnabled() && cause instanceof Throwable t) {
            logger.error("[Listing] Full stacktrace:", t);
        }
    }

    private TransactionResult<AuctionListing> executePurchase(
            Player buyer, AuctionListing listing) {

        // Write a journal entry BEFORE the transaction begins.
        // It is transitioned to COMPLETED or FAILED after txManager.execute() returns.
        UUID journalId = beginJournal(listing.getId(), buyer.getUniqueId(), JournalOperation.BUY);

        // fundsWithdrawn flag: set to true AFTER a successful withdraw() so the
        // rollback lambda can correctly decide whether a refund is needed.
        AtomicBoolean fundsWithdrawn = new AtomicBoolean(false);
        // The id of the item once it is stored in the buyer's warehouse, so a rollback can take it back.
        AtomicReference<UUID> storedItemId = new AtomicReference<>();

        TransactionResult<AuctionListing> result = txManager.execute(
                TransactionType.AUCTION_PURCHASE,
                buyer.getUniqueId(),
                listing.getSellerUuid(),
                listing.getPrice(),
                listing.getItem().getType().name(),
                txn -> {
                    // Re-read listing to confirm it's still available (race protection)
                    Optional<AuctionListing> fresh;
                    try {
                        fresh = timed(() -> repository.findById(listing.getId()));
                    } catch (SQLException ex) {
                        throw new IllegalStateException("Database error during purchase validation.", ex);
                    }

                    // Availability is checked again on a fresh read inside the transaction,
                    // because the checks in purchaseListing ran earlier and another buyer may have
                    // bought the listing since.
                    if (fresh.isEmpty() || !fresh.get().isAvailable()) {
                        throw new IllegalStateException("This listing is no longer available.");
                    }
                    // Funds are taken before the row is marked SOLD. This lets the rollback use
                    // fundsWithdrawn alone to tell whether there is anything to undo. A failed
                    // re-read or withdraw changes nothing, so the rollback does nothing.
                    AuctionListing l = fresh.get();

                    // Step 1: Withdraw from buyer.
                    if (!economy.withdraw(buyer.getUniqueId(), l.getPrice())) {
                        throw new IllegalStateException("Failed to deduct buyer funds.");
                    }
                    // fundsWithdrawn=true signals that rollback must refund the buyer.
                    fundsWithdrawn.set(true);

                    // Step 2: Mark listing as SOLD, stamped with the transaction id.
                    l.setStatus(ListingStatus.SOLD);
                    l.setBuyerUuid(buyer.getUniqueId());
                    // The row is stamped with this transaction's id. If a later step throws,
                    // rollbackPurchase sets the row back to ACTIVE with no buyer.
                    repository.updateStatus(l.getId(), ListingStatus.SOLD, buyer.getUniqueId(), txn.getId());

                    // Step 3: Add item to buyer warehouse via the strict variant.
                    // A failure propagates and triggers the rollback lambda, which
                    // refunds the buyer and restores the listing to ACTIVE.
                    try {
                        storedItemId.set(warehouseService.addItemStrict(buyer.getUniqueId(), l.getItem(), "auction_purchase"));
                    } catch (SQLException ex) {
                        logger.error("[NxAH][Purchase] CRITICAL: Warehouse insert failed for buyer {} listing {}. "
                                + "Triggering full rollback (refund + listing restore). Error: {}",
                                buyer.getName(), l.getId(), ex.getMessage());
                        throw new IllegalStateException(
                                "Item delivery to warehouse failed. Your purchase has been refunded.", ex);
                    }

                    // Step 4: Pay seller. A refused deposit is queued and does not fail the
                    // transaction; a payout that cannot be queued does.
                    double tax          = computeTax(l);
                    // The seller is paid the price minus tax. For example, a price of 100 at the
                    // default rate of 0.05 pays 95 to the seller and keeps 5.
                    double sellerPayout = l.getPrice() - tax;
                    // A failed seller deposit is queued with payoutService, or only logged when
                    // there is none, and the purchase still counts as successful. If the queue
                    // insert fails, the purchase fails and is rolled back, item included.
                    if (!economy.deposit(l.getSellerUuid(), sellerPayout)) {
                        if (payoutService != null) {
                            if (!payoutService.queuePayout(l.getSellerUuid(), sellerPayout, l.getId())) {
                                throw new IllegalStateException(
                                        "The seller could not be paid. Your purchase has been refunded.");
                            }
                            logger.error("[Purchase] Failed to pay seller {} amount {} for listing {}. Queued for recovery.",
                                    l.getSellerUuid(), sellerPayout, l.getId());
                        } else {
                            logger.error("[NxAH][Purchase] CRITICAL: Failed to pay seller {} amount {} "
                                            + "for listing {}. Manual admin intervention required.",
                                    l.getSellerUuid(), sellerPayout, l.getId());
                        }
                    }

                    return l;
                },
                // Buyer is only refunded (and the listing restored) when their funds
                // were actually withdrawn.
                () -> {
                    // The refund is guarded by the flag because a failure before or during the
                    // withdraw has taken nothing from the buyer.
                    if (fundsWithdrawn.get()) rollbackPurchase(buyer, listing);
                    // An item already stored for the buyer is taken back out of the warehouse.
                    if (storedItemId.get() != null
                            && !warehouseService.removeItem(buyer.getUniqueId(), storedItemId.get())) {
                        logger.error("[NxAH][Purchase] CRITICAL: Failed to take item {} of listing {} back "
                                + "from buyer {}'s warehouse. Manual admin intervention required.",
                                storedItemId.get(), listing.getId(), buyer.getName());
                    }
                });

        // Update journal based on outcome.
        updateJournal(journalId, result.isSuccess());

        if (result.isSuccess()) {
            incrementMetric(MetricKey.LISTING_SOLD);
            if (rateLimitService != null) rateLimitService.recordBuy(buyer.getUniqueId());
        } else {
            incrementMetric(MetricKey.TRANSACTION_FAILED);
        }
        return result;
    }

    private double computeTax(AuctionListing listing) {
        return listing.getPrice() * getSaleTaxRate();
    }

    /** The fraction of the price taken from the seller when a listing sells. */
    public double getSaleTaxRate() {
        // With tax-at-listing enabled the sale is tax-free, so the seller receives the full price.
        boolean taxAtListing = config.getBoolean("auction-house.tax-at-listing", false);
        if (taxAtListing) return 0.0;  // tax already collected at listing creation
        return getTaxRate();
    }

    private double getTaxRate() {
        // This is a fraction of the price. The default of 0.05 means 5 percent.
        return config.getDouble("auction-house.listing-tax", 0.05);
    }

    /**
     * Rolls back a failed purchase — both independent legs are attempted:
     * <ol>
     *   <li>Refunds the buyer's economy balance, or queues the refund as a payout when the
     *       deposit is refused.</li>
     *   <li>Restores the listing in DB to ACTIVE status (clears the SOLD stamp).</li>
     * </ol>
     *
     * <p>Both steps are attempted regardless of whether the other succeeds.
     * This prevents an inconsistent state where the buyer is refunded but the
     * listing remains SOLD in the database.
     *
     * <p>If the DB step fails, the listing is logged as CRITICAL so admins can
     * manually restore the row.
     */
    private void rollbackPurchase(Player buyer, AuctionListing listing) {
        // Leg 1: Refund buyer — best effort. A refused refund is queued like a seller payout.
        // Leg 2 below runs whatever the refund outcome was.
        if (economy.deposit(buyer.getUniqueId(), listing.getPrice())) {
            logger.debug("[Purchase] Refunded {} to buyer {} after rollback.",
                    listing.getPrice(), buyer.getName());
        } else if (payoutService == null
                || !payoutService.queuePayout(buyer.getUniqueId(), listing.getPrice(), listing.getId())) {
            logger.error("[NxAH][Purchase] CRITICAL: Failed to refund {} to buyer {} for listing {}. "
                    + "Manual admin intervention required.", listing.getPrice(), buyer.getName(), listing.getId());
        }

        // Leg 2: Restore listing to ACTIVE in DB.
        // Must happen even if Leg 1 failed — the seller should not lose their listing.
        try {
            // The in-memory listing is reset only after the row update succeeds. If that update
            // fails, the object keeps whatever status it had.
            repository.updateStatus(listing.getId(), ListingStatus.ACTIVE, null);
            listing.setStatus(ListingStatus.ACTIVE);
            listing.setBuyerUuid(null);
            logger.debug("[Purchase] Restored listing {} to ACTIVE after rollback.", listing.getId());
        } catch (SQLException ex) {
            logger.error("[NxAH][Purchase] CRITICAL: Failed to restore listing {} after rollback. "
                    + "Listing may be stuck in SOLD state. Manual intervention needed.",
                    listing.getId());
        }
    }

    private TransactionResult<Boolean> validateAndCancelListing(AuctionListing listing, UUID requester) {
        // Only the seller may cancel. There is no permission override in this path.
        boolean isOwner = listing.getSellerUuid().equals(requester);

        if (!isOwner) {
            return TransactionResult.failure("You cannot cancel this listing.");
        }
        if (!listing.getStatus().isCancellable()) {
            return TransactionResult.failure(
                    "This listing cannot be cancelled (status: " + listing.getStatus() + ").");
        }
        // An expired listing that is still ACTIVE is left for the expiry sweep, which delivers the
        // item itself. Cancelling it here would hand the item back through a second path.
        if (listing.isExpired()) {
            return TransactionResult.failure(
                    "This listing has expired. Your item will be returned to your warehouse automatically.");
        }

        // Pass txId to updateStatus so the tx_id column is stamped on the row.
        TransactionResult<Boolean> cancelResult = txManager.execute(
                TransactionType.AUCTION_CANCEL,
                requester,
                0,
                listing.getItem().getType().name(),
                txn -> {
                    // The status is written before the item goes to the warehouse; if the warehouse
                    // refuses the item (full, or a database error) the listing is set back to ACTIVE.
                    repository.updateStatus(listing.getId(), ListingStatus.CANCELLED, null, txn.getId());
                    if (!warehouseService.addItem(listing.getSellerUuid(), listing.getItem(), "listing_cancelled")) {
                        repository.updateStatus(listing.getId(), ListingStatus.ACTIVE, null);
                        throw new IllegalStateException("your warehouse is full or unavailable");
                    }
                    return Boolean.TRUE;
                },
                null);
        if (cancelResult.isSuccess()) {
            incrementMetric(MetricKey.LISTING_CANCELLED);
        } else {
            incrementMetric(MetricKey.TRANSACTION_FAILED);
        }
        return cancelResult;
    }

    /**
     * Expires a single listing: transitions status ACTIVE→EXPIRED, then delivers
     * the item back to the seller and marks the listing RETURNED.
     *
     * <p><b>Delivery logic (when {@link PendingReturnRepository} is present):</b>
     * <ol>
     *   <li>If the seller is currently ONLINE, try to deliver directly to their
     *       Bukkit inventory. On success: mark RETURNED, done.
     *       On "inventory full" or error: fall through to step 2.</li>
     *   <li>Otherwise: insert the item into {@code pending_returns} and mark the
     *       listing RETURNED. The seller claims the item later.</li>
     * </ol>
     *
     * <p><b>Compatibility mode</b> (no PendingReturnRepository): the item is stored
     * directly in the warehouse and the listing is marked RETURNED.
     * This preserves compatibility for callers that instantiate
     * {@code ListingService} with the 7-argument constructor.
     *
     * <p>SQL errors are logged; a listing left in EXPIRED state is finalized by
     * {@link #recoverExpiredListings()}.
     */
    private void expireOneListing(AuctionListing listing) {
        try {
            // Step 1: Atomic CAS — ACTIVE→EXPIRED.
            // Only the thread/node that wins this CAS proceeds to item delivery.
            // If we crash after the CAS but before delivery, the row stays EXPIRED,
            // which the startup recovery scan detects and finalizes.
            boolean cas = timed(() -> repository.updateStatusCAS(
                    listing.getId(), ListingStatus.EXPIRED, ListingStatus.ACTIVE));
            // A lost CAS means another sweep, or a status change such as a purchase or cancel, got
            // there first. The item must not be delivered a second time.
            if (!cas) {
                logger.debug("[Expiry] Listing {} already transitioned; concurrent sweep skipped.", listing.getId());
                return;
            }
            incrementMetric(MetricKey.LISTING_EXPIRED);

            // Step 2: Deliver item.
            if (pendingReturnRepository != null) {
                // ── Step 2a: Direct delivery if seller is ONLINE ─────────────────
                boolean delivered = false;
                // What is still to be returned: the whole stack, or what did not fit in the inventory.
                ItemStack undelivered = listing.getItem();
                // Direct delivery is only tried when a lookup was supplied and it returns a player
                // who is online. Any other case goes straight to pending_returns.
                if (onlinePlayerLookup != null) {
                    Player onlineSeller = onlinePlayerLookup.apply(listing.getSellerUuid());
                    if (onlineSeller != null && onlineSeller.isOnline()) {
                        try {
                            // addToInventorySync returns a Map: index → leftover ItemStack.
                            // An empty Map means full delivery (vanilla addItem semantics).
                            Map<Integer, ItemStack> leftover =
                                    addToInventorySync(onlineSeller, listing.getItem());
                            // Any leftover, even a partial one, is treated as not delivered and
                            // falls through to a pending return of the part that did not fit.
                            if (leftover.isEmpty()) {
                                delivered = true;
                                // Direct delivery succeeded — mark RETURNED in one step.
                                // Use updateStatusReturned to set returnedAt + returnReason together.
                                Instant directNow = Instant.now();
                                repository.updateStatusReturned(
                                        listing.getId(), ListingStatus.RETURNED, directNow, ReturnReason.EXPIRED);
                                listing.setStatus(ListingStatus.RETURNED);
                                listing.setReturnedAt(directNow);
                                listing.setReturnReason(ReturnReason.EXPIRED);
                                logger.debug("[Expiry] Listing {} delivered directly to online seller {}.",
                                        listing.getId(), listing.getSellerUuid());
                            } else {
                                undelivered = leftover.values().iterator().next();
                                logger.debug("[Expiry] Listing {} seller {} online but inventory full; queuing pending return.",
                                        listing.getId(), listing.getSellerUuid());
                            }
                        } catch (Exception ex) {
                            logger.error("[Expiry] Direct delivery failed for listing {} seller {}: {}; "
                                            + "falling back to pending_returns.",
                                    listing.getId(), listing.getSellerUuid(), ex.getMessage());
                        }
                    }
                }

                if (!delivered) {
                    // ── Step 2b: Store in pending_returns ────────────────────────
                    PendingReturn pr = new PendingReturn(
                            listing.getId(),
                            listing.getSellerUuid(),
                            undelivered,
                            ReturnReason.EXPIRED);
                    // The pending row is written before the status becomes RETURNED. A crash in
                    // between leaves the listing EXPIRED with a pending row, and recovery phase 2
                    // finishes it without inserting a duplicate.
                    pendingReturnRepository.insert(pr);
                    incrementMetric(MetricKey.RETURN_CREATED);
                    // Mark RETURNED only after pending_returns row is committed.
                    Instant now = Instant.now();
                    repository.updateStatusReturned(
                            listing.getId(), ListingStatus.RETURNED, now, ReturnReason.EXPIRED);
                    listing.setStatus(ListingStatus.RETURNED);
                    listing.setReturnedAt(now);
                    listing.setReturnReason(ReturnReason.EXPIRED);
                    logger.debug("[Expiry] Listing {} expired; item queued in pending_returns for seller {}.",
                            listing.getId(), listing.getSellerUuid());
                }

            } else {
                // ── Compatibility mode: store directly in warehouse ───────────────
                warehouseService.addItem(listing.getSellerUuid(), listing.getItem(), "listing_expired");
                // Use updateStatus() for compatibility-mode — no returnedAt/returnReason needed (no PendingReturn).
                repository.updateStatus(listing.getId(), ListingStatus.RETURNED, null);
                // In this mode the item goes to the warehouse before the status update. No
                // returnedAt or returnReason is recorded on the row.
                listing.setStatus(ListingStatus.RETURNED);
                logger.debug("[Expiry] Listing {} expired; item stored in warehouse (compat mode).", listing.getId());
            }

        } catch (SQLException ex) {
            logger.error("[Expiry] Error expiring listing {}: {}", listing.getId(), ex.getMessage());
        }
    }

    // =========================================================================
    // Startup recovery
    // =========================================================================

    /**
     * Startup recovery scan.
     *
     * <p>Handles two cases:
     * <ol>
     *   <li><b>Normal recovery:</b> ACTIVE+expired listings are processed via
     *       {@link #expireOneListing} as if the sweep already ran.</li>
     *   <li><b>Crash-window recovery:</b> EXPIRED listings whose item delivery
     *       never completed (the plugin crashed between the CAS-to-EXPIRED step
     *       and {@code updateStatusReturned}) get a pending_returns row if none
     *       exists yet and are marked RETURNED.</li>
     * </ol>
     */
    public void recoverExpiredListings() {
        try {
            // Phase 1: ACTIVE + expired (normal crash recovery).
            List<AuctionListing> expiredActive = timed(() -> repository.findExpired());
            // Phase 1 runs before phase 2, so any listing it leaves in EXPIRED after a partial
            // failure is finalized by phase 2 in the same scan.
            if (!expiredActive.isEmpty()) {
                logger.info("[Recovery] Found {} ACTIVE expired listing(s) to recover.", expiredActive.size());
                for (AuctionListing l : expiredActive) {
                    expireOneListing(l);
                }
            }

            // Phase 2: EXPIRED status (crash in the CAS→RETURNED gap).
            if (pendingReturnRepository != null) {
                // Phase 2 runs only when pending returns are available, so compatibility mode
                // never finalizes EXPIRED rows here.
                List<AuctionListing> stuck = timed(() -> repository.findByStatus(ListingStatus.EXPIRED));
                if (!stuck.isEmpty()) {
                    logger.info("[Recovery] Found {} stuck EXPIRED listing(s) to finalize.", stuck.size());
                    for (AuctionListing l : stuck) {
                        // Each listing has its own try, so one failing row does not stop the rest
                        // from being finalized.
                        try {
                            // Only insert a PendingReturn if one doesn't already exist.
                            if (pendingReturnRepository.findByListingId(l.getId()).isEmpty()) {
                                // The existence check makes this phase safe to repeat. A listing
                                // that already has a pending row only gets its status set to
                                // RETURNED.
                                PendingReturn pr = new PendingReturn(
                                        l.getId(), l.getSellerUuid(), l.getItem(), ReturnReason.EXPIRED);
                                pendingReturnRepository.insert(pr);
                            }
                            // Set returnedAt + returnReason in the same statement.
                            repository.updateStatusReturned(
                                    l.getId(), ListingStatus.RETURNED, Instant.now(), ReturnReason.EXPIRED);
                        } catch (SQLException inner) {
                            logger.error("[Recovery] Failed to finalize EXPIRED listing {}: {}",
                                    l.getId(), inner.getMessage());
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            logger.error("[Recovery] Startup recovery scan failed: {}", ex.getMessage());
        }
    }

    // =========================================================================
    // Return system — claim expired/returned items from pending_returns
    // =========================================================================

    /** Returns all unclaimed pending returns for the given player. */
    public CompletableFuture<List<PendingReturn>> getPendingReturns(UUID sellerUuid) {
        Objects.requireNonNull(sellerUuid, "sellerUuid");
        if (pendingReturnRepository == null) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
        return trackedAsync(() -> {
            try {
                return pendingReturnRepository.findBySeller(sellerUuid);
            } catch (SQLException ex) {
                logger.error("[PendingReturns] DB error for {}: {}", sellerUuid, ex.getMessage());
                return Collections.emptyList();
            }
        });
    }

    /**
     * Claims a single pending return item for the player.
     *
     * <p>Flow:
     * <ol>
     *   <li>Fetch the PendingReturn from DB (verify ownership).</li>
     *   <li>DELETE the row (race-safe: if rowsAffected==0, already claimed).</li>
     *   <li>Add the item to the player's Bukkit inventory on the main thread.</li>
     * </ol>
     */
    public CompletableFuture<TransactionResult<Boolean>> claimPendingReturn(
            Player player, UUID pendingReturnId) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(pendingReturnId, "pendingReturnId");
        if (pendingReturnRepository == null) {
            return CompletableFuture.completedFuture(
                    TransactionResult.failure("Returns feature is not available."));
        }
        return trackedAsync(() -> {
            try {
                Optional<PendingReturn> opt = pendingReturnRepository.findById(pendingReturnId);
                if (opt.isEmpty()) {
                    return TransactionResult.failure("Item not found or already claimed.");
                }
                PendingReturn pr = opt.get();
                if (!pr.getSellerUuid().equals(player.getUniqueId())) {
                    return TransactionResult.failure("You cannot claim this item.");
                }

                // Phase 1: delete the row inside a transaction (race-safe via deleteByIdIfExists).
                // Phase 2: deliver item to player inventory on main thread.
                // If the inventory is full, the leftover is re-inserted into
                // pending_returns so the player can claim it again.
                TransactionResult<Boolean> deleteResult = txManager.execute(
                        TransactionType.RETURNS_CLAIM,
                        player.getUniqueId(),
                        0,
                        pr.getItem().getType().name(),
                        txn -> {
                            // The delete happens before delivery. When two claims race for the
                            // same row, only the one whose delete affects a row goes on to
                            // deliver.
                            if (!pendingReturnRepository.deleteByIdIfExists(pendingReturnId)) {
                                throw new IllegalStateException(
                                        "Item already claimed by a concurrent request.");
                            }
                            return Boolean.TRUE;
                        },
                        null); // no compensation — rollback is DB re-insert below

                // A failed delete returns straight away, so nothing is delivered for a row this
                // request did not remove.
                if (!deleteResult.isSuccess()) {
                    return deleteResult;
                }

                // Deliver item (blocking, main thread). Row is already deleted.
                Map<Integer, ItemStack> leftover = addToInventorySync(player, pr.getItem());
                // Once the delete has committed, the only way to keep an undelivered item is the
                // re-insert below. If that insert also fails, the item exists nowhere.
                if (!leftover.isEmpty()) {
                    // Re-insert the row so the item is not lost.
                    // Use the first leftover stack: if no item could be stored at all it will
                    // be the full clone; if partial storage happened it is the remainder.
                    ItemStack undelivered = leftover.values().iterator().next();
                    // A single stack is passed to addItem, so the leftover map holds at most one
                    // entry. Its first value is therefore the whole undelivered remainder.
                    try {
                        pendingReturnRepository.insert(new PendingReturn(
                                pr.getListingId(), pr.getSellerUuid(), undelivered, pr.getReason()));
                    } catch (SQLException reInsertEx) {
                        logger.error("[NxAH][ClaimReturn] CRITICAL: failed to re-queue item for {} "
                                + "after inventory-full; item may be lost! pendingReturn={}. Error: {}",
                                player.getName(), pendingReturnId, reInsertEx.getMessage());
                    }
                    // This is reported as a failure even when part of the stack was delivered,
                    // because only the remainder was re-queued.
                    return TransactionResult.failure(
                            "Your inventory is full. Item kept in pending returns for later.");
                }

                logger.debug("[ClaimReturn] Player {} claimed pending return {}.",
                        player.getName(), pendingReturnId);
                // This is the delete's result, TRUE, which is returned only after a full delivery.
                return deleteResult;
            } catch (SQLException ex) {
                logger.error("[ClaimReturn] DB error for {}: {}", player.getName(), ex.getMessage());
                return TransactionResult.failure("Database error. Please try again.");
            } catch (Exception ex) {
                // This also catches the IllegalStateException thrown by addToInventorySync on a
                // timeout or error. That happens after the row has already been deleted.
                logger.error("[ClaimReturn] Unexpected error for {}: {}", player.getName(), ex.getMessage());
                return TransactionResult.failure("An error occurred. Please try again.");
            }
        });
    }

    /**
     * Claims all pending returns for the player, delivering each item to their inventory.
     * Stops adding once the inventory is full; remaining items are left in pending_returns.
     * An error on a single item is logged and the next item is tried.
     *
     * @return the number of items successfully delivered
     */
    public CompletableFuture<Integer> claimAllPendingReturns(Player player) {
        Objects.requireNonNull(player, "player");
        if (pendingReturnRepository == null) {
            return CompletableFuture.completedFuture(0);
        }
        return trackedAsync(() -> {
            try {
                List<PendingReturn> all = pendingReturnRepository.findBySeller(player.getUniqueId());
                int delivered = 0;
                for (PendingReturn pr : all) {
                    try {
                        // The delete comes before delivery, as in claimPendingReturn. A row
                        // already taken by a concurrent claim is skipped and not counted.
                        if (!pendingReturnRepository.deleteByIdIfExists(pr.getId())) {
                            continue; // already claimed by a concurrent request
                        }
                        Map<Integer, ItemStack> leftover =
                                addToInventorySync(player, pr.getItem());
                        // Only items delivered in full are counted. A partially delivered item is
                        // re-queued and does not add to the total.
                        if (leftover.isEmpty()) {
                            delivered++;
                        } else {
                            try {
                                pendingReturnRepository.insert(new PendingReturn(
                                        pr.getListingId(), pr.getSellerUuid(),
                                        leftover.values().iterator().next(),
                                        pr.getReason()));
                            } catch (SQLException reInsertEx) {
                                logger.error("[NxAH][ClaimAll] CRITICAL: failed to re-queue item "
                                        + "for {}: {}", player.getName(), reInsertEx.getMessage());
                            }
                            // Once one item does not fit, the rest are left in pending_returns
                            // untouched instead of being deleted and re-inserted one by one.
                            break; // inventory is full
                        }
                    } catch (Exception ex) {
                        logger.error("[ClaimAll] Error claiming {} for {}: {}",
                                pr.getId(), player.getName(), ex.getMessage());
                    }
                }
                return delivered;
            } catch (SQLException ex) {
                logger.error("[ClaimAll] DB error for {}: {}", player.getName(), ex.getMessage());
                return 0;
            }
        });
    }

    /**
     * Delivers an item to {@code player}'s Bukkit inventory, returning any
     * overflow (items that did not fit) as a {@code Map<Integer, ItemStack>}.
     *
     * <p>Follows Bukkit's {@code Inventory.addItem()} return convention:
     * <ul>
     *   <li><b>Empty map</b> — all items were stored; the operation fully succeeded.</li>
     *   <li><b>Non-empty map</b> — some (or all) items did NOT fit; the map keys are
     *       the original slot indices and the values are the leftover stacks.</li>
     * </ul>
     *
     * <p><b>Threading:</b> the add is scheduled on the main thread via
     * {@link TaskScheduler#runSync(Runnable)} and this method blocks up to 5 seconds
     * for the result, so it must not be called from the main thread itself.
     *
     * @param player the target player
     * @param item   the item to deliver (a clone is added so callers keep their reference)
     * @return a map of {@code slotIndex → leftover stack}; empty if fully delivered
     * @throws IllegalStateException if the operation times out, fails or is interrupted
     */
    private Map<Integer, ItemStack> addToInventorySync(
            Player player, ItemStack item) {
        CompletableFuture<Map<Integer, ItemStack>> future =
                new CompletableFuture<>();
        // The task completes the future itself. If the main thread never runs it, only the
        // 5-second timeout below ends the wait.
        scheduler.runSync(() -> {
            // A clone is handed to the inventory, so the caller's stack is never stored in or
            // changed by it.
            Map<Integer, ItemStack> leftover =
                    player.getInventory().addItem(item.clone());
            future.complete(leftover);
        });
        try {
            // This blocks the calling thread until the main thread has run the task. The expiry,
            // recovery and claim paths that reach it must therefore run off the main thread.
            return future.get(5, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new IllegalStateException("Timed out waiting for inventory delivery to " + player.getName(), ex);
        } catch (ExecutionException ex) {
            throw new IllegalStateException("Error delivering item to " + player.getName(), ex.getCause());
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before rethrowing, so code further up still sees that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while delivering item to " + player.getName(), ex);
        }
    }

    /**
     * Removes an item from {@code player}'s Bukkit inventory synchronously on the main thread.
     *
     * <p>Delegates to the main thread via {@link TaskScheduler#runSync(Runnable)} and
     * blocks up to 5 seconds until complete. The full amount must still be present in
     * the inventory; otherwise nothing is removed and the operation fails.
     *
     * @throws IllegalStateException if the item is no longer in the inventory, or the
     *         operation times out, fails or is interrupted
     */
    private void removeItemSync(Player player, ItemStack item) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        scheduler.runSync(() -> {
            // Checking the full amount first means the common failure, an item moved or dropped
            // since listing, removes nothing at all.
            if (!player.getInventory().containsAtLeast(item, item.getAmount())) {
                future.completeExceptionally(new IllegalStateException(
                        "Item is no longer in the inventory of " + player.getName()));
                return;
            }
            // A non-empty leftover map means fewer than item.getAmount() matching items were
            // found.
            Map<Integer, ItemStack> leftover = player.getInventory().removeItem(item);
            if (!leftover.isEmpty()) {
                int missing = leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
                // If removeItem still leaves a leftover, the part that was taken is put back. For
                // example, amount 16 with 4 missing means 12 were removed, and 12 are re-added.
                int removed = item.getAmount() - missing;
                if (removed > 0) {
                    ItemStack restore = item.clone();
                    restore.setAmount(removed);
                    player.getInventory().addItem(restore);
                }
                future.completeExceptionally(new IllegalStateException(
                        "Item is no longer in the inventory of " + player.getName()));
                return;
            }
            future.complete(null);
        });
        try {
            future.get(5, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new IllegalStateException(
                    "Timed out waiting for inventory item removal for " + player.getName(), ex);
        } catch (ExecutionException ex) {
            throw new IllegalStateException(
                    "Error removing item from inventory for " + player.getName(), ex.getCause());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(
                    "Interrupted while removing item from inventory for " + player.getName(), ex);
        }
    }

    // =========================================================================
    // Structured failure stages for logCreateFailure
    // =========================================================================

    private static final String STAGE_VALIDATION         = "VALIDATION";
    private static final String STAGE_ITEM_SERIALIZATION = "ITEM_SERIALIZATION";
    private static final String STAGE_DATABASE_INSERT    = "DATABASE_INSERT";
    private static final String STAGE_INVENTORY_REMOVE   = "INVENTORY_REMOVE";

}
