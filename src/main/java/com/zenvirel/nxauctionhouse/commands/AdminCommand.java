/*
 * Handles the administrative command tree for the auction house. Every invocation from a player or
 * the console goes through one dispatcher, which lowercases the first argument and routes it to a
 * handler. Each handler looks up its services in the shared ServiceRegistry when it runs. When a
 * service is missing, the handler prints a fallback message or a default value, so the command
 * still answers on a partly started plugin. Most handlers check an nxah.admin.* sub-permission
 * first and then report state as coloured Adventure text. Reload, debug and purge act on plugin
 * state, and maintenance runs its database work on a Bukkit async task before returning to the
 * main thread to reply.
 */
package com.zenvirel.nxauctionhouse.commands;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;
import com.zenvirel.nxauctionhouse.auctionhouse.cache.ListingCache;
import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionListing;
import com.zenvirel.nxauctionhouse.auctionhouse.model.ListingStatus;
import com.zenvirel.nxauctionhouse.auctionhouse.payout.PayoutEntry;
import com.zenvirel.nxauctionhouse.auctionhouse.payout.PayoutService;
import com.zenvirel.nxauctionhouse.auctionhouse.payout.PayoutStatus;
import com.zenvirel.nxauctionhouse.auctionhouse.repository.AuditRepository;
import com.zenvirel.nxauctionhouse.auctionhouse.repository.ListingRepository;
import com.zenvirel.nxauctionhouse.auctionhouse.repository.PendingReturnRepository;
import com.zenvirel.nxauctionhouse.auctionhouse.service.ListingService;
import com.zenvirel.nxauctionhouse.commands.base.BaseCommand;
import com.zenvirel.nxauctionhouse.core.ServiceRegistry;
import com.zenvirel.nxauctionhouse.core.config.ConfigManager;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.database.DatabaseManager;
import com.zenvirel.nxauctionhouse.database.maintenance.MaintenanceService;
import com.zenvirel.nxauctionhouse.gui.GuiManager;
import com.zenvirel.nxauctionhouse.integrations.economy.EconomyProvider;
import com.zenvirel.nxauctionhouse.metrics.MetricKey;
import com.zenvirel.nxauctionhouse.metrics.MetricsService;
import com.zenvirel.nxauctionhouse.transaction.journal.JournalStatus;
import com.zenvirel.nxauctionhouse.transaction.journal.TransactionJournalRepository;
import com.zenvirel.nxauctionhouse.warehouse.repository.WarehouseRepository;
import com.zenvirel.nxauctionhouse.warehouse.service.WarehouseService;

