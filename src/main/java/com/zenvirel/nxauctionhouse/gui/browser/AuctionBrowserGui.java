/*
 * Shows active auction listings to one player as a paged 54-slot inventory and turns clicks into
 * page moves, refreshes, purchases, cancellations or a switch to the warehouse screen. Listings
 * are fetched asynchronously from ListingService, optionally narrowed and ordered by SearchService
 * using the player's BrowseSession, then copied into allListings inside scheduler.runSync, after
 * which refresh() redraws the slots through populate(). populate() clears and refills
 * slotToListingId so handleClick can map a clicked slot back to a listing id. A listing click
 * looks the listing up again before buying or cancelling, and each finished purchase or cancel
 * attempt reloads the list. Optional collaborators are attached with the with... setters before
 * the menu opens.
 */
package com.zenvirel.nxauctionhouse.gui.browser;

import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionListing;
import com.zenvirel.nxauctionhouse.auctionhouse.service.ListingService;
import com.zenvirel.nxauctionhouse.auctionhouse.service.SearchService;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.core.messages.MessagesManager;
import com.zenvirel.nxauctionhouse.core.scheduler.TaskScheduler;
import com.zenvirel.nxauctionhouse.core.sound.SoundManager;
import com.zenvirel.nxauctionhouse.gui.BaseGui;
import com.zenvirel.nxauctionhouse.gui.GuiItem;
import com.zenvirel.nxauctionhouse.gui.GuiManager;
import com.zenvirel.nxauctionhouse.gui.warehouse.WarehouseGui;
import com.zenvirel.nxauctionhouse.integrations.economy.EconomyProvider;
import com.zenvirel.nxauctionhouse.warehouse.service.WarehouseService;

import java.text.NumberFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Main Auction House browsing GUI.
 *
 * Layout (54 slots, 6 rows):
 *
 *   Row 1-5 (slots 0-44):  Active listings, 45 per page
 *   Row 6   (slots 45-53):
 *     45 = Previous page
 *     46 = Close
 *     48 = Refresh (3s cooldown)
 *     49 = My Warehouse (opens WarehouseGui)
 *     50 = Page info (passive)
 *     53 = Next page
 */
public final class AuctionBrowserGui extends BaseGui {

    // ── Layout constants ───────────────────────────────────────────────────────

    private static final int GUI_SIZE      = 54;
    /**
     * Also the page size: page p covers allListings indexes p*45 to p*45+44, so page 1 holds
     * indexes 45–89 in slots 0–44.
     */
    private static final int LISTING_SLOTS = 45;

    /**
     * Returned by getMenuId() and passed with sessionNonce to every GuiItem built here.
     */
    private static final String MENU_ID = "auction_browser";

    /**
     * All button slots lie in 45–53, outside the listing range, and handleClick tests them before
     * it consults slotToListingId.
     */
    private static final int SLOT_PREV          = 45;
    private static final int SLOT_CLOSE         = 46;
    private static final int SLOT_REFRESH       = 48;
    private static final int SLOT_WAREHOUSE     = 49;
    private static final int SLOT_INFO          = 50;
    private static final int SLOT_NEXT          = 53;
    /**
     * Slot 22 is row 3, column 5 (2 * 9 + 4), the middle of the listing area, where the loading
     * and empty-state markers go.
     */
    private static final int SLOT_CENTER        = 22;

    /**
     * Checked only by the refresh button; reloads started by purchases, cancels or missing
     * listings skip it and leave lastRefreshAt unchanged.
     */
    private static final long REFRESH_COOLDOWN_MS = 3000L;

    // ── Dependencies ───────────────────────────────────────────────────────────

