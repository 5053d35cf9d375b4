package com.zenvirel.nxauctionhouse.warehouse.service;

import com.zenvirel.nxauctionhouse.core.config.ConfigManager;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.core.scheduler.TaskScheduler;
import com.zenvirel.nxauctionhouse.transaction.TransactionManager;
import com.zenvirel.nxauctionhouse.transaction.TransactionResult;
import com.zenvirel.nxauctionhouse.transaction.TransactionType;
import com.zenvirel.nxauctionhouse.warehouse.model.WarehouseItem;
import com.zenvirel.nxauctionhouse.warehouse.repository.WarehouseRepository;

import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Players' item storage: items bought, cancelled or otherwise handed back land here and are
 * withdrawn into the inventory later.
 *
 * <p>Reads and claims run off the main thread ({@link CompletableFuture#supplyAsync}); deposits
 * are synchronous and blocking, so callers run them off the main thread too. Inventory changes
 * happen on the main thread via {@link TaskScheduler#runSync(Runnable)}.
 */
public final class WarehouseService {

    /** Matched exactly by WarehouseGui. */
    private static final String NOT_FOUND = "Item not found in warehouse.";

    private final WarehouseRepository repository;
    private final TransactionManager txManager;
    private final ConfigManager config;
    private final TaskScheduler scheduler;
    private final PluginLogger logger;

    public WarehouseService(WarehouseRepository repository, TransactionManager txManager,
                            ConfigManager config, TaskScheduler scheduler, PluginLogger logger) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.txManager = Objects.requireNonNull(txManager, "txManager");
        this.config = Objects.requireNonNull(config, "config");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    // -------------------------------------------------------------------------
    // Reads
    // -------------------------------------------------------------------------

    /** The owner's items, oldest first. A database error completes the future exceptionally. */
    public CompletableFuture<List<WarehouseItem>> getItems(UUID owner) {
        Objects.requireNonNull(owner, "owner");
        return CompletableFuture.supplyAsync(() -> {
            try {
                return repository.findByOwner(owner);
            } catch (SQLException ex) {
                logger.error("[NxAH][Warehouse] Could not load items of {}: {}", owner, ex.getMessage());
                throw new CompletionException(ex);
            }
        });
    }

    /** Number of items the owner holds. A database error completes the future exceptionally. */
    public CompletableFuture<Integer> getItemCount(UUID owner) {
        Objects.requireNonNull(owner, "owner");
        return CompletableFuture.supplyAsync(() -> {
            try {
                return repository.countByOwner(owner);
            } catch (SQLException ex) {
                logger.error("[NxAH][Warehouse] Could not count items of {}: {}", owner, ex.getMessage());
                throw new CompletionException(ex);
            }
        });
    }

    // -------------------------------------------------------------------------
    // Deposit
    // -------------------------------------------------------------------------

    /**
     * Stores an item (blocking). Returns {@code false}, and logs why, on a database error or when
     * the owner already holds {@code warehouse.max-items-per-player} items (0 = no limit).
     */
    public boolean addItem(UUID owner, ItemStack item, String source) {
        try {
            addItemStrict(owner, item, source);
            return true;
        } catch (SQLException ex) {
            logger.error("[NxAH][Warehouse] Could not store {} for {} (source {}): {}",
                    item.getType(), owner, source, ex.getMessage());
            return false;
        }
    }

    /**
     * Same as {@link #addItem}, but every failure, the item limit included, throws. Returns the
     * stored item's id.
     *
     * <p>The limit check and the insert are two statements, so concurrent deposits for one owner
     * can pass the limit by a few items. No transaction lock is taken: callers already run inside
     * their own transactions.
     */
    public UUID addItemStrict(UUID owner, ItemStack item, String source) throws SQLException {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(item, "item");
        int max = config.getInt("warehouse.max-items-per-player", 100);
        if (max > 0 && repository.countByOwner(owner) >= max) {
            throw new SQLException("Warehouse of " + owner + " is full (" + max + " items).");
        }
        UUID id = UUID.randomUUID();
        repository.insert(new WarehouseItem(id, owner, item, source, Instant.now()));
        logger.debug("[Warehouse] Stored {} x{} for {} (source {}).",
                item.getType(), item.getAmount(), owner, source);
        return id;
    }

    /** Deletes one of the owner's items (blocking); {@code false} when it is gone or on a database error. */
    public boolean removeItem(UUID owner, UUID itemId) {
        try {
            return repository.deleteByIdAndOwner(itemId, owner);
        } catch (SQLException ex) {
            logger.error("[NxAH][Warehouse] Could not remove item {} of {}: {}", itemId, owner, ex.getMessage());
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Claim
    // -------------------------------------------------------------------------

    /**
     * Withdraws one item into the player's inventory.
     *
     * <p>Success with {@code true}: delivered and removed. Success with {@code false}: it did not
     * (fully) fit; what did not fit stays in the warehouse under the same id. Failure with
     * "Item not found in warehouse.": the item is gone or not the player's, including when a
     * concurrent claim took it first (the row is deleted before delivery, and only the caller
     * whose delete removed it delivers).
     */
    public CompletableFuture<TransactionResult<Boolean>> claimItem(Player player, UUID itemId) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(itemId, "itemId");
        UUID owner = player.getUniqueId();
        return CompletableFuture.supplyAsync(() -> {
            try {
                Optional<WarehouseItem> opt = repository.findById(itemId);
                if (opt.isEmpty() || !opt.get().getOwnerUuid().equals(owner)) {
                    return TransactionResult.failure(NOT_FOUND);
                }
                WarehouseItem wi = opt.get();
                return txManager.execute(
                        TransactionType.WAREHOUSE_CLAIM,
                        owner,
                        0,
                        wi.getItem().getType().name(),
                        txn -> {
                            if (!repository.deleteByIdAndOwner(itemId, owner)) {
                                throw new IllegalStateException(NOT_FOUND);
                            }
                            ItemStack undelivered = deliverSync(player, wi.getItem());
                            if (undelivered == null) {
                                logger.debug("[Warehouse] {} claimed item {}.", player.getName(), itemId);
                                return Boolean.TRUE;
                            }
                            // Put back what did not fit, under the same id and time, so it keeps
                            // its place in the list.
                            try {
                                repository.insert(new WarehouseItem(
                                        itemId, owner, undelivered, wi.getSource(), wi.getAddedAt()));
                            } catch (SQLException ex) {
                                logger.error("[NxAH][Warehouse] CRITICAL: could not put back item {} of {} "
                                        + "after a partial delivery; {} x{} may be lost. Error: {}",
                                        itemId, player.getName(), undelivered.getType(),
                                        undelivered.getAmount(), ex.getMessage());
                                throw ex;
                            }
                            return Boolean.FALSE;
                        },
                        null); // nothing to compensate: undelivered items are re-inserted above
            } catch (SQLException ex) {
                logger.error("[NxAH][Warehouse] DB error claiming {} for {}: {}",
                        itemId, player.getName(), ex.getMessage());
                return TransactionResult.failure("Database error. Please try again.");
            } catch (Exception ex) {
                logger.error("[NxAH][Warehouse] Error claiming {} for {}: {}",
                        itemId, player.getName(), ex.getMessage());
                return TransactionResult.failure("An error occurred. Please try again.");
            }
        });
    }

    /**
     * Adds a clone of the item to the player's inventory on the main thread, waiting up to 5 s.
     * Returns what did not fit, or {@code null} when everything fit. If the main thread has not
     * started the task within the wait, the task is called off and the whole item is returned as
     * not delivered, so the item is never both delivered and kept.
     */
    private ItemStack deliverSync(Player player, ItemStack item) throws Exception {
        CompletableFuture<Map<Integer, ItemStack>> future = new CompletableFuture<>();
        AtomicBoolean started = new AtomicBoolean();
        scheduler.runSync(() -> {
            if (started.compareAndSet(false, true)) {
                future.complete(player.getInventory().addItem(item.clone()));
            }
        });
        Map<Integer, ItemStack> leftover;
        try {
            leftover = future.get(5, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            if (started.compareAndSet(false, true)) {
                return item;
            }
            // The task is running right now; its result follows shortly.
            leftover = future.get(5, TimeUnit.SECONDS);
        }
        // One stack was added, so there is at most one leftover entry.
        return leftover.isEmpty() ? null : leftover.values().iterator().next();
    }
}