import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /nxah admin command handler.
 *
 * <h3>Sub-commands:</h3>
 * <ul>
 *   <li>{@code /nxah audit <player> [page]} — shows trade history from
 *       {@link AuditRepository}: purchases, sales, failed transactions,
 *       and pending recovery count. 5 entries per page per category.</li>
 *   <li>{@code /nxah database} — runs full health check via
 *       {@link DatabaseManager#isHealthy()}, {@link DatabaseManager#tableExists},
 *       {@link DatabaseManager#getSchemaVersion()}, {@link DatabaseManager#getWalMode()},
 *       and {@link DatabaseManager#getPendingMigrationCount()}.</li>
 *   <li>{@code /nxah maintenance <optimize|check|repair>} — runs
 *       maintenance on a background thread via {@link MaintenanceService},
 *       then returns results to the sender on the main thread.</li>
 *   <li>{@code /nxah reload} — calls {@link ConfigManager#load()}</li>
 *   <li>{@code /nxah debug}  — toggles {@link PluginLogger#setDebugEnabled}</li>
 *   <li>{@code /nxah stats}  — shows session counts and DB health</li>
 *   <li>{@code /nxah purge}  — triggers manual listing expiry pass</li>
 *   <li>{@code /nxah diagnose} — shows a diagnostic snapshot of the plugin</li>
 *   <li>{@code /nxah metrics}, {@code /nxah economy}, {@code /nxah payouts},
 *       {@code /nxah auctions} — read-only status reports</li>
 * </ul>
 *
 * <p>Permission root: {@code nxah.admin}</p>
 */
public final class AdminCommand extends BaseCommand {

    /**
     * Names offered as first-argument tab completions. The switch in executeCommon does the actual
     * routing, so a new sub-command needs its own case there, and an entry here before it is
     * suggested.
     */
    private static final List<String> SUB_COMMANDS = Arrays.asList(
            "reload", "debug", "stats", "purge", "diagnose", "database", "audit", "maintenance",
            "metrics", "economy", "payouts", "auctions"
    );

    /**
     * Used twice: as the second-word completions for maintenance, and as the validation set in
     * handleMaintenance. Any lowercased operation not listed here is rejected before background
     * work is scheduled.
     */
    private static final List<String> MAINTENANCE_SUBS = Arrays.asList(
            "optimize", "check", "repair"
    );

    /**
     * All domain table names recognised by the schema.
     * Used by {@link #handleDatabase} to verify table existence.
     */
    private static final List<String> DOMAIN_TABLES = Arrays.asList(
            "nx_transactions",
            "nx_listings",
            "nx_warehouse",
            "nx_market_snapshots",
            "nx_gui_audit",
            "nx_pending_returns",
            "nx_transaction_journal",
            "nx_payout_queue",
            "nx_price_history"
    );

    /** Number of audit entries to display per category per page. */
    private static final int AUDIT_PAGE_SIZE = 5;

    /** Timestamp formatter for audit entries. */
    private static final DateTimeFormatter AUDIT_FMT =
            DateTimeFormatter.ofPattern("MM/dd HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Services are looked up through this registry each time a sub-command runs, not stored in
     * fields. Whatever is registered at that moment decides what a report shows.
     */
    private final ServiceRegistry registry;
    /**
     * Records who triggered reload, purge and maintenance, and logs audit query failures. It also
     * holds the debug flag that handleDebug flips.
     */
    private final PluginLogger    logger;

    /**
     * Both collaborators are required. requireNonNull fails construction at once with the
     * parameter name, instead of failing later with a null dereference on the first command.
     */
    public AdminCommand(NxAuctionHouse plugin, ServiceRegistry registry, PluginLogger logger) {
        super(plugin, "nxah.admin", false);
        this.registry = Objects.requireNonNull(registry, "registry");
        this.logger   = Objects.requireNonNull(logger,   "logger");
    }

    // ── BaseCommand contract ───────────────────────────────────────────────

    @Override
    protected void execute(Player player, String[] args) {
        // Players and the console share one path. Audit is the only sub-command that acts
        // differently for a player: with no name given, it falls back to the player's own name.
        executeCommon(player, args);
    }

    @Override
    protected void executeConsole(CommandSender sender, String[] args) {
        // Console senders reach the same dispatcher, so every handler must work with a plain
        // CommandSender and must not assume a Player.
        executeCommon(sender, args);
    }

    /**
     * Central dispatcher. It needs at least one argument; later arguments are read only by audit,
     * maintenance and payouts.
     */
    private void executeCommon(CommandSender sender, String[] args) {
        // With no arguments, only a usage line is sent and no handler runs.
        if (args.length == 0) {
            sender.sendMessage(Component.text(
                    "Usage: /nxah <reload|debug|stats|purge|diagnose|database|audit|maintenance>",
                    NamedTextColor.YELLOW));
            return;
        }

        // Lowercasing makes "/nxah RELOAD" and "/nxah reload" equivalent. The unknown-command
        // message echoes the argument exactly as typed.
        switch (args[0].toLowerCase()) {
            case "reload"       -> handleReload(sender);
            case "debug"        -> handleDebug(sender);
            case "stats"        -> handleStats(sender);
            case "purge"        -> handlePurge(sender);
            case "diagnose"     -> handleDiagnose(sender);
            case "database"     -> handleDatabase(sender);
            case "audit"        -> handleAudit(sender, args);
            case "maintenance"  -> handleMaintenance(sender, args);
            case "metrics"      -> handleMetrics(sender);
            case "economy"      -> handleEconomy(sender);
            case "payouts"      -> handlePayouts(sender, args);
            case "auctions"     -> handleAuctions(sender);
            default             -> sender.sendMessage(
                    Component.text("Unknown sub-command: " + args[0], NamedTextColor.RED));
        }
    }

    @Override
    protected List<String> tabComplete(Player player, String[] args) {
        // The full list is returned for the first argument. It is not filtered by what has been
        // typed so far.
        if (args.length == 1) return SUB_COMMANDS;
        // Only maintenance has second-word completions, matched case-insensitively. Every other
        // position defers to the base class.
        if (args.length == 2 && "maintenance".equalsIgnoreCase(args[0])) return MAINTENANCE_SUBS;
        return super.tabComplete(player, args);
    }

    // ── Sub-command handlers ──────────────────────────────────────────────

    private void handleReload(CommandSender sender) {
        // Each handler checks its own nxah.admin.* node in addition to the root node passed to the
        // base constructor. A sender holding only the root node gets "No permission." here.
        if (!sender.hasPermission("nxah.admin.reload")) {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return;
        }
        // If no ConfigManager is registered, nothing is reloaded. The success message and log line
        // below are still sent.
        registry.getOptional(ConfigManager.class)
                .ifPresent(ConfigManager::load);
        sender.sendMessage(Component.text("[NxAH] Configuration reloaded.", NamedTextColor.GREEN));
        logger.info("Configuration reloaded by {}", sender.getName());
    }

    private void handleDebug(CommandSender sender) {
        if (!sender.hasPermission("nxah.admin.debug")) {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return;
        }
        // Read-then-set toggle, so two quick invocations restore the original state. The message
        // reports the new state, which is the negation of the value read here.
        boolean current = logger.isDebugEnabled();
        logger.setDebugEnabled(!current);
        sender.sendMessage(Component.text(
                "[NxAH] Debug logging " + (!current ? "ENABLED" : "DISABLED") + ".",
                NamedTextColor.YELLOW));
    }

    private void handleStats(CommandSender sender) {
        if (!sender.hasPermission("nxah.admin.stats")) {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return;
        }

        // Session counts from GuiManager
        int sessions = registry.getOptional(GuiManager.class)
                .map(GuiManager::getSessionCount)
                .orElse(0);

        // DB health
        boolean dbHealthy = registry.getOptional(DatabaseManager.class)
                .map(DatabaseManager::isHealthy)
                .orElse(false);

        // A missing GuiManager gives 0 sessions and a missing DatabaseManager gives UNHEALTHY, so
        // this header block always prints. The metrics block below is skipped entirely when
        // MetricsService is absent.
        sender.sendMessage(Component.text("=== NxAH Stats ===", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("Open GUI sessions: " + sessions, NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("Database: " + (dbHealthy ? "HEALTHY" : "UNHEALTHY"),
                dbHealthy ? NamedTextColor.GREEN : NamedTextColor.RED));
        sender.sendMessage(Component.text("Version: " + plugin.getPluginMeta().getVersion(),
                NamedTextColor.GRAY));

        // Session-level runtime metrics from MetricsService
        registry.getOptional(MetricsService.class)
                .ifPresent(metrics -> {
                    sender.sendMessage(Component.text("--- Runtime Metrics (since last restart) ---",
                            NamedTextColor.AQUA));
                    // getOrDefault with 0 covers counters never recorded since restart, so every
                    // line prints a number rather than "null".
                    Map<MetricKey, Long> snap =
                            metrics.getSnapshot();
                    sender.sendMessage(Component.text("  Listings created : " +
                            snap.getOrDefault(MetricKey.LISTING_CREATED, 0L),
                            NamedTextColor.WHITE));
                    sender.sendMessage(Component.text("  Listings sold    : " +
                            snap.getOrDefault(MetricKey.LISTING_SOLD, 0L),
                            NamedTextColor.WHITE));
                    sender.sendMessage(Component.text("  Listings expired : " +
                            snap.getOrDefault(MetricKey.LISTING_EXPIRED, 0L),
                            NamedTextColor.WHITE));
                    sender.sendMessage(Component.text("  Listings cancelled: " +
                            snap.getOrDefault(MetricKey.LISTING_CANCELLED, 0L),
                            NamedTextColor.WHITE));
                    // The failed count is read twice, once for the text and once for the colour.
                    // It turns yellow at 1 or more and stays white at 0.
                    sender.sendMessage(Component.text("  Transactions failed: " +
                            snap.getOrDefault(MetricKey.TRANSACTION_FAILED, 0L),
                            snap.getOrDefault(MetricKey.TRANSACTION_FAILED, 0L) > 0
                                    ? NamedTextColor.YELLOW : NamedTextColor.WHITE));
                    sender.sendMessage(Component.text("  Pending returns created: " +
                            snap.getOrDefault(MetricKey.RETURN_CREATED, 0L),
                            NamedTextColor.WHITE));
                });
    }

    private void handlePurge(CommandSender sender) {
        if (!sender.hasPermission("nxah.admin.purge")) {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return;
        }
        sender.sendMessage(Component.text("[NxAH] Triggering manual listing purge...", NamedTextColor.YELLOW));
        logger.info("Manual purge triggered by {}", sender.getName());
        // The listing service is fetched through the plugin core's registry, not the injected
        // field. The completion message below is sent after the call returns, including when no
        // ListingService is registered and nothing ran.
        plugin.getPluginCore().getRegistry()
                .getOptional(ListingService.class)
                .ifPresent(ListingService::purgeExpiredListings);
        sender.sendMessage(Component.text("[NxAH] Purge complete.", NamedTextColor.GREEN));
    }

    // ── /nxah database ────────────────────────────────────────────────────

    /**
     * Full database health report.
     *
     * <p>Calls {@link DatabaseManager#isHealthy()}, {@link DatabaseManager#tableExists},
     * {@link DatabaseManager#getSchemaVersion()}, {@link DatabaseManager#getWalMode()},
     * and {@link DatabaseManager#getPendingMigrationCount()} to build a complete picture.</p>
     */
    private void handleDatabase(CommandSender sender) {
        if (!sender.hasPermission("nxah.admin.database")) {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return;
        }

        // Without a DatabaseManager, the whole report collapses to one red line.
        DatabaseManager db = registry.getOptional(DatabaseManager.class).orElse(null);
        if (db == null) {
            sender.sendMessage(Component.text("Database not available.", NamedTextColor.RED));
            return;
        }

        // The sections print in a fixed order, and each makes its own DatabaseManager calls.
        // Health is therefore queried separately for the type line and the connection line.
        sender.sendMessage(Component.text("=== NxAH Database ===", NamedTextColor.GOLD));
        sendDbType(sender, db);
        sendDbVersion(sender, db);
        sendDbTables(sender, db);
        sendDbConnection(sender, db);
        sendDbWal(sender, db);
        sendDbPending(sender, db);
    }

    private void sendDbType(CommandSender sender, DatabaseManager db) {
        // Provider type is only reported while the connection is healthy
        boolean healthy = db.isHealthy();
        // getProvider is called only after isHealthy returns true; an unhealthy database prints
        // UNKNOWN. For example, a healthy provider of type "sqlite" prints "SQLITE".
        String type = healthy ? db.getProvider().getType().toUpperCase() : "UNKNOWN";
        sender.sendMessage(Component.text("  Database: " + type, NamedTextColor.WHITE));
    }

    private void sendDbVersion(CommandSender sender, DatabaseManager db) {
        // A version equal to the string "unknown" is highlighted yellow; any other value is white.
        String version = db.getSchemaVersion();
        sender.sendMessage(Component.text("  Version: " + version,
                "unknown".equals(version) ? NamedTextColor.YELLOW : NamedTextColor.WHITE));
    }

    private void sendDbTables(CommandSender sender, DatabaseManager db) {
        sender.sendMessage(Component.text("  Tables:", NamedTextColor.WHITE));
        // One tableExists call is made per entry in DOMAIN_TABLES, so nine lookups per report.
        // Each line is green OK or red FAILED.
        for (String table : DOMAIN_TABLES) {
            boolean ok = db.tableExists(table);
            sender.sendMessage(Component.text(
                    "    " + table + ": " + (ok ? "OK" : "FAILED"),
                    ok ? NamedTextColor.GREEN : NamedTextColor.RED));
        }
    }

    private void sendDbConnection(CommandSender sender, DatabaseManager db) {
        boolean healthy = db.isHealthy();
        sender.sendMessage(Component.text("  Connection: " + (healthy ? "OK" : "FAILED"),
                healthy ? NamedTextColor.GREEN : NamedTextColor.RED));
    }

    private void sendDbWal(CommandSender sender, DatabaseManager db) {
        String walMode = db.getWalMode();
        // Exact lowercase match. "wal" prints "enabled" in green; any other mode, such as
        // "delete", prints as returned, in yellow.
        boolean wal = "wal".equals(walMode);
        sender.sendMessage(Component.text("  WAL: " + (wal ? "enabled" : walMode),
                wal ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
    }

    private void sendDbPending(CommandSender sender, DatabaseManager db) {
        int pending = db.getPendingMigrationCount();
        // A negative count prints as "unknown". Only counts above zero turn yellow, so both 0 and
        // a negative value print in green.
        String label = pending < 0 ? "unknown" : String.valueOf(pending);
        sender.sendMessage(Component.text("  Pending migrations: " + label,
                pending > 0 ? NamedTextColor.YELLOW : NamedTextColor.GREEN));
    }

    // ── /nxah audit <player> [page] ───────────────────────────────────────

    /**
     * Shows trade history for a player.
     * Calls {@link AuditRepository} to retrieve purchases, sales,
     * failed transactions, and pending recovery count.
     */
    private void handleAudit(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nxah.admin.audit")) {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return;
        }

        // Resolve target player name and page number
        String targetName;
        // Name resolution order: the explicit argument first, then a player sender's own name. The
        // console without a name gets only the usage line.
        if (args.length >= 2) {
            targetName = args[1];
        } else if (sender instanceof Player p) {
            targetName = p.getName();
        } else {
            sender.sendMessage(Component.text("Usage: /nxah audit <player> [page]", NamedTextColor.YELLOW));
            return;
        }

        int page = 1;
        if (args.length >= 3) {
            // Non-numeric text leaves page at 1, and zero or negative numbers clamp to 1. So
            // "/nxah audit <player> -4" and "/nxah audit <player> x" both show page 1.
            try { page = Math.max(1, Integer.parseInt(args[2])); }
            catch (NumberFormatException ignored) {}
        }

        // A name that resolves to no UUID stops here, before the repository is touched.
        UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) {
            sender.sendMessage(Component.text("Player '" + targetName + "' not found.", NamedTextColor.RED));
            return;
        }

        // A missing repository ends the command before the header is sent, so nothing partial is
        // shown.
        AuditRepository auditRepo = registry.getOptional(AuditRepository.class).orElse(null);
        if (auditRepo == null) {
            sender.sendMessage(Component.text("Audit repository not available.", NamedTextColor.RED));
            return;
        }

        try {
            // The user-facing page is 1-based. Page 3 passes index 2 with size 5 to each find
            // call, and all three categories share that index.
            int zeroPage = page - 1; // AuditRepository uses 0-based pages

            // Header
            sender.sendMessage(Component.text(
                    "=== Audit: " + targetName + " (page " + page + ") ===", NamedTextColor.GOLD));

            // Purchases
            List<AuditRepository.AuditEntry> purchases =
                    auditRepo.findPurchases(targetUuid, zeroPage, AUDIT_PAGE_SIZE);
            sender.sendMessage(Component.text("-- Purchases --", NamedTextColor.AQUA));
            if (purchases.isEmpty()) {
                sender.sendMessage(Component.text("  (none on this page)", NamedTextColor.GRAY));
            } else {
                // Each purchase line is date, item, amount to two decimals, and status. For
                // example, an amount of 1234.5 prints as "$1234.50".
                for (AuditRepository.AuditEntry e : purchases) {
                    sender.sendMessage(Component.text(
                            "  " + formatDate(e.getCreatedAt()) +
                            " | " + e.getItemDescription() +
                            " | $" + String.format("%.2f", e.getAmount()) +
                            " | " + e.getStatus(),
                            NamedTextColor.WHITE));
                }
            }

            // Sales
            List<AuditRepository.AuditEntry> sales =
                    auditRepo.findSales(targetUuid, zeroPage, AUDIT_PAGE_SIZE);
            sender.sendMessage(Component.text("-- Sales --", NamedTextColor.AQUA));
            if (sales.isEmpty()) {
                sender.sendMessage(Component.text("  (none on this page)", NamedTextColor.GRAY));
            } else {
                // Sales use the same line layout and paging as purchases, but come from a separate
                // query.
                for (AuditRepository.AuditEntry e : sales) {
                    sender.sendMessage(Component.text(
                            "  " + formatDate(e.getCreatedAt()) +
                            " | " + e.getItemDescription() +
                            " | $" + String.format("%.2f", e.getAmount()) +
                            " | " + e.getStatus(),
                            NamedTextColor.WHITE));
                }
            }

            // Failed transactions
            List<AuditRepository.AuditEntry> failed =
                    auditRepo.findFailed(targetUuid, zeroPage, AUDIT_PAGE_SIZE);
            sender.sendMessage(Component.text("-- Failed Transactions --", NamedTextColor.AQUA));
            if (failed.isEmpty()) {
                sender.sendMessage(Component.text("  (none on this page)", NamedTextColor.GRAY));
            } else {
                // Failed entries show the transaction type instead of amount and status, and are
                // coloured red.
                for (AuditRepository.AuditEntry e : failed) {
                    sender.sendMessage(Component.text(
                            "  " + formatDate(e.getCreatedAt()) +
                            " | " + e.getType() +
                            " | " + e.getItemDescription(),
                            NamedTextColor.RED));
                }
            }

            // Pending recovery count from PendingReturnRepository
            Optional<PendingReturnRepository> prOpt =
                    registry.getOptional(PendingReturnRepository.class);
            // The inner catch swallows any failure of the pending-return lookup, so the totals
            // below still print. The number shown is the size of the seller's returned list.
            if (prOpt.isPresent()) {
                try {
                    int pendingCount = prOpt.get().findBySeller(targetUuid).size();
                    sender.sendMessage(Component.text(
                            "-- Pending Recovery Items: " + pendingCount + " --",
                            pendingCount > 0 ? NamedTextColor.YELLOW : NamedTextColor.AQUA));
                } catch (Exception ignored) {}
            }

            // Summary totals
            long totalPurchases = auditRepo.countPurchases(targetUuid);
            long totalSales     = auditRepo.countSales(targetUuid);
            // Totals come from separate count queries, not from the page lists. The next-page hint
            // always names page + 1, for example page 2 after page 1, whether or not that page
            // holds entries.
            sender.sendMessage(Component.text(
                    "Total: " + totalPurchases + " purchases | " + totalSales +
                    " sales  — /nxah audit " + targetName + " " + (page + 1) + " for next page",
                    NamedTextColor.GRAY));

        } catch (SQLException ex) {
            // Any SQLException from the finds or counts ends the report at that point. Lines
            // already sent stay visible, and the message is also logged.
            sender.sendMessage(Component.text("Database error: " + ex.getMessage(), NamedTextColor.RED));
            logger.error("[Admin] /nxah audit query failed: {}", ex.getMessage());
        }
    }

    /**
     * Resolves a player name to UUID.
     * Checks online players first, then offline players who have played before.
     */
    @SuppressWarnings("deprecation")
    private UUID resolveUuid(String name) {
        // Online players are checked first. Otherwise the name-based getOfflinePlayer is accepted
        // only if that player has joined before, so a name that never joined yields null and the
        // "not found" message.
        Player online = Bukkit.getPlayer(name);
        if (online != null) return online.getUniqueId();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        if (offline.hasPlayedBefore()) return offline.getUniqueId();
        return null;
    }

    private String formatDate(long epochMillis) {
        // AUDIT_FMT carries the system default zone, which the MM/dd HH:mm fields need because an
        // Instant has no zone. For example, 0 millis on a UTC server formats as "01/01 00:00".
        return AUDIT_FMT.format(Instant.ofEpochMilli(epochMillis));
    }

    // ── /nxah maintenance <optimize|check|repair> ─────────────────────────

    /**
     * Runs DB maintenance on a background thread via {@link MaintenanceService},
     * then returns results to the sender on the main thread.
     */
    private void handleMaintenance(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nxah.admin.maintenance")) {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text(
                    "Usage: /nxah maintenance <optimize|check|repair>", NamedTextColor.YELLOW));
            return;
        }

        // Lowercased before validation, so "CHECK" and "check" both run the check operation.
        String operation = args[1].toLowerCase();
        if (!MAINTENANCE_SUBS.contains(operation)) {
            sender.sendMessage(Component.text(
                    "Unknown operation: " + operation + ". Use: optimize, check, repair",
                    NamedTextColor.RED));
            return;
        }

        // This lookup happens on the calling thread, before any task is scheduled. A missing
        // service is reported immediately.
        MaintenanceService maintenance = registry.getOptional(MaintenanceService.class).orElse(null);
        if (maintenance == null) {
            sender.sendMessage(Component.text("Maintenance service not available.", NamedTextColor.RED));
            return;
        }

        // The sender is told the operation started before the async task is queued. Results arrive
        // later as a separate batch of messages.
        sender.sendMessage(Component.text(
                "[NxAH] Running maintenance: " + operation + " ...", NamedTextColor.YELLOW));
        logger.info("[Admin] /nxah maintenance {} triggered by {}", operation, sender.getName());

        // Run on background thread to avoid blocking main thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // This runs off the main thread. The default arm is there because the switch is on a
            // String; the value was already limited to the three names by the check above.
            List<String> results = switch (operation) {
                case "optimize" -> maintenance.optimize();
                case "check"    -> maintenance.check();
                case "repair"   -> maintenance.repair();
                default         -> Collections.singletonList("Unknown operation.");
            };

            // Return to main thread before messaging sender
            Bukkit.getScheduler().runTask(plugin, () -> {
                sender.sendMessage(Component.text("=== Maintenance Results ===", NamedTextColor.GOLD));
                for (String line : results) {
                    // Colouring is a text match: a line containing "OK", "ok" or "status" is
                    // green, and anything else is yellow. For example, "integrity_check: ok" is
                    // green, while "vacuum finished" is yellow.
                    boolean ok = line.contains("OK") || line.contains("ok") || line.contains("status");
                    sender.sendMessage(Component.text("  " + line,
                            ok ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
                }
                sender.sendMessage(Component.text("[NxAH] Maintenance complete.", NamedTextColor.GREEN));
            });
        });
    }

    // ── /nxah diagnose ────────────────────────────────────────────────────

    /**
     * Shows a diagnostic snapshot of NxAuctionHouse: version, database,
     * economy, warehouse, listings, serialization, cache and backup.
     */
    private void handleDiagnose(CommandSender sender) {
        if (!sender.hasPermission("nxah.admin.diagnose")) {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return;
        }

        sender.sendMessage(Component.text("=== NxAuctionHouse Diagnostics ===", NamedTextColor.GOLD));

        // Sections run in this order, and each handles its own missing service. An absent service
        // never stops the sections after it.
        sendVersionSection(sender);
        sendDatabaseSection(sender);
        sendEconomySection(sender);
        sendWarehouseSection(sender);
        sendListingsSection(sender);
        sendSerializationSection(sender);
        sendCacheSection(sender);
        sendBackupSection(sender);
    }

    // ── Diagnose sub-sections ──────────────────────────────────────────────

    private void sendDatabaseSection(CommandSender sender) {
        sender.sendMessage(Component.text("Database:", NamedTextColor.YELLOW));
        Optional<DatabaseManager> dbOpt =
                registry.getOptional(DatabaseManager.class);

        if (dbOpt.isEmpty()) {
            sender.sendMessage(Component.text("  Not available.  [FAIL]", NamedTextColor.RED));
            return;
        }

        DatabaseManager db = dbOpt.get();
        // The type is read only while healthy. The connection line then calls isHealthy again, so
        // the two lines reflect separate checks.
        String type = db.isHealthy() ? db.getProvider().getType() : "unknown";
        sender.sendMessage(Component.text("  Provider: " + type, NamedTextColor.WHITE));

        boolean healthy = db.isHealthy();
        sender.sendMessage(Component.text(
                "  Connection: " + (healthy ? "HEALTHY  [PASS]" : "UNHEALTHY  [FAIL]"),
                healthy ? NamedTextColor.GREEN : NamedTextColor.RED));

        // Latency
        long latency = db.measureConnectionLatencyMs();
        // The pass band is 0 to 99 ms. 45 passes in green, 100 or 150 warns in yellow, and a
        // negative value prints "N/A" with a warning.
        boolean latencyOk = latency >= 0 && latency < 100;
        sender.sendMessage(Component.text(
                "  Latency: " + (latency < 0 ? "N/A" : latency + " ms") +
                        (latencyOk ? "  [PASS]" : "  [WARN]"),
                latencyOk ? NamedTextColor.GREEN : NamedTextColor.YELLOW));

        // Schema version
        String schemaVersion = db.getSchemaVersion();
        sender.sendMessage(Component.text("  Schema: " + schemaVersion, NamedTextColor.WHITE));

        // Migration status
        int pending = db.getPendingMigrationCount();
        String migStatus;
        NamedTextColor migColor;
        // The branch order matters: a schema of "unknown" overrides the count. Pending 0 with
        // schema "unknown" still prints UNKNOWN, and pending 3 with a known schema prints "3
        // pending".
        if (pending < 0 || "unknown".equals(schemaVersion)) {
            migStatus = "UNKNOWN  [WARN]";
            migColor  = NamedTextColor.YELLOW;
        } else if (pending == 0) {
            migStatus = "current  [PASS]";
            migColor  = NamedTextColor.GREEN;
        } else {
            migStatus = pending + " pending  [WARN]";
            migColor  = NamedTextColor.YELLOW;
        }
        sender.sendMessage(Component.text("  Migration: " + migStatus, migColor));
    }

    private void sendEconomySection(CommandSender sender) {
        sender.sendMessage(Component.text("Economy:", NamedTextColor.YELLOW));
        Optional<EconomyProvider> econOpt =
                registry.getOptional(EconomyProvider.class);

        // Vault is reported only from whether an EconomyProvider is registered. The provider label
        // is the fixed text "vault" or "none".
        boolean vaultDetected = econOpt.isPresent();
        sender.sendMessage(Component.text(
                "  Vault: " + (vaultDetected ? "detected  [PASS]" : "not detected  [WARN]"),
                vaultDetected ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        sender.sendMessage(Component.text(
                "  Provider: " + (vaultDetected ? "vault" : "none"),
                NamedTextColor.WHITE));
    }

    private void sendSerializationSection(CommandSender sender) {
        sender.sendMessage(Component.text("Serialization:", NamedTextColor.YELLOW));
        // Round-trip a sample item through the listing serializer
        boolean serPass = runSerializationCheck();
        sender.sendMessage(Component.text(
                "  Status: " + (serPass ? "PASS" : "FAIL"),
                serPass ? NamedTextColor.GREEN : NamedTextColor.RED));
    }

    private boolean runSerializationCheck() {
        try {
            ItemStack item = new ItemStack(Material.DIAMOND_SWORD);
            // Any Throwable from building the item or from the self-test, errors as well as
            // exceptions, becomes FAIL. The diagnose report then carries on with the sections
            // after it.
            return ListingRepository.selfTest(item);
        } catch (Throwable t) {
            return false;
        }
    }

    private void sendVersionSection(CommandSender sender) {
        sender.sendMessage(Component.text("Version:", NamedTextColor.YELLOW));
        // Always printed with PASS in green; the plugin version comes from its metadata.
        sender.sendMessage(Component.text(
                "  Plugin: " + plugin.getPluginMeta().getVersion() + "  [PASS]",
                NamedTextColor.GREEN));
        sender.sendMessage(Component.text(
                "  Paper: " + Bukkit.getServer().getVersion(),
                NamedTextColor.WHITE));
        sender.sendMessage(Component.text(
                "  Java: " + System.getProperty("java.version"),
                NamedTextColor.WHITE));
        // Show the current config schema version
        int configVersion = registry.getOptional(ConfigManager.class)
                .map(ConfigManager::getConfigVersion)
                .orElse(0);
        // With no ConfigManager registered, the version falls back to 0 and prints as "v0".
        sender.sendMessage(Component.text(
                "  Config schema: v" + configVersion,
                NamedTextColor.WHITE));
    }

    private void sendWarehouseSection(CommandSender sender) {
        sender.sendMessage(Component.text("Warehouse:", NamedTextColor.YELLOW));
        Optional<WarehouseService> wsOpt =
                registry.getOptional(
                        WarehouseService.class);
        // A missing service ends the section early, so neither the configured limit nor the
        // repository status is shown.
        if (wsOpt.isEmpty()) {
            sender.sendMessage(Component.text("  Service: not available  [FAIL]", NamedTextColor.RED));
            return;
        }
        sender.sendMessage(Component.text("  Service: available  [PASS]", NamedTextColor.GREEN));
        // Show warehouse config info from config manager
        Optional<ConfigManager> cfgOpt =
                registry.getOptional(ConfigManager.class);
        if (cfgOpt.isPresent()) {
            // 100 is used when the key is absent from config.
            int maxItems = cfgOpt.get().getInt("warehouse.max-items-per-player", 100);
            sender.sendMessage(Component.text("  Max items/player: " + maxItems, NamedTextColor.WHITE));
        }
        // Repo availability
        Optional<WarehouseRepository> repoOpt =
                registry.getOptional(WarehouseRepository.class);
        if (repoOpt.isPresent()) {
            sender.sendMessage(Component.text("  Repository: available  [PASS]", NamedTextColor.GREEN));
        } else {
            sender.sendMessage(Component.text("  Repository: not available  [WARN]", NamedTextColor.YELLOW));
        }
    }

    private void sendBackupSection(CommandSender sender) {
        sender.sendMessage(Component.text("Backup:", NamedTextColor.YELLOW));
        Optional<ConfigManager> configOpt =
                registry.getOptional(ConfigManager.class);

        if (configOpt.isEmpty()) {
            sender.sendMessage(Component.text("  Config not available.  [WARN]", NamedTextColor.YELLOW));
            return;
        }

        ConfigManager cfg = configOpt.get();
        // Missing keys fall back to backup off and 24 hours. The interval line only appears when
        // backup is enabled.
        boolean enabled = cfg.getBoolean("database.backup.enabled", false);
        int intervalHours = cfg.getInt("database.backup.interval-hours", 24);
        sender.sendMessage(Component.text(
                "  Enabled: " + (enabled ? "yes  [PASS]" : "no  [WARN]"),
                enabled ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        if (enabled) {
            sender.sendMessage(Component.text(
                    "  Interval: every " + intervalHours + "h",
                    NamedTextColor.WHITE));
        }
    }

    private void sendListingsSection(CommandSender sender) {
        sender.sendMessage(Component.text("Listings:", NamedTextColor.YELLOW));
        registry.getOptional(ListingRepository.class)
                .ifPresentOrElse(repo -> {
                    try {
                        // The active count is the size of the full list from findActive, so every
                        // active listing is loaded just to count it. Each of the three blocks has
                        // its own catch, so one failing query prints an error line and the rest
                        // still run.
                        int active = repo.findActive().size();
                        sender.sendMessage(Component.text("  Active: " + active, NamedTextColor.WHITE));
                    } catch (Exception e) {
                        sender.sendMessage(Component.text("  Active: error", NamedTextColor.RED));
                    }
                }, () -> sender.sendMessage(Component.text("  Not available.", NamedTextColor.RED)));

        // Pending returns
        registry.getOptional(PendingReturnRepository.class)
                .ifPresent(pr -> {
                    try {
                        // countAll returns the number directly, unlike the active count above. Any
                        // positive total is yellow.
                        long total = pr.countAll();
                        sender.sendMessage(Component.text(
                                "  Pending returns: " + total,
                                total > 0 ? NamedTextColor.YELLOW : NamedTextColor.WHITE));
                    } catch (Exception e) {
                        sender.sendMessage(Component.text("  Pending returns: error", NamedTextColor.RED));
                    }
                });

        // Journal PENDING (in-flight)
        registry.getOptional(TransactionJournalRepository.class)
                .ifPresent(jr -> {
                    try {
                        // Any in-flight journal entry turns this line red; zero is green.
                        long pending = jr.countByStatus(
                                JournalStatus.PENDING);
                        sender.sendMessage(Component.text(
                                "  Journal PENDING: " + pending,
                                pending > 0 ? NamedTextColor.RED : NamedTextColor.GREEN));
                    } catch (Exception e) {
                        sender.sendMessage(Component.text("  Journal PENDING: error", NamedTextColor.RED));
                    }
                });
    }

    private void sendCacheSection(CommandSender sender) {
        sender.sendMessage(Component.text("Listing Cache:", NamedTextColor.YELLOW));
        registry.getOptional(ListingCache.class)
                .ifPresentOrElse(cache -> {
                    // Size comes from cache.size(). isStale is called twice, once for the text and
                    // once for the colour.
                    sender.sendMessage(Component.text("  Entries: " + cache.size(), NamedTextColor.WHITE));
                    sender.sendMessage(Component.text(
                            "  Stale: " + (cache.isStale() ? "yes" : "no"),
                            cache.isStale() ? NamedTextColor.YELLOW : NamedTextColor.GREEN));
                }, () -> sender.sendMessage(Component.text("  Not wired.", NamedTextColor.GRAY)));
    }

    // ── /nxah metrics ─────────────────────────────────────────────────────

    /**
     * Shows session runtime metrics and live DB totals.
     *
     * <p>Session counters come from {@link MetricsService}
     * (in-memory, since restart).
     * DB totals come from {@link ListingRepository#findByStatus} (read-only).</p>
     */
    private void handleMetrics(CommandSender sender) {
        // Shares the stats permission node with handleStats rather than having its own.
        if (!sender.hasPermission("nxah.admin.stats")) {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return;
        }

        sender.sendMessage(Component.text("=== NxAH Metrics ===", NamedTextColor.GOLD));

        // Everything, including the live database totals, sits inside the MetricsService branch.
        // Without it, only the unavailable message is shown.
        registry.getOptional(MetricsService.class).ifPresentOrElse(metrics -> {
            // Average DB operation latency
            long avgMs = metrics.getAverageDbOpMs();
            // A negative average prints "N/A" in green. Above 50 ms the line is yellow: 75 ms is
            // yellow and 20 ms is green.
            sender.sendMessage(Component.text("Average DB op:      " +
                            (avgMs < 0 ? "N/A" : avgMs + " ms"),
                    avgMs > 50 ? NamedTextColor.YELLOW : NamedTextColor.GREEN));

            // Cache hit rate
            String hitRate = metrics.getCacheHitRateString();
            sender.sendMessage(Component.text("Cache hit rate:     " + hitRate, NamedTextColor.WHITE));

            // Session runtime counters (no DB query)
            sender.sendMessage(Component.text("─── Session (since restart) ───", NamedTextColor.DARK_GRAY));
            Map<MetricKey, Long> snap = metrics.getSnapshot();
            sender.sendMessage(Component.text("Listings created:   " +
                    snap.getOrDefault(MetricKey.LISTING_CREATED, 0L), NamedTextColor.WHITE));
            sender.sendMessage(Component.text("Listings sold:      " +
                    snap.getOrDefault(MetricKey.LISTING_SOLD, 0L), NamedTextColor.WHITE));
            sender.sendMessage(Component.text("Listings cancelled: " +
                    snap.getOrDefault(MetricKey.LISTING_CANCELLED, 0L), NamedTextColor.WHITE));
            sender.sendMessage(Component.text("Listings expired:   " +
                    snap.getOrDefault(MetricKey.LISTING_EXPIRED, 0L), NamedTextColor.WHITE));
            sender.sendMessage(Component.text("TX failed:          " +
                    snap.getOrDefault(MetricKey.TRANSACTION_FAILED, 0L),
                    snap.getOrDefault(MetricKey.TRANSACTION_FAILED, 0L) > 0
                            ? NamedTextColor.YELLOW : NamedTextColor.WHITE));
            sender.sendMessage(Component.text("Returns created:    " +
                    snap.getOrDefault(MetricKey.RETURN_CREATED, 0L), NamedTextColor.WHITE));
            sender.sendMessage(Component.text("DB ops recorded:    " +
                    snap.getOrDefault(MetricKey.DB_OP_COUNT, 0L), NamedTextColor.WHITE));

            // DB totals (on-demand — read-only)
            sender.sendMessage(Component.text("─── Live DB totals ────────────", NamedTextColor.DARK_GRAY));
            // Each total loads the matching listings and takes the list size. One SQLException
            // stops the remaining totals in this block and prints a single yellow error line.
            registry.getOptional(ListingRepository.class).ifPresent(repo -> {
                try {
                    sender.sendMessage(Component.text("Active listings:    " +
                            repo.findActive().size(), NamedTextColor.GREEN));
                    sender.sendMessage(Component.text("Total sold:         " +
                            repo.findByStatus(ListingStatus.SOLD).size(), NamedTextColor.WHITE));
                    sender.sendMessage(Component.text("Total expired:      " +
                            repo.findByStatus(ListingStatus.EXPIRED).size(), NamedTextColor.WHITE));
                    sender.sendMessage(Component.text("Total returned:     " +
                            repo.findByStatus(ListingStatus.RETURNED).size(), NamedTextColor.WHITE));
                } catch (SQLException ex) {
                    sender.sendMessage(Component.text("  [DB count error: " + ex.getMessage() + "]",
                            NamedTextColor.YELLOW));
                }
            });

            registry.getOptional(
                    PendingReturnRepository.class)
                    .ifPresent(repo -> {
                        // A failing count is swallowed, and the pending-returns line is simply
                        // left out.
                        try {
                            sender.sendMessage(Component.text(
                                    "Pending returns:    " + repo.countAll(), NamedTextColor.WHITE));
                        } catch (SQLException ignored) {}
                    });

        }, () -> sender.sendMessage(Component.text(
                "MetricsService not available.", NamedTextColor.YELLOW)));
    }

    // ── /nxah economy ─────────────────────────────────────────────────────

    /**
     * Shows economy integration status: Vault availability and payout queue.
     * Read-only — no writes.
     */
    private void handleEconomy(CommandSender sender) {
        // No sub-permission is checked here. The handler only reads registry state and payout
        // counts.
        sender.sendMessage(Component.text("══ Economy Status ══", NamedTextColor.GOLD));

        registry.getOptional(EconomyProvider.class).ifPresentOrElse(eco -> {
            sender.sendMessage(Component.text("Economy: Available  [PASS]", NamedTextColor.GREEN));
        }, () -> {
            sender.sendMessage(Component.text("Economy: NOT AVAILABLE (Vault missing)  [FAIL]", NamedTextColor.RED));
        });

        registry.getOptional(PayoutService.class).ifPresentOrElse(payouts -> {
            // Four separate count calls, one per status. Pending above zero shows yellow, and
            // failed above zero shows red.
            long pending    = payouts.countByStatus(PayoutStatus.PENDING);
            long progress   = payouts.countByStatus(PayoutStatus.IN_PROGRESS);
            long completed  = payouts.countByStatus(PayoutStatus.COMPLETED);
            long failed     = payouts.countByStatus(PayoutStatus.FAILED);

            sender.sendMessage(Component.text("Payout queue:", NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  Pending:     " + pending,  pending  > 0 ? NamedTextColor.YELLOW : NamedTextColor.GREEN));
            sender.sendMessage(Component.text("  In Progress: " + progress, NamedTextColor.WHITE));
            sender.sendMessage(Component.text("  Completed:   " + completed, NamedTextColor.GREEN));
            sender.sendMessage(Component.text("  Failed:      " + failed,   failed > 0 ? NamedTextColor.RED : NamedTextColor.GREEN));
        }, () -> {
            sender.sendMessage(Component.text("Payout service: not available  [WARN]", NamedTextColor.YELLOW));
        });
    }

    // ── /nxah payouts ─────────────────────────────────────────────────────

    /**
     * Lists payout entries with the requested status (pending, failed or completed;
     * defaults to pending).
     * Read-only — no writes.
     */
    private void handlePayouts(CommandSender sender, String[] args) {
        registry.getOptional(PayoutService.class).ifPresentOrElse(payouts -> {
            // The filter defaults to pending. Any unrecognised word, such as "in_progress", also
            // maps to PENDING, and the header shows which status was used.
            String filterArg = args.length > 1 ? args[1].toLowerCase() : "pending";
            PayoutStatus status = switch (filterArg) {
                case "failed"    -> PayoutStatus.FAILED;
                case "completed" -> PayoutStatus.COMPLETED;
                default          -> PayoutStatus.PENDING;
            };

            List<PayoutEntry> entries = payouts.findByStatus(status);
            sender.sendMessage(Component.text("══ Payouts [" + status.name() + "] ══",
                    NamedTextColor.GOLD));

            // An empty result prints "(none)" and returns from the lambda only.
            if (entries.isEmpty()) {
                sender.sendMessage(Component.text("  (none)", NamedTextColor.GRAY));
                return;
            }

            for (PayoutEntry e : entries) {
                // The seller UUID is cut to its first eight characters plus "...". The amount uses
                // two decimals, for example 12.5 prints as "12.50", followed by the retry count.
                sender.sendMessage(Component.text(
                        "  " + e.getSellerUuid().toString().substring(0, 8) + "... → " +
                                String.format("%.2f", e.getAmount()) +
                                " [retries=" + e.getRetryCount() + "]",
                        NamedTextColor.WHITE));
            }
        }, () -> sender.sendMessage(Component.text("Payout service not available.", NamedTextColor.YELLOW)));
    }

    // ── /nxah auctions ────────────────────────────────────────────────────

    /**
     * Shows summary statistics about the auction house state.
     * Read-only — no writes.
     */
    private void handleAuctions(CommandSender sender) {
        // No sub-permission is checked. The three blocks below run independently, and each is
        // silent or reports its own missing service.
        sender.sendMessage(Component.text("══ Auction Statistics ══", NamedTextColor.GOLD));

        registry.getOptional(ListingRepository.class).ifPresentOrElse(repo -> {
            try {
                // The active count is the size of the loaded list. A database error prints one red
                // line and the cache and pending-return blocks still run.
                List<AuctionListing> active   = repo.findActive();


                sender.sendMessage(Component.text("Active listings:  " + active.size(), NamedTextColor.WHITE));
            } catch (SQLException ex) {
                sender.sendMessage(Component.text("  [DB error: " + ex.getMessage() + "]", NamedTextColor.RED));
            }
        }, () -> sender.sendMessage(Component.text("Listing repository not available.", NamedTextColor.YELLOW)));

        registry.getOptional(ListingCache.class).ifPresent(cache -> {
            // The cache size is taken from the list returned by getAll, whereas the diagnose
            // section calls size() directly.
            List<AuctionListing> cached = cache.getAll();
            sender.sendMessage(Component.text("Cache size:       " + cached.size(), NamedTextColor.WHITE));
            sender.sendMessage(Component.text("Cache stale:      " + cache.isStale(),
                    cache.isStale() ? NamedTextColor.YELLOW : NamedTextColor.GREEN));
        });

        registry.getOptional(PendingReturnRepository.class).ifPresent(repo -> {
            try {
                // A failing count is swallowed, so the pending-returns line is omitted without any
                // error shown.
                sender.sendMessage(Component.text("Pending returns:  " + repo.countAll(), NamedTextColor.WHITE));
            } catch (SQLException ignored) {}
        });
    }
}
