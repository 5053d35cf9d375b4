/*
 * Handles the /ah player command: with no arguments or an unrecognised first word it opens the
 * auction browser GUI, and otherwise it routes on the lower-cased first word to one handler. Sell,
 * buy, cancel, search, history and profile call services that return futures, and they send their
 * replies from the completion callbacks; sell chains a second verification call that rolls the
 * listing back when it fails. Category, filter and sort store a choice in the player's browse
 * session and then reopen the browser, which is built with that same session. Optional
 * collaborators are set after construction through the with* methods. The session manager and
 * profile service are null-checked before use, while the warehouse service and sound manager are
 * passed to the browser as they are.
 */
package com.zenvirel.nxauctionhouse.commands;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;
import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionCategory;
import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionListing;
import com.zenvirel.nxauctionhouse.auctionhouse.profile.PlayerProfileService;
import com.zenvirel.nxauctionhouse.auctionhouse.service.ListingService;
import com.zenvirel.nxauctionhouse.auctionhouse.service.SearchService;
import com.zenvirel.nxauctionhouse.commands.base.BaseCommand;
import com.zenvirel.nxauctionhouse.core.config.ConfigManager;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.core.messages.MessagesManager;
import com.zenvirel.nxauctionhouse.core.scheduler.TaskScheduler;
import com.zenvirel.nxauctionhouse.core.sound.SoundManager;
import com.zenvirel.nxauctionhouse.gui.GuiManager;
import com.zenvirel.nxauctionhouse.gui.browser.AuctionBrowserGui;
import com.zenvirel.nxauctionhouse.gui.browser.BrowseSessionManager;
import com.zenvirel.nxauctionhouse.gui.returns.ReturnsGui;
import com.zenvirel.nxauctionhouse.integrations.economy.EconomyProvider;
import com.zenvirel.nxauctionhouse.transaction.TransactionResult;
import com.zenvirel.nxauctionhouse.warehouse.service.WarehouseService;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class AuctionHouseCommand extends BaseCommand {

    /**
     * Offered for first-argument tab completion; execute has a case for each of these words.
     */
    private static final List<String> SUB_COMMANDS =
            Arrays.asList("sell", "buy", "cancel", "search", "history", "returns",
                    "category", "filter", "sort", "profile", "help");

    /**
     * Used only for tab completion; handleCategory parses input with AuctionCategory.fromString,
     * so this list does not limit what the command accepts.
     */
    private static final List<String> CATEGORY_NAMES =
            Arrays.asList("all", "weapons", "tools", "armor", "food", "misc");

    /**
     * Tab-completion names for /ah sort; handleSort maps "price" and "price-asc" to the same
     * order, and "newest" shares its result with any unknown word.
     */
    private static final List<String> SORT_NAMES =
            Arrays.asList("price", "price-asc", "price-desc", "newest", "oldest", "expiry", "seller");

    /**
     * Set through withBrowseSessionManager. While it is null, category, filter and sort still
     * print their confirmation but store nothing, and the browser opens without a session.
     */
    private BrowseSessionManager browseSessionManager;
    /**
     * While null, /ah profile answers that the profile service is unavailable and does nothing
     * else.
     */
    private PlayerProfileService playerProfileService;
    /**
     * Passed unchecked into each new browser GUI.
     */
    private WarehouseService warehouseService;
    private SoundManager soundManager;

    private static final int HISTORY_LIMIT = 20;

    private final GuiManager guiManager;
    private final ListingService listingService;
    private final SearchService searchService;
    private final EconomyProvider economy;
    private final TaskScheduler scheduler;
    private final ConfigManager config;
    private final MessagesManager messages;
    private final PluginLogger logger;

    public AuctionHouseCommand(NxAuctionHouse plugin,
                               GuiManager guiManager,
                               ListingService listingService,
                               SearchService searchService,
                               EconomyProvider economy,
                               TaskScheduler scheduler,
                               ConfigManager config,
                               MessagesManager messages,
                               PluginLogger logger) {
        super(plugin, "nxah.use", true);
        this.guiManager = Objects.requireNonNull(guiManager, "guiManager");
        this.listingService = Objects.requireNonNull(listingService, "listingService");
        this.searchService = Objects.requireNonNull(searchService, "searchService");
        // Stored without a null check, unlike the other constructor arguments, and handed to the
        // browser GUI as given.
        this.economy = economy;
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.config = Objects.requireNonNull(config, "config");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    @Override
    protected void execute(Player player, String[] args) {
        // A bare /ah opens the browser.
        if (args.length == 0) {
            openMainGui(player);
            return;
        }

        // Lower-casing lets subcommands match in any case; anything unmatched falls through to the
        // browser instead of showing an error.
        switch (args[0].toLowerCase()) {
            case "sell" -> handleSell(player, args);
            case "buy" -> handleBuy(player, args);
            case "cancel" -> handleCancel(player, args);
            case "search" -> handleSearch(player, args);
            case "history" -> handleHistory(player);
            case "returns" -> handleReturns(player);
            case "category" -> handleCategory(player, args);
            case "filter" -> handleFilter(player, args);
            case "sort" -> handleSort(player, args);
            case "profile" -> handleProfile(player, args);
            case "help" -> sendHelp(player);
            default -> openMainGui(player);
        }
    }

    @Override
    protected List<String> tabComplete(Player player, String[] args) {
        // Only the first argument is completed here, filtered by prefix against SUB_COMMANDS.
        if (args.length == 1) {
            return startingWith(SUB_COMMANDS, args[0]);
        }
        if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                // Sell, buy, cancel and search get a placeholder hint; category and sort their names.
                case "sell" -> { return Arrays.asList("<price>"); }
                case "buy" -> { return Arrays.asList("<listing-id>"); }
                case "cancel" -> { return Arrays.asList("<listing-id>"); }
                case "search" -> { return Arrays.asList("<item-name>", "<query>"); }
                case "category" -> { return startingWith(CATEGORY_NAMES, args[1]); }
                case "sort" -> { return startingWith(SORT_NAMES, args[1]); }
            }
        }
        // The third sell argument is a whole number of hours, which parseDuration turns into
        // seconds, so these hints are hour counts.
        if (args.length == 3 && "sell".equalsIgnoreCase(args[0])) {
            return Arrays.asList("1", "12", "24", "72", "168");
        }
        // Any other position or subcommand uses the base class's completion.
        return super.tabComplete(player, args);
    }

    /** The names that begin with what is typed, whatever its case. */
    private static List<String> startingWith(List<String> names, String typed) {
        // Lower-cases only the typed text, so the names must already be lower case. For example,
        // typing "SE" becomes "se" and matches "sell" and "search".
        String partial = typed.toLowerCase();
        return names.stream()
                .filter(s -> s.startsWith(partial))
                .collect(Collectors.toList());
    }

    private void openMainGui(Player player) {
        // Every path that reopens the browser, including category, filter and sort, comes through
        // here, so this check applies to all of them.
        if (!player.hasPermission("nxah.use")) {
            sendError(player, messages.getRaw("no-permission", "<red>You don't have permission to do that.</red>"));
            return;
        }
        player.sendMessage(messages.get("gui-opening", "<gray>Opening Auction House...</gray>"));
        // A new browser is built on each open. It takes the tax rate from the listing service at
        // that moment and gets the player's session through getOrCreate, so it picks up any
        // category, filter or sort stored just before.
        AuctionBrowserGui gui = new AuctionBrowserGui(
                player, guiManager, listingService, economy,
                scheduler, messages, logger)
                .withWarehouseService(warehouseService)
                .withSoundManager(soundManager)
                .withSaleTaxRate(listingService.getSaleTaxRate())
                .withBrowseSession(searchService, browseSessionManager != null
                        ? browseSessionManager.getOrCreate(player.getUniqueId()) : null);
        guiManager.open(player, gui);
    }

    private void handleSell(Player player, String[] args) {
        if (!player.hasPermission("nxah.sell")) {
            sendError(player, messages.getRaw("sell-no-permission", "<red>You don't have permission to list items.</red>"));
            return;
        }
        // The sell price argument is required; the duration in hours is optional.
        if (args.length < 2) { sendError(player, "/ah sell <price> [duration_hours]"); return; }

        double price;
        // Non-numeric text is reported with the invalid-price message, with the raw argument
        // filled into the placeholder.
        try { price = Double.parseDouble(args[1]); }
        catch (NumberFormatException ex) {
            player.sendMessage(messages.get("sell-price-invalid", "<red>Invalid price: <yellow>{price}</yellow></red>", "price", args[1]));
            return;
        }
        // Double.parseDouble accepts "NaN" and "Infinity", so this check rejects them with the
        // same invalid-price message.
        if (!Double.isFinite(price)) {
            player.sendMessage(messages.get("sell-price-invalid", "<red>Invalid price: <yellow>{price}</yellow></red>", "price", args[1]));
            return;
        }
        // Zero and negative prices get their own message.
        if (price <= 0) {
            player.sendMessage(messages.get("sell-price-not-positive", "<red>Price must be greater than 0.</red>"));
            return;
        }

        // parseDuration has already told the player the reason when it returns a negative value,
        // so this only stops.
        long durationSecs = parseDuration(player, args);
        if (durationSecs < 0) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        // Selling requires a non-air item in the main hand.
        if (hand == null || hand.getType().isAir()) {
            player.sendMessage(messages.get("sell-not-holding", "<red>Cannot sell: You are not holding an item.</red>"));
            return;
        }

        // A non-null result is the message to show; null means the item passed.
        String itemCheck = validateItemForSale(hand);
        if (itemCheck != null) { sendError(player, itemCheck); return; }

        // firstEmpty returns -1 when no slot is free; in that case the sale is refused before any
        // service call.
        if (player.getInventory().firstEmpty() == -1) {
            player.sendMessage(messages.get("sell-inventory-slot-needed", "<red>Cannot sell: Your inventory must have at least one free slot.</red>"));
            return;
        }

        // The clone is what the service lists and what a failed verification rolls back, so later
        // changes to the held stack do not alter it.
        ItemStack toSell = hand.clone();
        // Success or a returned failure goes to handleListingResult; a future that completes
        // exceptionally is logged and the player gets the generic error.
        listingService.createListing(player, toSell, price, durationSecs)
                .thenAccept(result -> handleListingResult(player, toSell, price, result))
                .exceptionally(ex -> commandFailed(player, "Sell", ex));
    }

    private void handleBuy(Player player, String[] args) {
        if (!player.hasPermission("nxah.buy")) {
            sendError(player, messages.getRaw("no-permission", "<red>You don't have permission to do that.</red>"));
            return;
        }
        if (args.length < 2) { sendError(player, "/ah buy <listing-id>"); return; }

        UUID listingId;
        // UUID.fromString throws IllegalArgumentException on malformed text; buy reuses the
        // cancel-invalid-id message key.
        try { listingId = UUID.fromString(args[1]); }
        catch (IllegalArgumentException ex) {
            player.sendMessage(messages.get("cancel-invalid-id", "<red>Invalid listing ID.</red>"));
            return;
        }

        listingService.purchaseListing(player, listingId)
                .thenAccept(result -> {
                    if (result.isSuccess()) {
                        // A success that carries no listing sends no message at all.
                        result.getValue().ifPresent(listing ->
                                player.sendMessage(messages.get("buy-success",
                                        "<green>Purchased <yellow>{item}</yellow> from <aqua>{seller}</aqua> for <gold>{price}</gold>! Check <yellow>/warehouse</yellow>.</green>",
                                        "item", listing.getItem().getType().name().replace('_', ' '),
                                        "seller", listing.getSellerName(),
                                        "price", formatPrice(listing.getPrice()))));
                    } else {
                        String err = result.getErrorMessage();
                        // Failures are classified by substrings of the service's error text,
                        // tested in this order. Rewording a service message changes which reply
                        // the player sees. Refusals of one's own listing and of the cooldown are
                        // shown as the service words them; anything unmatched or null is reported
                        // as a database error.
                        if (err != null && (err.contains("own listing") || err.startsWith("Please wait"))) {
                            sendError(player, err);
                        } else if (err != null && err.contains("Economy is not available")) {
                            player.sendMessage(messages.get("buy-no-economy", "<red>Economy is not available. Contact an admin.</red>"));
                        } else if (err != null && err.contains("no longer available")) {
                            player.sendMessage(messages.get("buy-listing-unavailable", "<red>This listing is no longer available.</red>"));
                        } else if (err != null && err.contains("funds")) {
                            // The price placeholder is filled with an empty string, so a
                            // configured message that uses it shows nothing there.
                            player.sendMessage(messages.get("buy-insufficient-funds", "<red>Insufficient funds.</red>", "price", ""));
                        } else if (err != null && err.contains("not found")) {
                            player.sendMessage(messages.get("buy-not-found", "<red>Listing not found or already sold.</red>"));
                        } else {
                            player.sendMessage(messages.get("buy-db-error", "<red>Purchase failed: Database error. Please try again.</red>"));
                        }
                    }
                }).exceptionally(ex -> commandFailed(player, "Buy", ex));
    }

    private void handleCancel(Player player, String[] args) {
        if (args.length < 2) { sendError(player, "/ah cancel <listing-id>"); return; }

        UUID listingId;
        // Malformed ids are rejected here before the service is called.
        try { listingId = UUID.fromString(args[1]); }
        catch (IllegalArgumentException ex) {
            player.sendMessage(messages.get("cancel-invalid-id", "<red>Invalid listing ID.</red>"));
            return;
        }

        // The caller's UUID goes to the service along with the listing id.
        listingService.cancelListing(listingId, player.getUniqueId())
                .thenAccept(result -> {
                    if (result.isSuccess()) {
                        player.sendMessage(messages.get("cancel-success", "<green>Listing cancelled. Item returned to your <yellow>/warehouse</yellow>.</green>"));
                    } else {
                        String err = result.getErrorMessage();
                        // Failures are matched by substrings of the error text, checked in this
                        // order. When neither matches, the raw error text is shown as the status,
                        // or UNKNOWN when it is null.
                        if (err != null && err.contains("not found")) {
                            player.sendMessage(messages.get("cancel-not-found", "<red>Listing not found.</red>"));
                        } else if (err != null && err.contains("cannot cancel")) {
                            player.sendMessage(messages.get("cancel-no-permission", "<red>You cannot cancel this listing.</red>"));
                        } else {
                            player.sendMessage(messages.get("cancel-unavailable", "<red>This listing cannot be cancelled (status: <yellow>{status}</yellow>).</red>", "status", err != null ? err : "UNKNOWN"));
                        }
                    }
                }).exceptionally(ex -> commandFailed(player, "Cancel", ex));
    }

    private void handleSearch(Player player, String[] args) {
        if (!player.hasPermission("nxah.search")) {
            sendError(player, messages.getRaw("no-permission", "<red>You don't have permission to do that.</red>"));
            return;
        }
        if (args.length < 2) { player.sendMessage(messages.get("search-usage", "<red>Usage: /ah search <query></red>")); return; }

        // All words after "search" are joined with single spaces, so "/ah search diamond sword"
        // searches for "diamond sword".
        String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // Chat search results are always ordered newest first, whatever sort the browse session
        // holds.
        searchService.search(query, SearchService.SortOrder.NEWEST)
                .thenAccept(results -> {
                    // The header count is the full result size, even though at most ten entries
                    // are printed.
                    player.sendMessage(messages.get("search-header", "<gold>--- Search: '{query}' ({count} results) ---</gold>",
                            "query", query, "count", String.valueOf(results.size())));
                    if (results.isEmpty()) {
                        player.sendMessage(messages.get("search-no-results", "<yellow>No listings found matching '<white>{query}</white>'.</yellow>", "query", query));
                    } else {
                        // Only the first ten results are printed. For example, with 13 results the
                        // player sees ten lines plus "... and 3 more results."
                        results.stream().limit(10).forEach(l ->
                                player.sendMessage(messages.get("search-entry",
                                        "<white>{item}</white> <gray>by</gray> <aqua>{seller}</aqua> <gray>for</gray> <gold>{price}</gold>",
                                        "item", l.getItem().getType().name().replace('_', ' '), "seller", l.getSellerName(), "price", formatPrice(l.getPrice()))));
                        if (results.size() > 10) {
                            player.sendMessage(Component.text("  ... and " + (results.size() - 10) + " more results.", NamedTextColor.GRAY));
                        }
                    }
                }).exceptionally(ex -> commandFailed(player, "Search", ex));
    }

    private void handleHistory(Player player) {
        if (!player.hasPermission("nxah.history")) {
            sendError(player, messages.getRaw("no-permission", "<red>You don't have permission to do that.</red>"));
            return;
        }
        // The header count and the lines printed both come from the same returned list, and each
        // line shows the listing's status and id.
        listingService.getPlayerListings(player.getUniqueId())
                .thenAccept(listings -> {
                    player.sendMessage(messages.get("history-header", "<gold>--- Your Listings ({count} active) ---</gold>", "count", String.valueOf(listings.size())));
                    if (listings.isEmpty()) {
                        player.sendMessage(messages.get("history-no-listings", "<yellow>You have no active listings.</yellow>"));
                    } else {
                        listings.forEach(l -> player.sendMessage(messages.get("history-entry",
                                "<gray>[{status}]</gray> <white>{item}</white> for <gold>{price}</gold> <dark_gray>({id})</dark_gray>",
                                "status", l.getStatus().name(), "item", l.getItem().getType().name().replace('_', ' '), "price", formatPrice(l.getPrice()), "id", l.getId().toString())));
                    }
                });
    }

    private void handleReturns(Player player) {
        // Opens the returns GUI directly, without any further check in this method.
        player.sendMessage(messages.get("returns-gui-opening", "<gray>Opening your pending returns...</gray>"));
        ReturnsGui gui = new ReturnsGui(player, guiManager, listingService, scheduler, messages, logger);
        guiManager.open(player, gui);
    }

    private void sendHelp(Player player) {
        player.sendMessage(messages.get("help-header", "<gold>══════ NxAuctionHouse Help ══════</gold>"));
        player.sendMessage(messages.get("help-open", "<yellow>/ah</yellow> <gray>— Open the Auction House browser</gray>"));
        player.sendMessage(messages.get("help-sell", "<yellow>/ah sell <price> [hours]</yellow> <gray>— Sell the item in your hand</gray>"));
        player.sendMessage(messages.get("help-buy", "<yellow>/ah buy <id></yellow> <gray>— Buy a listing by ID</gray>"));
        player.sendMessage(messages.get("help-cancel", "<yellow>/ah cancel <id></yellow> <gray>— Cancel your listing by ID</gray>"));
        player.sendMessage(messages.get("help-search", "<yellow>/ah search <query></yellow> <gray>— Search for listings</gray>"));
        player.sendMessage(messages.get("help-history", "<yellow>/ah history</yellow> <gray>— View your active listings</gray>"));
        player.sendMessage(messages.get("help-returns", "<yellow>/ah returns</yellow> <gray>— View expired/returned items</gray>"));
        player.sendMessage(messages.get("help-warehouse", "<yellow>/warehouse</yellow> <gray>— Claim items from your warehouse</gray>"));
    }

    /** For a command whose future failed: logs it and tells the player; returns null for exceptionally. */
    private Void commandFailed(Player player, String command, Throwable ex) {
        // Only the exception message is logged, together with the command label and the player
        // name.
        logger.error("{} command error for {}: {}", command, player.getName(), ex.getMessage());
        player.sendMessage(messages.get("error-occurred", "<red>An error occurred. Please try again.</red>"));
        return null;
    }

    private long parseDuration(Player player, String[] args) {
        // An explicit third argument is read as whole hours and converted to seconds. For example,
        // 24 becomes 86400.
        if (args.length >= 3) {
            try {
                long hours = Long.parseLong(args[2]);
                // Zero and negative hour counts are rejected, and -1 signals the caller to stop.
                if (hours <= 0) {
                    sendError(player, "Invalid duration: " + args[2]);
                    return -1;
                }
                // multiplyExact throws on long overflow, for example a value near Long.MAX_VALUE
                // hours. The catch below reports that as an invalid duration instead of producing
                // a wrapped value.
                return Math.multiplyExact(hours, 3600L);
            } catch (NumberFormatException | ArithmeticException ex) {
                sendError(player, "Invalid duration: " + args[2]);
                return -1;
            }
        }
        // The configured values are returned without conversion, so they must already be in the
        // same seconds unit as the hours branch result.
        List<Long> durations = config.getLongList("auction-house.listing-durations");
        int defaultIdx = config.getInt("auction-house.default-duration", 2);
        // An empty list falls back to 86400 seconds. Otherwise the configured index is clamped to
        // the last entry: with a two-entry list and the default index 2, entry 1 is used.
        return durations.isEmpty() ? 86400L : durations.get(Math.min(defaultIdx, durations.size() - 1));
    }

    private String validateItemForSale(ItemStack item) {
        // Returns a message when the item fails, or null when it passes; the amount must lie
        // between 1 and the item's max stack size.
        if (item.getAmount() <= 0) return "Cannot sell: Item amount must be greater than zero.";
        if (item.getAmount() > item.getMaxStackSize()) return "Cannot sell: Item amount exceeds max stack size.";
        // getItemMeta is called only to see whether reading the item's data throws; the result is
        // discarded.
        try { item.getItemMeta(); return null; }
        catch (Exception ex) { return messages.getRaw("sell-item-invalid", "<red>Cannot sell: Could not read item data.</red>"); }
    }

    private void handleListingResult(Player player, ItemStack toSell, double price,
                                      TransactionResult<AuctionListing> result) {
        // The service's failure text is shown to the player unchanged.
        if (!result.isSuccess()) { sendError(player, result.getErrorMessage()); return; }

        Optional<UUID> idOpt = result.getValue().map(AuctionListing::getId);
        // Without a listing id there is nothing to verify, so success is reported straight away.
        if (idOpt.isEmpty()) {
            player.sendMessage(messages.get("sell-success", "<green>Listed <yellow>{item}</yellow> for <gold>{price}</gold>!</green>",
                    "item", toSell.getType().name().replace('_', ' '), "price", formatPrice(price)));
            return;
        }
        UUID listingId = idOpt.get();
        // A listing counts as sold only once this second lookup confirms it. When verification
        // fails, the error is logged, the service rolls back using the cloned item, and the player
        // is told the item was returned.
        listingService.verifyListing(listingId).thenAccept(verified -> {
            if (verified) {
                player.sendMessage(messages.get("sell-success", "<green>Listed <yellow>{item}</yellow> for <gold>{price}</gold>!</green>",
                        "item", toSell.getType().name().replace('_', ' '), "price", formatPrice(price)));
            } else {
                logger.error("Post-create verification failed for {} listing {}", player.getName(), listingId);
                listingService.rollbackFailedVerification(listingId, player.getUniqueId(), toSell);
                player.sendMessage(messages.get("sell-verify-fail", "<red>Cannot sell: Listing verification failed. Item returned to you.</red>"));
            }
        });
    }

    // ── Fluent injectors ──────────────────────────────────────────────────

    public AuctionHouseCommand withBrowseSessionManager(BrowseSessionManager bsm) {
        // Each injector returns this so calls can be chained after construction; a value set here
        // is used from the next command onward.
        this.browseSessionManager = bsm; return this;
    }

    public AuctionHouseCommand withPlayerProfileService(PlayerProfileService pps) {
        this.playerProfileService = pps; return this;
    }

    public AuctionHouseCommand withWarehouseService(WarehouseService ws) {
        this.warehouseService = ws; return this;
    }

    public AuctionHouseCommand withSoundManager(SoundManager sm) {
        this.soundManager = sm; return this;
    }

    // ── /ah category ─────────────────────────────────────────────────────

    private void handleCategory(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /ah category <all|weapons|tools|armor|food|misc>", NamedTextColor.YELLOW));
            return;
        }
        // The argument's validity is left to AuctionCategory.fromString; the confirmation shows
        // whatever category it returns.
        AuctionCategory cat = AuctionCategory.fromString(args[1]);
        // Without a session manager the choice is not stored, but the confirmation and the browser
        // reopen still happen.
        if (browseSessionManager != null) {
            browseSessionManager.getOrCreate(player.getUniqueId()).setActiveCategory(cat);
        }
        player.sendMessage(Component.text("Category set to: " + cat.displayName(), NamedTextColor.GREEN));
        openMainGui(player);
    }

    // ── /ah filter ───────────────────────────────────────────────────────

    private void handleFilter(Player player, String[] args) {
        // Running /ah filter with no text clears the filter by storing null in the session.
        if (args.length < 2) {
            // Clear filter
            if (browseSessionManager != null) {
                browseSessionManager.getOrCreate(player.getUniqueId()).setActiveFilter(null);
            }
            player.sendMessage(Component.text("Filter cleared.", NamedTextColor.GREEN));
            openMainGui(player);
            return;
        }
        // Multi-word filters keep their words joined by single spaces, the same way search does.
        String filter = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        if (browseSessionManager != null) {
            browseSessionManager.getOrCreate(player.getUniqueId()).setActiveFilter(filter);
        }
        player.sendMessage(Component.text("Filter set to: " + filter, NamedTextColor.GREEN));
        openMainGui(player);
    }

    // ── /ah sort ─────────────────────────────────────────────────────────

    private void handleSort(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /ah sort <price|price-asc|price-desc|newest|oldest|expiry|seller>",
                    NamedTextColor.YELLOW));
            return;
        }
        SearchService.SortOrder order;
        // Unknown sort words, like "newest", select NEWEST, so a typo is not reported as an error.
        switch (args[1].toLowerCase()) {
            case "price", "price-asc"  -> order = SearchService.SortOrder.PRICE_ASC;
            case "price-desc"          -> order = SearchService.SortOrder.PRICE_DESC;
            case "oldest"              -> order = SearchService.SortOrder.OLDEST;
            case "expiry"              -> order = SearchService.SortOrder.EXPIRY_SOON;
            case "seller"              -> order = SearchService.SortOrder.SELLER_ASC;
            default                    -> order = SearchService.SortOrder.NEWEST;
        }
        if (browseSessionManager != null) {
            browseSessionManager.getOrCreate(player.getUniqueId()).setSortOrder(order);
        }
        // The confirmation shows the enum constant name, for example PRICE_ASC for "price".
        player.sendMessage(Component.text("Sort set to: " + order.name(), NamedTextColor.GREEN));
        openMainGui(player);
    }

    // ── /ah profile ───────────────────────────────────────────────────────

    private void handleProfile(Player player, String[] args) {
        if (!player.hasPermission("nxah.profile")) {
            sendError(player, "You don't have permission to view profiles.");
            return;
        }

        // The service is optional and checked before any profile lookup starts.
        if (playerProfileService == null) {
            player.sendMessage(Component.text("Profile service is not available.", NamedTextColor.YELLOW));
            return;
        }

        UUID    targetUuid;
        String  targetName;

        // Viewing someone else's profile needs nxah.admin as well as nxah.profile.
        if (args.length >= 2) {
            // /ah profile <player> — admin only
            if (!player.hasPermission("nxah.admin")) {
                sendError(player, "You can only view your own profile.");
                return;
            }
            // The name is resolved through the server's offline-player lookup, but the name passed
            // on is the typed argument, not a resolved one.
            OfflinePlayer target = plugin.getServer().getOfflinePlayer(args[1]);
            targetUuid = target.getUniqueId();
            targetName = args[1];
        } else {
            // /ah profile — own profile
            targetUuid = player.getUniqueId();
            targetName = player.getName();
        }

        player.sendMessage(Component.text("Loading profile...", NamedTextColor.GRAY));

        // The profile is built asynchronously, and its lines are sent through scheduler.runSync;
        // the header uses the name stored in the profile.
        playerProfileService.buildProfile(targetUuid, targetName).thenAccept(p ->
            scheduler.runSync(() -> {
                player.sendMessage(Component.text("══ " + p.getPlayerName() + "'s Profile ══", NamedTextColor.GOLD));
                player.sendMessage(Component.text("Active listings: " + p.getActiveListings(), NamedTextColor.WHITE));
                player.sendMessage(Component.text("Sold:            " + p.getSoldItems(),      NamedTextColor.WHITE));
                player.sendMessage(Component.text("Bought:          " + p.getBoughtItems(),    NamedTextColor.WHITE));
                player.sendMessage(Component.text("Total earned:    " + formatPrice(p.getTotalEarned()), NamedTextColor.GREEN));
                player.sendMessage(Component.text("Total spent:     " + formatPrice(p.getTotalSpent()),  NamedTextColor.RED));
                player.sendMessage(Component.text("Cancelled:       " + p.getCancelledListings(), NamedTextColor.YELLOW));
                player.sendMessage(Component.text("Expired:         " + p.getExpiredListings(),   NamedTextColor.YELLOW));
                player.sendMessage(Component.text("Returned items:  " + p.getReturnedItems(),     NamedTextColor.YELLOW));
            })
        );
    }

    private String formatPrice(double price) {
        // Uses US number formatting, with comma grouping and Java's default of at most three
        // fraction digits. For example, 1234567.5 becomes "1,234,567.5" and 2.34567 becomes
        // "2.346".
        return NumberFormat.getNumberInstance(Locale.US).format(price);
    }
}