    private final ListingService listingService;
    /**
     * Not null-checked in the constructor; when it is null, handleBuyClick reports that the
     * economy is unavailable instead of buying.
     */
    private final EconomyProvider economy;
    private final TaskScheduler   scheduler;
    private final MessagesManager messages;
    private final PluginLogger    logger;
    /**
     * Set after construction by withWarehouseService; while it is null the warehouse slot shows a
     * blank pane and handleWarehouseOpen only sends an unavailable message.
     */
    private WarehouseService      warehouseService;
    /**
     * Stays at 5% until withSaleTaxRate replaces it; this class only hands it to
     * ConfirmationPurchaseGui.
     */
    private double                saleTaxRate = 0.05;
    /**
     * Optional; each play call below is guarded by a null check, so sounds are skipped when it is
     * unset.
     */
    private SoundManager soundManager;
    /**
     * May be null, and so may browseSession; without both the browser lists every active listing.
     */
    private SearchService searchService;
    private BrowseSession browseSession;


    // ── Mutable state ──────────────────────────────────────────────────────────

    private List<AuctionListing> allListings   = new ArrayList<>();
    /**
     * Maps a listing slot (0–44) to the id of the listing drawn there; cleared at the start of
     * populate() and refilled only for the page being drawn, so a click on an emptied slot finds
     * no entry.
     */
    private final Map<Integer, UUID> slotToListingId = new HashMap<>();

    /**
     * Zero-based; placeListings pulls it back into range when a reload shrinks the list.
     */
    private int     currentPage  = 0;
    /**
     * Volatile, so a read on any thread sees the latest write; it is set in loadListings and
     * cleared inside runSync callbacks, and while it is true the listing area shows the clock
     * marker and listing clicks are refused.
     */
    private volatile boolean loading = false;
    /**
     * Epoch millis of the last accepted refresh-button click; starting at 0 lets the first click
     * pass the cooldown.
     */
    private long    lastRefreshAt = 0L;
    /**
     * Stamped with the start time of each load.
     */
    private volatile Instant loadedAt = Instant.MIN;

    // ── Constructor ────────────────────────────────────────────────────────────

    public AuctionBrowserGui(Player player,
                              GuiManager guiManager,
                              ListingService listingService,
                              EconomyProvider economy,
                              TaskScheduler scheduler,
                              MessagesManager messages,
                              PluginLogger logger) {
        super(player, GUI_SIZE,
              Component.text("Auction House", NamedTextColor.DARK_PURPLE)
                       .decoration(TextDecoration.ITALIC, false),
              guiManager);
        // Only economy is left unchecked; each other dependency fails fast with a
        // NullPointerException that names the argument.
        this.listingService = Objects.requireNonNull(listingService, "listingService");
        this.economy        = economy;
        this.scheduler      = Objects.requireNonNull(scheduler, "scheduler");
        this.messages       = Objects.requireNonNull(messages, "messages");
        this.logger         = Objects.requireNonNull(logger, "logger");
    }

    // ── BaseGui lifecycle ──────────────────────────────────────────────────────

    /** {@inheritDoc} */
    @Override
    public String getMenuId() {
        return MENU_ID;
    }

    /**
     * Fluent setter; the same SoundManager is handed on to the warehouse and purchase-confirmation
     * screens opened from here.
     */
    public AuctionBrowserGui withSoundManager(SoundManager sm) {
        this.soundManager = sm; return this;
    }

    @Override
    protected void onOpen() {
        // Plays the open sound when a SoundManager is set, then starts a load whose result is
        // drawn once the fetch completes.
        if (soundManager != null) soundManager.play(player, SoundManager.GuiSound.GUI_OPEN);
        loadListings();
    }

    @Override
    protected void populate() {
        // Clearing first keeps the map in step with what is drawn; otherwise a click on a slot
        // emptied by a page change or reload could reach a listing from the earlier view.
        slotToListingId.clear();
        placeListings();
        placeNavigation();
        // Runs last because it fills only slots 47, 51 and 52 that are still empty, so it never
        // covers anything placed above.
        placeDecorations();
    }

    // ── Click handling ─────────────────────────────────────────────────────────

    /** {@inheritDoc} */
    @Override
    public void handleClick(int slot, InventoryClickEvent event) {
        // Buttons are matched first; any other slot acts only if placeListings mapped it, so
        // clicks on the info paper, decorations, empty listing slots or the centre marker do
        // nothing.
        if      (slot == SLOT_PREV)     handlePrevPage(event);
        else if (slot == SLOT_NEXT)     handleNextPage(event);
        else if (slot == SLOT_REFRESH)  handleRefresh(event);
        else if (slot == SLOT_CLOSE)    handleClose(event);
        else if (slot == SLOT_WAREHOUSE) handleWarehouseOpen();
        else if (slotToListingId.containsKey(slot)) {
            handleListingClick(slot, event);
        }
    }

