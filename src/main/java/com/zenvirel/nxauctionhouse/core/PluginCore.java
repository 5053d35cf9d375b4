/*
 * Builds the auction-house plugin's subsystems at startup, stores each one in a shared
 * ServiceRegistry, and tears them down at shutdown. initialize runs the init steps in a fixed
 * order, and later steps fetch what earlier steps registered, so moving a step can leave a
 * dependency missing. Optional pieces such as the economy provider are looked up with getOptional
 * and passed on as null when absent. The API facade is built over the registry only after every
 * step has succeeded. shutdown waits up to 5 seconds for tracked async operations, closes GUIs,
 * stops the transaction manager and database, then clears the registry.
 */
package com.zenvirel.nxauctionhouse.core;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;
import com.zenvirel.nxauctionhouse.api.NxAuctionHouseAPI;
import com.zenvirel.nxauctionhouse.api.NxAuctionHouseAPIImpl;
import com.zenvirel.nxauctionhouse.auctionhouse.cache.ListingCache;
import com.zenvirel.nxauctionhouse.auctionhouse.payout.PayoutQueueRepository;
import com.zenvirel.nxauctionhouse.auctionhouse.payout.PayoutService;
import com.zenvirel.nxauctionhouse.auctionhouse.profile.PlayerProfileService;
import com.zenvirel.nxauctionhouse.auctionhouse.repository.AuditRepository;
import com.zenvirel.nxauctionhouse.auctionhouse.repository.ListingRepository;
import com.zenvirel.nxauctionhouse.auctionhouse.repository.PendingReturnRepository;
import com.zenvirel.nxauctionhouse.auctionhouse.service.ListingService;
import com.zenvirel.nxauctionhouse.auctionhouse.service.SearchService;
import com.zenvirel.nxauctionhouse.auctionhouse.task.ExpirationTask;
import com.zenvirel.nxauctionhouse.commands.AdminCommand;
import com.zenvirel.nxauctionhouse.commands.AuctionHouseCommand;
import com.zenvirel.nxauctionhouse.commands.WarehouseCommand;
import com.zenvirel.nxauctionhouse.compatibility.CompatibilityCheck;
import com.zenvirel.nxauctionhouse.core.config.ConfigManager;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.core.messages.LanguageManager;
import com.zenvirel.nxauctionhouse.core.messages.MessagesManager;
import com.zenvirel.nxauctionhouse.core.scheduler.TaskScheduler;
import com.zenvirel.nxauctionhouse.core.scheduler.TaskSchedulerFactory;
import com.zenvirel.nxauctionhouse.core.sound.SoundManager;
import com.zenvirel.nxauctionhouse.database.DatabaseManager;
import com.zenvirel.nxauctionhouse.database.backup.BackupService;
import com.zenvirel.nxauctionhouse.database.maintenance.MaintenanceService;
import com.zenvirel.nxauctionhouse.gui.GuiManager;
import com.zenvirel.nxauctionhouse.gui.browser.BrowseSessionManager;
import com.zenvirel.nxauctionhouse.integrations.economy.EconomyProvider;
import com.zenvirel.nxauctionhouse.integrations.economy.VaultEconomyProvider;
import com.zenvirel.nxauctionhouse.listeners.InventoryListener;
import com.zenvirel.nxauctionhouse.listeners.PlayerListener;
import com.zenvirel.nxauctionhouse.metrics.MetricsService;
import com.zenvirel.nxauctionhouse.placeholders.NxPlaceholderExpansion;
import com.zenvirel.nxauctionhouse.ratelimit.RateLimitService;
import com.zenvirel.nxauctionhouse.transaction.TransactionManager;
import com.zenvirel.nxauctionhouse.transaction.journal.TransactionJournalRepository;
import com.zenvirel.nxauctionhouse.warehouse.repository.WarehouseRepository;
import com.zenvirel.nxauctionhouse.warehouse.service.WarehouseService;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Central orchestrator for NxAuctionHouse subsystem initialization and shutdown.
 *
 * <p>Initialization follows strict dependency ordering:
 * <ol>
 *   <li>Configuration</li>
 *   <li>Messages, language and sounds</li>
 *   <li>Scheduler (platform detection)</li>
 *   <li>Database</li>
 *   <li>Startup diagnostics</li>
 *   <li>Transaction manager</li>
 *   <li>Economy integration</li>
 *   <li>GUI framework</li>
 *   <li>Domain services (warehouse, listings)</li>
 *   <li>Command registrations</li>
 *   <li>Listeners</li>
 *   <li>PlaceholderAPI integration</li>
 *   <li>Scheduled tasks</li>
 * </ol>
 * </p>
 *
 * <p>Shutdown runs in reverse order.</p>
 */