    // ── Data loading ───────────────────────────────────────────────────────────

    /**
     * Fetches active listings from {@link ListingService}, then stores them and
     * repopulates the inventory on the main thread once the future completes.
     */
    private void loadListings() {
        // The flag is set and the screen redrawn before the fetch, so the player sees the clock
        // marker while the request runs; the redraw is skipped while there is no inventory yet.
        loading = true;
        loadedAt = Instant.now();
        if (inventory != null) refresh();

        // These callbacks may run on whatever thread completes the future, so the steps that
        // change allListings, the flag or the inventory are wrapped in scheduler.runSync.
        listingService.getActiveListings()
            // The player's browse session, when there is one, picks the category, keyword and order.
            .thenApply(listings -> searchService == null || browseSession == null ? listings
                : searchService.browse(listings, browseSession.getActiveCategory(),
                        browseSession.getActiveFilter(), browseSession.getSortOrder()))
            .thenAccept(listings -> scheduler.runSync(() -> {
                // Replaces the list with a new copy instead of changing it in place; currentPage
                // is kept and clamped on the next draw if the list shrank.
                allListings = new ArrayList<>(listings);
                loading     = false;
                if (inventory != null) refresh();
            }))
            .exceptionally(ex -> {
                // The previous list is kept; the flag is cleared so the screen leaves the loading
                // state, and the player is told.
                logger.error("Error loading listings for {}: {}", player.getName(), ex.getMessage());
                scheduler.runSync(() -> {
                    loading = false;
                    if (inventory != null) refresh();
                    player.sendMessage(
                        messages.get("error-occurred", "<red>An error occurred. Please try again.</red>"));
                });
                return null;
            });
    }

    // ── Listing placement ──────────────────────────────────────────────────────

    /**
     * Populates slots 0–44 with listing items for the current page.
     * Shows a loading indicator or empty-state message as appropriate.
     */
    private void placeListings() {
        if (loading) {
            placeLoadingIndicator();
            return;
        }
        // An empty list draws only the barrier marker; getTotalPages still reports 1, so the info
        // paper reads "Page 1 / 1 | 0 listings".
        if (allListings.isEmpty()) {
            placeEmptyState();
            return;
        }

        int totalPages = getTotalPages();
        // Example: on index 2 with 80 listings left, totalPages is ceil(80 / 45) = 2, so
        // currentPage drops to 1.
        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
        }

        // Example: index 1 with 100 listings gives start 45 and end min(90, 100) = 90; on index 2,
        // start is 90 and end min(135, 100) = 100, so slots 0–9 get items and 10–44 stay empty.
        int start = currentPage * LISTING_SLOTS;
        int end   = Math.min(start + LISTING_SLOTS, allListings.size());

        for (int i = start; i < end; i++) {
            int slot           = i - start;
            AuctionListing listing = allListings.get(i);
            // Only the id is stored; a click looks the listing up again by this id to get its
            // current state.
            slotToListingId.put(slot, listing.getId());
            setItem(slot, buildListingItem(listing));
        }
    }

    private void placeLoadingIndicator() {
        // No click action is passed and no map entry is made, so a click on the marker does
        // nothing.
        setItem(SLOT_CENTER, new GuiItem(
            buildNavItem(Material.CLOCK,
                    Component.text("⟳ Loading...", NamedTextColor.YELLOW),
                    Component.text("Fetching listings from database...", NamedTextColor.GRAY)),
            sessionNonce, MENU_ID));
    }

    private void placeEmptyState() {
        // Reached only when a finished load returned no listings; like the loading marker it has
        // no action.
        setItem(SLOT_CENTER, new GuiItem(
            buildNavItem(Material.BARRIER,
                    Component.text("No Listings Found", NamedTextColor.RED),
                    Component.text("There are no active listings right now.", NamedTextColor.GRAY)),
            sessionNonce, MENU_ID));
    }

    // ── Item builders ──────────────────────────────────────────────────────────

    private GuiItem buildListingItem(AuctionListing listing) {
        // Cloned first so the name and lore written below go onto the copy, not onto the listing's
        // own ItemStack.
        ItemStack base = listing.getItem().clone();
        ItemMeta  meta = base.getItemMeta();

        // If the item has no meta, the copy is shown unchanged, without seller, price or click
        // hint.
        if (meta != null) {
            // The material name with underscores replaced becomes the display name, so
            // DIAMOND_SWORD shows as "DIAMOND SWORD"; any custom name on the item is replaced.
            meta.displayName(
                Component.text(listing.getItem().getType().name().replace('_', ' '),
                               NamedTextColor.YELLOW)
                    .decoration(TextDecoration.ITALIC, false));

            List<Component> lore = new ArrayList<>();
            lore.add(Component.empty());
            lore.add(Component.text("Seller: ", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false)
                    .append(Component.text(listing.getSellerName(), NamedTextColor.AQUA)));
            // The price goes through formatPrice, so 1234.5 shows as "1,234.5".
            lore.add(Component.text("Price: ", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false)
                    .append(Component.text(formatPrice(listing.getPrice()), NamedTextColor.GOLD)));
            lore.add(Component.text("Amount: ", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false)
                    .append(Component.text(String.valueOf(listing.getItem().getAmount()),
                                          NamedTextColor.WHITE)));
            lore.add(Component.empty());

            // The hint depends on who is looking: the seller sees the cancel hint and everyone
            // else the buy hint, the same seller check handleListingClick applies.
            boolean isOwn = listing.getSellerUuid().equals(player.getUniqueId());
            if (isOwn) {
                lore.add(Component.text("▶ Right-click to CANCEL", NamedTextColor.RED)
                        .decoration(TextDecoration.ITALIC, false));
            } else {
                lore.add(Component.text("▶ Left-click to BUY", NamedTextColor.GREEN)
                        .decoration(TextDecoration.ITALIC, false));
            }

            meta.lore(lore);
            base.setItemMeta(meta);
        }

        return new GuiItem(base, sessionNonce, MENU_ID,
                event -> handleListingClick(event.getSlot(), event));
    }

    // ── Navigation ─────────────────────────────────────────────────────────────

    private void placeNavigation() {
        // Computed once for all buttons; never below 1, so an empty list still counts as one page.
        int totalPages = getTotalPages();

        // Previous
        if (currentPage > 0) {
            // currentPage is zero-based, so its value is already the one-based number of the
            // previous page: on index 2 the lore reads "Page 2 / N".
            setItem(SLOT_PREV, new GuiItem(
                buildNavItem(Material.ARROW,
                        Component.text("◄ Previous Page", NamedTextColor.GREEN),
                        Component.text("Page " + currentPage + " / " + Math.max(1, totalPages),
                                      NamedTextColor.GRAY)),
                sessionNonce, MENU_ID, event -> handlePrevPage(event)));
        } else {
            // On the first page an inert gray pane replaces the arrow; handlePrevPage also refuses
            // to go below 0.
            setItem(SLOT_PREV, new GuiItem(
                buildNavItem(Material.GRAY_STAINED_GLASS_PANE,
                        Component.text("◄ Previous Page", NamedTextColor.DARK_GRAY), null),
                sessionNonce, MENU_ID));
        }

        // My Warehouse — only shown if warehouse service is wired
        if (warehouseService != null) {
            setItem(SLOT_WAREHOUSE, new GuiItem(
                buildNavItem(Material.CHEST,
                        Component.text("Warehouse", NamedTextColor.GREEN),
                        Component.text("View your stored items", NamedTextColor.GRAY)),
                sessionNonce, MENU_ID, event -> handleWarehouseOpen()));
        } else {
            setItem(SLOT_WAREHOUSE, new GuiItem(
                buildNavItem(Material.BLACK_STAINED_GLASS_PANE,
                        Component.text(" ", NamedTextColor.BLACK), null),
                sessionNonce, MENU_ID));
        }

        // Info
        String infoLore;
        // During a load allListings still holds the previous result, so no page or count is shown.
        if (loading) {
            infoLore = "Loading...";
        } else {
            // Example: index 1 with 100 listings reads "Page 2 / 3 | 100 listings".
            infoLore = "Page " + (currentPage + 1) + " / " + Math.max(1, totalPages)
                     + " | " + allListings.size() + " listings";
        }
        setItem(SLOT_INFO, new GuiItem(
            buildNavItem(Material.PAPER,
                    Component.text("Auction House", NamedTextColor.GOLD),
                    Component.text(infoLore, NamedTextColor.GRAY)),
            sessionNonce, MENU_ID));

        // Next
        if (currentPage < totalPages - 1) {
            // currentPage + 2 turns the zero-based index into the one-based number of the
            // following page, so index 0 of 3 pages shows "Page 2 / 3".
            setItem(SLOT_NEXT, new GuiItem(
                buildNavItem(Material.ARROW,
                        Component.text("Next Page ►", NamedTextColor.GREEN),
                        Component.text("Page " + (currentPage + 2) + " / " + totalPages,
                                      NamedTextColor.GRAY)),
                sessionNonce, MENU_ID, event -> handleNextPage(event)));
        } else {
            // On the last page, or when there is only one page, the arrow becomes an inert gray
            // pane.
            setItem(SLOT_NEXT, new GuiItem(
                buildNavItem(Material.GRAY_STAINED_GLASS_PANE,
                        Component.text("Next Page ►", NamedTextColor.DARK_GRAY), null),
                sessionNonce, MENU_ID));
        }

        // Refresh
        long cooldownRemaining = REFRESH_COOLDOWN_MS -
                (System.currentTimeMillis() - lastRefreshAt);
        // The remaining time is rounded up to whole seconds: 2500 ms shows "3s" and 999 ms shows
        // "1s"; at zero or below the plain label returns. The label changes only when the
        // inventory is redrawn.
        Component refreshLore = cooldownRemaining > 0
            ? Component.text("Available in " + (cooldownRemaining / 1000 + 1) + "s",
                             NamedTextColor.YELLOW)
            : Component.text("Reload listing data", NamedTextColor.GRAY);

        setItem(SLOT_REFRESH, new GuiItem(
            buildNavItem(Material.CLOCK,
                    Component.text("⟳ Refresh", NamedTextColor.YELLOW),
                    refreshLore),
            sessionNonce, MENU_ID, event -> handleRefresh(event)));

        // Close
        setItem(SLOT_CLOSE, new GuiItem(
            buildNavItem(Material.BARRIER,
                    Component.text("✗ Close", NamedTextColor.RED),
                    Component.text("Close the Auction House", NamedTextColor.GRAY)),
            sessionNonce, MENU_ID, event -> handleClose(event)));
    }

    // ── Decorations ────────────────────────────────────────────────────────────

    private void placeDecorations() {
        // The bottom-row slots that hold no button; hasItem leaves anything already placed there
        // alone.
        int[] decorSlots = {47, 51, 52};
        for (int slot : decorSlots) {
            if (!hasItem(slot)) {
                setItem(slot, new GuiItem(
                    buildNavItem(Material.BLACK_STAINED_GLASS_PANE,
                            Component.text(" ", NamedTextColor.BLACK), null),
                    sessionNonce, MENU_ID));
            }
        }
    }

    // ── Item helpers ───────────────────────────────────────────────────────────

    private ItemStack buildNavItem(Material material, Component name, Component lore) {
        // Builds a plain item of the given material with the name and, when lore is non-null, one
        // lore line; italics are switched off on both because the client otherwise shows custom
        // item names and lore in italics.
        ItemStack item = new ItemStack(material);
        ItemMeta meta  = item.getItemMeta();
        if (meta != null) {
            meta.displayName(name.decoration(TextDecoration.ITALIC, false));
            if (lore != null) {
                meta.lore(List.of(lore.decoration(TextDecoration.ITALIC, false)));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    // ── Listing click ──────────────────────────────────────────────────────────

    private void handleListingClick(int slot, InventoryClickEvent event) {
        // A click during a load only gets a wait message; nothing is looked up.
        if (loading) {
            player.sendMessage(messages.get("gui-loading",
                "<yellow>Please wait, listings are loading...</yellow>"));
            return;
        }

        // Null when the slot held no listing on the last draw.
        UUID listingId = slotToListingId.get(slot);
        if (listingId == null) return;

        // Read from the event now, before the asynchronous lookup whose callback runs later.
        boolean isRightClick = event.isRightClick();

        // Looked up again because the drawn item may be stale; a missing or unavailable listing
        // triggers a message and a reload instead of a buy or cancel.
        listingService.findById(listingId).thenAccept(opt -> {
            if (opt.isEmpty()) {
                scheduler.runSync(() -> {
                    player.sendMessage(messages.get("gui-listing-unavailable",
                        "<red>This listing is no longer available.</red>"));
                    loadListings();
                });
                return;
            }

            if (!opt.get().isAvailable()) {
                scheduler.runSync(() -> {
                    player.sendMessage(
                        messages.get("gui-listing-updated", "<yellow>This auction was updated.</yellow>"));
                    loadListings();
                });
                return;
            }

            AuctionListing listing = opt.get();
            boolean isOwn = listing.getSellerUuid().equals(player.getUniqueId());

            // By click and owner: right-click on your own listing cancels, left-click on another
            // player's listing buys, left-click on your own explains how to cancel, and
            // right-click on another player's listing does nothing.
            if (isRightClick && isOwn) {
                handleCancelClick(listing);
            } else if (!isRightClick && !isOwn) {
                handleBuyClick(listing);
            } else if (!isRightClick && isOwn) {
                scheduler.runSync(() ->
                    player.sendMessage(messages.get("gui-right-click-cancel",
                        "<yellow>Right-click to cancel your own listing.</yellow>")));
            }

        }).exceptionally(ex -> {
            logger.error("Error checking listing {} on GUI click: {}", listingId, ex.getMessage());
            scheduler.runSync(() ->
                player.sendMessage(
                    messages.get("error-occurred", "<red>An error occurred. Please try again.</red>")));
            return null;
        });
    }

    // ── Fluent setters (wired before open) ────────────────────────────────────

    /**
     * Sets the sale tax rate used in the purchase confirmation dialog.
     * Call this immediately after constructing, before opening.
     *
     * @param saleTaxRate 0.0–1.0 (e.g. 0.05 = 5%)
     * @return this (fluent)
     */
    public AuctionBrowserGui withSaleTaxRate(double saleTaxRate) {
        this.saleTaxRate = saleTaxRate;
        return this;
    }

    /**
     * Sets the search service and the player's browse session whose category, keyword filter and
     * sort order decide what the browser lists. Call this before open().
     *
     * @return this (fluent)
     */
    public AuctionBrowserGui withBrowseSession(SearchService searchService, BrowseSession browseSession) {
        this.searchService = searchService;
        this.browseSession = browseSession;
        return this;
    }

    /**
     * Sets the WarehouseService so the warehouse nav button can open WarehouseGui.
     * Call this before open().
     *
     * @param warehouseService the service; null disables the warehouse button
     * @return this (fluent)
     */
    public AuctionBrowserGui withWarehouseService(WarehouseService warehouseService) {
        this.warehouseService = warehouseService;
        return this;
    }

    // ── Warehouse nav ──────────────────────────────────────────────────────────

    private void handleWarehouseOpen() {
        if (warehouseService == null) {
            player.sendMessage(messages.get("warehouse-unavailable",
                "<red>Warehouse is not available. Contact an admin.</red>"));
            return;
        }
        // The browser passes itself to WarehouseGui and hands on its sound manager.
        WarehouseGui warehouseGui = new WarehouseGui(
            player, guiManager, warehouseService, scheduler, messages, logger, this)
            .withSoundManager(soundManager);
        // Opening is scheduled with runSync rather than done inline.
        scheduler.runSync(() -> guiManager.open(player, warehouseGui));
    }

    // ── Buy flow ───────────────────────────────────────────────────────────────

    private void handleBuyClick(AuctionListing listing) {
        // This runs in the findById callback, so each message is sent through runSync.
        if (economy == null) {
            scheduler.runSync(() -> player.sendMessage(
                messages.get("buy-no-economy", "<red>Economy is not available. Contact an admin.</red>")));
            return;
        }

        // A balance check that only gates the confirmation screen; whether the purchase succeeds
        // is decided by the result from purchaseListing.
        if (!economy.has(player.getUniqueId(), listing.getPrice())) {
            scheduler.runSync(() -> player.sendMessage(
                messages.get("buy-insufficient-funds",
                    "<red>Insufficient funds. You need <yellow>{price}</yellow>.</red>",
                    "price", formatPrice(listing.getPrice()))));
            return;
        }

        // The confirm callback runs executePurchase with the listing from the fresh lookup; the
        // cancel callback reopens this same instance, so currentPage is kept.
        ConfirmationPurchaseGui confirmGui = new ConfirmationPurchaseGui(
            player, guiManager, listing, saleTaxRate, scheduler, messages, logger,
            () -> executePurchase(listing),
            () -> scheduler.runSync(() -> guiManager.open(player, this)))
            .withSoundManager(soundManager);

        scheduler.runSync(() -> guiManager.open(player, confirmGui));
    }

    /**
     * Executes the purchase through {@link ListingService}.
     * Shows "buy-success" only when {@code result.isSuccess()} is true.
     */
    private void executePurchase(AuctionListing listing) {
        // Success and each failure branch end with loadListings, so the list is fetched again
        // after every attempt.
        listingService.purchaseListing(player, listing.getId())
            .thenAccept(result -> scheduler.runSync(() -> {
                if (result.isSuccess()) {
                    if (soundManager != null) soundManager.play(player, SoundManager.GuiSound.PURCHASE_SUCCESS);
                    player.sendMessage(messages.get("buy-success",
                            "<green>Purchased <yellow>{item}</yellow> from <aqua>{seller}</aqua>"
                          + " for <gold>{price}</gold>! Check <yellow>/warehouse</yellow>.</green>",
                            "item",   listing.getItem().getType().name().replace('_', ' '),
                            "seller", listing.getSellerName(),
                            "price",  formatPrice(listing.getPrice())));

                } else {
                    if (soundManager != null) soundManager.play(player, SoundManager.GuiSound.PURCHASE_FAIL);
                    // The failure text is matched in order: "no longer available" first, then any
                    // mention of "funds", then a "Please wait" prefix; anything else, including a
                    // null message, gets the database-error text. Example: "Not enough funds" gets
                    // the insufficient-funds message.
                    String err = result.getErrorMessage();

                    // Differentiate common failure reasons
                    if ("This listing is no longer available.".equals(err)
                            || (err != null && err.contains("no longer available"))) {
                        player.sendMessage(messages.get("buy-listing-unavailable",
                            "<red>This listing is no longer available.</red>"));
                    } else if (err != null && err.contains("funds")) {
                        // This default has no {price} placeholder, but the price is still supplied
                        // for a configured message that uses one.
                        player.sendMessage(messages.get("buy-insufficient-funds",
                            "<red>Insufficient funds.</red>",
                            "price", formatPrice(listing.getPrice())));
                    } else if (err != null && err.startsWith("Please wait")) {
                        // The buy cooldown, as the service words it.
                        player.sendMessage(Component.text(err, NamedTextColor.RED));
                    } else {
                        player.sendMessage(messages.get("buy-db-error",
                            "<red>Purchase failed: Database error. Please try again.</red>"));
                    }
                }

                loadListings();
            }))
            .exceptionally(ex -> {
                // Only the exception's message is logged, not its stack trace.
                logger.error("Purchase error for player {} listing {}: {}",
                        player.getName(), listing.getId(), ex.getMessage());
                scheduler.runSync(() -> {
                    player.sendMessage(messages.get("buy-db-error",
                        "<red>Purchase failed: Database error. Please try again.</red>"));
                    loadListings();
                });
                return null;
            });
    }

    // ── Cancel flow ────────────────────────────────────────────────────────────

    private void handleCancelClick(AuctionListing listing) {
        // Passes the clicking player's UUID along with the id of the freshly looked-up listing.
        listingService.cancelListing(listing.getId(), player.getUniqueId())
            .thenAccept(result -> scheduler.runSync(() -> {
                if (result.isSuccess()) {
                    if (soundManager != null) soundManager.play(player, SoundManager.GuiSound.LISTING_CANCELLED);
                    player.sendMessage(messages.get("cancel-success",
                        "<green>Listing cancelled. Item returned to your <yellow>/warehouse</yellow>.</green>"));
                } else {
                    // The status shown comes from the listing fetched before the cancel call.
                    player.sendMessage(messages.get("cancel-unavailable",
                        "<red>This listing cannot be cancelled (status: <yellow>{status}</yellow>).</red>",
                        "status", listing.getStatus().name()));
                }
                // Reloads in both cases so the view matches the listing's current state.
                loadListings();
            }))
            .exceptionally(ex -> {
                logger.error("Cancel error for player {} listing {}: {}",
                        player.getName(), listing.getId(), ex.getMessage());
                scheduler.runSync(() -> {
                    player.sendMessage(messages.get("cancel-db-error",
                        "<red>Cancel failed: Database error. Please try again.</red>"));
                    loadListings();
                });
                return null;
            });
    }

    // ── Pagination handlers ────────────────────────────────────────────────────

    private void handlePrevPage(InventoryClickEvent event) {
        // Only the index changes and the screen is redrawn from allListings; no new fetch is made.
        if (currentPage > 0) {
            currentPage--;
            if (soundManager != null) soundManager.play(player, SoundManager.GuiSound.PAGE_CHANGE);
            refresh();
        }
    }

    private void handleNextPage(InventoryClickEvent event) {
        // The upper bound is getTotalPages() - 1, so with 45 or fewer listings (one page) nothing
        // happens.
        if (currentPage < getTotalPages() - 1) {
            currentPage++;
            if (soundManager != null) soundManager.play(player, SoundManager.GuiSound.PAGE_CHANGE);
            refresh();
        }
    }

    // ── Refresh handler ────────────────────────────────────────────────────────

    private void handleRefresh(InventoryClickEvent event) {
        long now = System.currentTimeMillis();
        // Example: a click 1200 ms after the last accepted one is refused; the timestamp moves
        // only on accepted clicks, so refused clicks don't extend the wait.
        if (now - lastRefreshAt < REFRESH_COOLDOWN_MS) {
            player.sendMessage(messages.get("gui-refresh-cooldown",
                "<yellow>Please wait a moment before refreshing again.</yellow>"));
            return;
        }
        lastRefreshAt = now;
        player.sendMessage(messages.get("gui-refreshing", "<gray>Refreshing listings...</gray>"));
        loadListings();
    }

    // ── Close handler ──────────────────────────────────────────────────────────

    private void handleClose(InventoryClickEvent event) {
        if (soundManager != null) soundManager.play(player, SoundManager.GuiSound.GUI_CLOSE);
        // Closing is deferred through the scheduler instead of happening inside the click
        // handling.
        scheduler.runSync(() -> player.closeInventory());
    }

    // ── Utility ────────────────────────────────────────────────────────────────

    /** Returns true while listings are loading from database. */
    public boolean isLoading() { return loading; }

    /** Returns the number of listings currently loaded. */
    public int getListingCount() { return allListings.size(); }

    private int getTotalPages() {
        // An empty list counts as one page, so page labels read "Page 1 / 1" rather than showing
        // zero pages.
        if (allListings.isEmpty()) return 1;
        // Rounds up: 45 listings give 1 page, 46 give 2, and 91 give 3.
        return (int) Math.ceil(allListings.size() / (double) LISTING_SLOTS);
    }

    private String formatPrice(double price) {
        // Locale.US fixes a comma grouping separator and a dot decimal point whatever the server
        // locale; the number format keeps at most three decimals, so 1234.5678 shows as
        // "1,234.568".
        return NumberFormat.getNumberInstance(Locale.US).format(price);
    }
}