public final class PluginCore {

    /**
     * Used for server access (plugin manager, scheduler, player lookup), command lookup and the
     * data folder handed to the backup service.
     */
    private final NxAuctionHouse plugin;
    private final PluginLogger logger;
    /**
     * One registry per core; each init step stores its services here, and the same instance is
     * passed to the API facade, AdminCommand and the PlaceholderAPI expansion, so they all see the
     * live service objects.
     */
    private final ServiceRegistry registry;
    /**
     * Assigned only as the last act of initialize, so it stays null if any step throws first.
     */
    private NxAuctionHouseAPI api;

    /**
     * Only validates and stores the arguments and creates an empty registry; no subsystem starts
     * until initialize is called.
     */
    public PluginCore(NxAuctionHouse plugin, PluginLogger logger) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.registry = new ServiceRegistry();
    }

    /**
     * Initializes all subsystems in the correct dependency order.
     *
     * @throws Exception if any critical subsystem fails to initialize
     */
    public void initialize() throws Exception {
        // Configuration comes first because most later steps read ConfigManager back from the
        // registry.
        initConfig();
        // Messages must be registered before initLanguage, which fetches MessagesManager and
        // attaches the language manager to it.
        initMessages();
        initLanguage();
        initSounds();
        // The scheduler is registered before the GUI, services and scheduled-task steps, which all
        // fetch TaskScheduler.
        initScheduler();
        // A database failure propagates out of this call, so none of the steps below run and api
        // stays null.
        initDatabase();
        initStartupDiagnostics();
        initTransactions();
        // May finish without registering an EconomyProvider; the service and command steps then
        // receive null for the economy.
        initEconomy();
        initGui();
        // Services must exist before commands, because initCommands and initScheduledTasks fetch
        // ListingService, SearchService, WarehouseService and PayoutService.
        initServices();
        initCommands();
        initListeners();
        initIntegrations();
        initScheduledTasks();

        // Build the API facade
        api = new NxAuctionHouseAPIImpl(registry);

        logger.info("All subsystems initialized successfully.");
    }

    /**
     * Shuts down all subsystems in reverse initialization order.
     */
    public void shutdown() {
        logger.info("Shutting down NxAuctionHouse subsystems...");

        // Draining runs before shutdownDatabase so operations still counted by the tracker can
        // finish while the database is open.
        shutdownScheduledTasks();
        shutdownGui();
        shutdownTransactions();
        shutdownDatabase();

        // Cleared last so every shutdown step above can still look up its service through
        // getOptional.
        registry.clear();

        logger.info("Shutdown complete.");
    }

    /**
     * @return the public API facade, or null if not yet initialized
     */
    public NxAuctionHouseAPI getApi() {
        // Stays null when initialize has not been called or threw before its final step.
        return api;
    }

    /**
     * Returns the live registry; its contents are whatever the init steps have registered so far.
     */
    public ServiceRegistry getRegistry() {
        return registry;
    }

    // ────────────────────── initialization steps ──────────────────────

    private void initConfig() {
        logger.debug("Initializing configuration...");
        ConfigManager configManager = new ConfigManager(plugin);
        // Loaded before validate so validation checks the values actually read.
        configManager.load();

        // Validate config guardrails and warn on any issues
        List<String> configErrors = configManager.validate();
        // Validation problems are only logged as warnings; startup continues and the ConfigManager
        // is registered with the loaded values regardless.
        if (!configErrors.isEmpty()) {
            logger.warn("Configuration validation found {} issue(s):", configErrors.size());
            for (String issue : configErrors) {
                logger.warn("  [config] {}", issue);
            }
        }

        registry.register(ConfigManager.class, configManager);
    }

    private void initMessages() {
        logger.debug("Initializing messages...");
        MessagesManager messagesManager = new MessagesManager(plugin);
        messagesManager.load();
        registry.register(MessagesManager.class, messagesManager);
        logger.debug("Messages loaded.");
    }

    private void initLanguage() {
        logger.debug("Initializing language manager...");
        ConfigManager config = registry.get(ConfigManager.class);
        MessagesManager messages = registry.get(MessagesManager.class);

        // Resolve language: check config keys 'language.default' then fall back to 'language'
        String lang = config.getString("language.default", null);
        // Precedence example: with language.default set to de and language set to fr, lang is de;
        // with only language set to fr it is fr; with neither key present it falls back to en.
        if (lang == null) {
            lang = config.getString("language", "en");
        }

        LanguageManager langManager = new LanguageManager(plugin, lang);
        langManager.load();
        // The language manager is loaded before being attached, so MessagesManager never receives
        // one that has not read its files.
        messages.withLanguageManager(langManager);
        registry.register(LanguageManager.class, langManager);
        logger.debug("Language set to: {}", lang);
    }

    private void initSounds() {
        logger.debug("Initializing sound manager...");
        ConfigManager config = registry.get(ConfigManager.class);
        // Sound settings come from the already-registered ConfigManager.
        SoundManager soundManager = new SoundManager(config);
        registry.register(SoundManager.class, soundManager);
    }

    private void initScheduler() {
        logger.debug("Initializing task scheduler...");
        // The factory picks the scheduler implementation from the running platform; the chosen
        // class name is logged below so admins can tell which one is in use.
        TaskScheduler scheduler = TaskSchedulerFactory.create(plugin);
        registry.register(TaskScheduler.class, scheduler);
        logger.debug("Using scheduler: {}", scheduler.getClass().getSimpleName());
    }

    private void initDatabase() throws Exception {
        logger.debug("Initializing database...");
        ConfigManager config = registry.get(ConfigManager.class);

        DatabaseManager dbManager = new DatabaseManager(plugin, config, logger);
        try {
            // On success the manager is registered below; on failure it never enters the registry,
            // so shutdownDatabase finds nothing to close.
            dbManager.initialize();
        } catch (Exception ex) {
            // Emit an actionable, multi-line startup error before re-throwing
            // so the admin immediately knows what failed and which settings to check.
            logDatabaseStartupFailure(config, ex);
            // The same exception object is rethrown, so initialize propagates the original cause
            // to its caller after the banner is printed.
            throw ex; // still abort plugin startup
        }

        registry.register(DatabaseManager.class, dbManager);
    }

    /**
     * Logs a clearly-formed, backend-aware database connection failure
     * so the admin can diagnose and fix the problem.
     *
     * @param config the loaded configuration (used to include relevant details)
     * @param cause  the root exception that triggered this failure
     */
    private void logDatabaseStartupFailure(ConfigManager config, Exception cause) {
        // The failure report is written as several separate error-level lines, framed by separator
        // lines, so each detail stays readable in the server log.
        logger.error("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        logger.error("  NxAuctionHouse \u2014 DATABASE STARTUP FAILED");
        logger.error("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        // The details shown are re-read from config with fallback values; for example, a missing
        // database.mysql.port key prints 3306 and a missing host prints localhost.
        if (config.isMysql()) {
            logger.error("  Backend  : MySQL / MariaDB");
            logger.error("  Host     : {}:{}",
                    config.getString("database.mysql.host", "localhost"),
                    config.getInt("database.mysql.port", 3306));
            logger.error("  Database : {}", config.getString("database.mysql.database", "nxauctionhouse"));
            logger.error("  \u25ba Check credentials and network access in config.yml");
            logger.error("    under 'database.mysql'.");
        } else {
            logger.error("  Backend  : SQLite");
            logger.error("  File     : {}", config.getString("database.sqlite.file", "nxauctionhouse.db"));
            logger.error("  \u25ba Ensure the plugin data folder is writable.");
        }
        // Only the exception message is logged here, not the stack trace.
        logger.error("  Cause    : {}", cause.getMessage());
        logger.error("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }

    private void initStartupDiagnostics() {
        logger.debug("Running startup compatibility diagnostics...");
        // Safe to fetch unconditionally: this step runs only after initDatabase has registered the
        // manager.
        DatabaseManager db = registry.get(DatabaseManager.class);
        String serverVersion = plugin.getServer().getVersion();
        StartupDiagnostics diagnostics = new StartupDiagnostics(db, logger);

        // A failed database or migration check only logs a warning; startup still continues to the
        // next step.
        if (!diagnostics.runDatabaseCheck(serverVersion)) {
            logger.warn("Startup database connection check failed \u2014 see banner above.");
        } else {
            logger.debug("Startup database connection check passed.");
        }

        if (!diagnostics.runMigrationCheck(serverVersion)) {
            logger.warn("Startup migration state check failed \u2014 see banner above.");
        } else {
            logger.debug("Startup migration state check passed.");
        }

        // The serialization check is deferred to a task on the Bukkit scheduler, so its result is
        // logged after initialize has returned; any Throwable inside it is caught and logged as
        // skipped, so it can never abort startup.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                ItemStack testItem = buildSerializationTestItem();
                if (!diagnostics.runSerializationCheck(serverVersion, testItem)) {
                    logger.warn("Startup item serialization check failed \u2014 see banner above.");
                } else {
                    logger.debug("Startup item serialization check passed.");
                }
            } catch (Throwable ex) {
                logger.warn("Startup item serialization check skipped in this environment: {}", ex.getMessage());
            }
        });
    }

    private ItemStack buildSerializationTestItem() {
        ItemStack item = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta may return null; in that case the name and lore are skipped and a plain
        // diamond sword is returned for the check.
        if (meta != null) {
            meta.displayName(Component.text("NxAH Serialization Test"));
            meta.lore(List.of(
                    Component.text("Startup self-test item"),
                    Component.text("Version 2.1.0")
            ));
            // Meta edits act on a copy, so they only reach the item once setItemMeta is called.
            item.setItemMeta(meta);
        }
        return item;
    }

    private void initTransactions() {
        logger.debug("Initializing transaction manager...");
        DatabaseManager dbManager = registry.get(DatabaseManager.class);
        // Depends on the DatabaseManager registered in initDatabase.
        TransactionManager txManager = new TransactionManager(dbManager, logger);
        registry.register(TransactionManager.class, txManager);
    }

    private void initEconomy() {
        logger.debug("Initializing economy integration...");
        // Vault is detected only by whether a plugin with that name is loaded; this flag also
        // feeds the compatibility report below.
        boolean vaultPresent = plugin.getServer().getPluginManager().getPlugin("Vault") != null;
        // The environment report runs once here, after the Vault check; its result is only logged.
        boolean compatible = new CompatibilityCheck(logger, vaultPresent).runAll();
        logger.info("Compatibility checks: {}", compatible ? "all critical checks passed" : "some critical checks failed (see above)");
        // Returning here leaves EconomyProvider unregistered, so later getOptional lookups are
        // empty and null is passed to ListingService, PayoutService and AuctionHouseCommand.
        if (!vaultPresent) {
            logger.warn("Vault not found! Economy features will be disabled.");
            return;
        }

        EconomyProvider economy = new VaultEconomyProvider(logger);
        // Vault may be installed without any economy plugin behind it; that case also leaves
        // EconomyProvider unregistered.
        if (economy.isAvailable()) {
            registry.register(EconomyProvider.class, economy);
            logger.info("Vault economy integration enabled.");
        } else {
            logger.warn("No Vault economy provider found! Economy features will be disabled.");
        }
    }

    private void initGui() {
        logger.debug("Initializing GUI framework...");
        ConfigManager config = registry.get(ConfigManager.class);
        TaskScheduler scheduler = registry.get(TaskScheduler.class);

        // Built from the config and scheduler registered earlier; this same GuiManager is later
        // passed to the commands and both listeners and closed at shutdown.
        GuiManager guiManager = new GuiManager(plugin, config, scheduler, logger);
        registry.register(GuiManager.class, guiManager);
    }

    private void initServices() {
        logger.debug("Initializing domain services...");
        DatabaseManager db = registry.get(DatabaseManager.class);
        TransactionManager tx = registry.get(TransactionManager.class);
        ConfigManager config = registry.get(ConfigManager.class);
        TaskScheduler scheduler = registry.get(TaskScheduler.class);

        // Warehouse
        WarehouseRepository warehouseRepo = new WarehouseRepository(db);
        // The warehouse service is constructed first because ListingService takes it as a
        // dependency.
        WarehouseService warehouseService = new WarehouseService(warehouseRepo, tx, config, scheduler, logger);
        registry.register(WarehouseRepository.class, warehouseRepo);
        registry.register(WarehouseService.class, warehouseService);

        // Listings
        ListingRepository listingRepo = new ListingRepository(db);
        PendingReturnRepository pendingReturnRepo = new PendingReturnRepository(db);
        TransactionJournalRepository journalRepo = new TransactionJournalRepository(db);
        AuditRepository auditRepo = new AuditRepository(db);
        // Null when initEconomy registered no provider.
        EconomyProvider economy = registry.getOptional(EconomyProvider.class).orElse(null);

        // Metrics, rate limits and async operation tracking
        MetricsService metricsService = new MetricsService();
        RateLimitService rateLimitService = new RateLimitService(config);
        // This tracker is handed to ListingService below and registered, which is how
        // shutdownScheduledTasks later finds the count of operations to wait for.
        AsyncOperationTracker operationTracker = new AsyncOperationTracker();

        // Maintenance service
        MaintenanceService maintenanceService = new MaintenanceService(db, logger);

        // Single ListingCache shared between ListingService and SearchService.
        // TTL is configurable (default 30 s, minimum 1 s).
        long cacheTtlMs = config.getLong("cache.listing-ttl-seconds", 30L) * 1000L;
        // Example: a TTL of 30 seconds gives 30000 ms; 0 or any negative value gives 0 or less and
        // is raised to the 1000 ms floor.
        ListingCache listingCache = new ListingCache(Math.max(1_000L, cacheTtlMs));

        // The player lookup is passed as a method reference bound to the current server, so the
        // service can resolve players without holding the plugin; the with calls attach metrics,
        // rate limits, the tracker and the shared cache.
        ListingService listingService = new ListingService(listingRepo, warehouseService, tx, economy, config, scheduler, logger, pendingReturnRepo, plugin.getServer()::getPlayer, journalRepo)
            .withMetrics(metricsService)
            .withRateLimits(rateLimitService)
            .withTracker(operationTracker)
            .withCache(listingCache);
        // Receives the same ListingCache instance as ListingService, so both read one shared
        // cache.
        SearchService searchService = new SearchService(listingRepo)
            .withCache(listingCache);

        // Payout queue
        PayoutQueueRepository payoutQueueRepo = new PayoutQueueRepository(db);
        // withEconomy may receive null when no economy provider is registered.
        PayoutService payoutService = new PayoutService(payoutQueueRepo, logger)
                .withEconomy(economy);
        // Attached after construction because the payout service is created after the
        // ListingService builder chain has finished.
        listingService.withPayoutService(payoutService);

        // Player profile
        PlayerProfileService playerProfileService = new PlayerProfileService(listingRepo, auditRepo, logger);

        // GUI browse session manager
        BrowseSessionManager browseSessionManager = new BrowseSessionManager();

        // Everything is constructed and wired before anything is registered, so if a constructor
        // above throws, none of this step's services enter the registry.
        registry.register(ListingRepository.class, listingRepo);
        registry.register(PendingReturnRepository.class, pendingReturnRepo);
        registry.register(TransactionJournalRepository.class, journalRepo);
        registry.register(AuditRepository.class, auditRepo);
        registry.register(MetricsService.class, metricsService);
        registry.register(RateLimitService.class, rateLimitService);
        registry.register(AsyncOperationTracker.class, operationTracker);
        registry.register(ListingCache.class, listingCache);
        registry.register(MaintenanceService.class, maintenanceService);
        registry.register(ListingService.class, listingService);
        registry.register(SearchService.class, searchService);
        registry.register(PayoutQueueRepository.class, payoutQueueRepo);
        registry.register(PayoutService.class, payoutService);
        registry.register(PlayerProfileService.class, playerProfileService);
        registry.register(BrowseSessionManager.class, browseSessionManager);
    }

    private void initCommands() {
        logger.debug("Registering commands...");
        GuiManager guiManager = registry.get(GuiManager.class);
        ListingService listingService = registry.get(ListingService.class);
        SearchService searchService = registry.get(SearchService.class);
        WarehouseService warehouseService = registry.get(WarehouseService.class);
        ConfigManager config = registry.get(ConfigManager.class);
        MessagesManager messages = registry.get(MessagesManager.class);
        TaskScheduler scheduler = registry.get(TaskScheduler.class);
        // Null without an economy provider; the command receives it unchanged.
        EconomyProvider economy = registry.getOptional(EconomyProvider.class).orElse(null);

        // Retrieve SoundManager for command sound feedback
        SoundManager soundManager = registry.getOptional(SoundManager.class).orElse(null);

        BrowseSessionManager browseSessionManager = registry.getOptional(BrowseSessionManager.class).orElse(null);
        PlayerProfileService playerProfileService = registry.getOptional(PlayerProfileService.class).orElse(null);
        // The name must match a command declared in plugin.yml; registerCommand only warns when it
        // does not.
        registerCommand("ah", new AuctionHouseCommand(plugin, guiManager, listingService,
            searchService, economy, scheduler, config, messages, logger)
            .withBrowseSessionManager(browseSessionManager)
            .withPlayerProfileService(playerProfileService)
            .withWarehouseService(warehouseService)
            .withSoundManager(soundManager));
        registerCommand("warehouse", new WarehouseCommand(plugin, guiManager, warehouseService,
            scheduler, messages, config, logger)
            .withSoundManager(soundManager));

        // nxah admin command
        registerCommand("nxah", new AdminCommand(plugin, registry, logger));
    }

    private void registerCommand(String name, CommandExecutor executor) {
        // getCommand returns null for names not declared in plugin.yml, which is the case handled
        // by the else branch.
        PluginCommand cmd = plugin.getCommand(name);
        if (cmd != null) {
            cmd.setExecutor(executor);
            // Register TabCompleter if the executor implements it
            if (executor instanceof TabCompleter tc) {
                cmd.setTabCompleter(tc);
            }
        } else {
            // A missing command is only logged; startup is not aborted.
            logger.warn("Command '{}' not found in plugin.yml!", name);
        }
    }

    private void initListeners() {
        logger.debug("Registering event listeners...");
        GuiManager guiManager = registry.get(GuiManager.class);
        TransactionManager txManager = registry.get(TransactionManager.class);

        // Both listeners share the same GuiManager and TransactionManager instances used by the
        // commands.
        plugin.getServer().getPluginManager().registerEvents(
                new InventoryListener(guiManager, txManager, logger), plugin);
        plugin.getServer().getPluginManager().registerEvents(
            new PlayerListener(guiManager, txManager, logger)
                .withBrowseSessionManager(registry.getOptional(BrowseSessionManager.class).orElse(null)),
            plugin);
    }

    private void initIntegrations() {
        // The expansion is created only when PlaceholderAPI is loaded; without it nothing is
        // registered and nothing is logged.
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            logger.debug("Registering PlaceholderAPI expansion...");
            NxPlaceholderExpansion expansion = new NxPlaceholderExpansion(registry);
            expansion.register();
            logger.info("PlaceholderAPI expansion registered.");
        }
    }

    private void initScheduledTasks() {
        logger.debug("Scheduling recurring tasks...");
        ConfigManager config = registry.get(ConfigManager.class);
        TaskScheduler scheduler = registry.get(TaskScheduler.class);
        ListingService listingService = registry.get(ListingService.class);

        // Config holds seconds and the scheduler takes ticks at 20 per second; the default 300
        // seconds becomes 6000 ticks, used as both the initial delay and the period, so the first
        // purge runs one full interval after startup.
        long purgeIntervalTicks = config.getLong("auction-house.purge-interval", 300L) * 20L;
        ExpirationTask expirationTask = new ExpirationTask(listingService, logger);
        scheduler.scheduleAsync(expirationTask::run, purgeIntervalTicks, purgeIntervalTicks);

        // Payout queue worker
        registry.getOptional(PayoutService.class).ifPresent(payouts -> {
            // Run startup recovery once: recover stuck payouts, then process pending ones
            scheduler.scheduleAsync(() -> {
                logger.debug("Running startup payout recovery...");
                // Within this one-off task recoverStuck always runs before processPending; it
                // starts 60 ticks (3 seconds) after startup and its period of Long.MAX_VALUE ticks
                // keeps it from repeating in practice.
                payouts.recoverStuck();
                payouts.processPending();
            }, 60L, Long.MAX_VALUE);
            // Then on every payout-process-interval-seconds
            long payoutIntervalTicks = config.getLong("payout.process-interval-seconds", 300L) * 20L;
            // Example: the default 300 seconds gives 6000 ticks between runs, with the first
            // periodic run one interval after startup.
            scheduler.scheduleAsync(payouts::processPending, payoutIntervalTicks, payoutIntervalTicks);
        });

        // Startup expiration recovery — run once after ~2 s to drain any backlog:
        // listings that expired while the server was offline.
        scheduler.scheduleAsync(() -> {
            logger.debug("Running startup expiration recovery scan...");
            // Scheduled at 40 ticks (2 seconds), so this scan starts before the 60-tick payout
            // recovery; Long.MAX_VALUE as the period keeps it to a single run in practice.
            listingService.recoverExpiredListings();
        }, 40L, Long.MAX_VALUE);

        // Database backup scheduler; backups are dispatched asynchronously.
        DatabaseManager db = registry.get(DatabaseManager.class);
        // The backup service is kept only by the scheduled task below and is not added to the
        // registry.
        BackupService backupService = new BackupService(db, config, logger, plugin.getDataFolder());

        // When backups are disabled nothing is scheduled and nothing is logged.
        if (backupService.isEnabled()) {
            long intervalTicks = backupService.getIntervalTicks();
            // First backup fires after one full interval; no immediate startup backup.
            scheduler.scheduleAsync(backupService::runBackup, intervalTicks, intervalTicks);
            logger.info("Database backup scheduled every {} ticks.", intervalTicks);
        }
    }

    // ────────────────────── shutdown steps ──────────────────────

    private void shutdownScheduledTasks() {
        // Drain in-flight async operations before closing DB
        registry.getOptional(AsyncOperationTracker.class).ifPresent(tracker -> {
            // Nothing is awaited when the count is already zero, so shutdown does not pause.
            if (tracker.hasPending()) {
                logger.info("[Shutdown] Waiting for {} in-flight async operations...",
                        tracker.getActiveCount());
                try {
                    // awaitDrain polls the count every 50 ms until it reaches zero or 5 seconds
                    // pass, returning false on timeout; shutdown continues in both cases.
                    boolean drained = tracker.awaitDrain(5, TimeUnit.SECONDS);
                    if (!drained) {
                        logger.warn("[Shutdown] {} async operation(s) still active after 5s timeout.",
                                tracker.getActiveCount());
                    } else {
                        logger.debug("[Shutdown] All async operations drained cleanly.");
                    }
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored so callers can still see it, and the
                    // remaining shutdown steps still run.
                    Thread.currentThread().interrupt();
                    logger.warn("[Shutdown] Drain interrupted with {} ops remaining.",
                            tracker.getActiveCount());
                }
            }
        });
    }

    private void shutdownGui() {
        // Skipped when initGui never registered a GuiManager, for example after an earlier startup
        // failure.
        registry.getOptional(GuiManager.class).ifPresent(GuiManager::closeAll);
    }

    private void shutdownTransactions() {
        // Skipped when initTransactions never ran.
        registry.getOptional(TransactionManager.class).ifPresent(TransactionManager::shutdown);
    }

    private void shutdownDatabase() {
        registry.getOptional(DatabaseManager.class).ifPresent(db -> {
            try {
                // Any exception from closing the database is logged instead of rethrown, so
                // shutdown still reaches registry.clear.
                db.shutdown();
            } catch (Exception ex) {
                logger.error("Error shutting down database", ex);
            }
        });
    }
}
