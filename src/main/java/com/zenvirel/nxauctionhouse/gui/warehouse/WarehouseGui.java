package com.zenvirel.nxauctionhouse.gui.warehouse;

import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.core.messages.MessagesManager;
import com.zenvirel.nxauctionhouse.core.scheduler.TaskScheduler;
import com.zenvirel.nxauctionhouse.core.sound.SoundManager;
import com.zenvirel.nxauctionhouse.gui.BaseGui;
import com.zenvirel.nxauctionhouse.gui.GuiItem;
import com.zenvirel.nxauctionhouse.gui.GuiManager;
import com.zenvirel.nxauctionhouse.warehouse.model.WarehouseItem;
import com.zenvirel.nxauctionhouse.warehouse.service.WarehouseService;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
 * Warehouse GUI for NxAuctionHouse — shows items that are waiting to be
 * claimed by the player.
 *
 * <p>Layout (54 slots):
 * <pre>
 * Slots  0–44 — warehouse items, paginated (45 per page)
 * Slot  45    — Previous page button
 * Slot  47    — Next page button
 * Slot  49    — Info: total item count + current page indicator
 * Slot  53    — Back to Auction House button (or Close)
 * Slots 46, 48, 50–52 — decorative filler (black stained glass)
 * </pre>
 *
 * <p><b>Claim flow:</b><br>
 * Left-click an item → {@link WarehouseService#claimItem} → delivered to
 * player inventory (or stays in the warehouse if full) → items are re-fetched.
 *
 * <p>Items are fetched from {@link WarehouseService#getItems} asynchronously on
 * open. The GUI shows a loading item until the list arrives, then calls
 * {@code refresh()} to render actual items. Results are applied via {@code runSync}.
 */
public final class WarehouseGui extends BaseGui {

    private static final String MENU_ID    = "warehouse";
    private static final int    GUI_SIZE   = 54;
    /**
     * Five rows of nine; the sixth row holds navigation and filler.
     */
    private static final int    ITEM_SLOTS = 45; // slots 0–44

    // Navigation and decorative slots
    private static final int SLOT_PREV   = 45;
    private static final int SLOT_NEXT   = 47;
    private static final int SLOT_INFO   = 49;
    private static final int SLOT_BACK   = 53;
    /**
     * Row three, column five of the 45-slot item area.
     */
    private static final int SLOT_CENTER = 22; // loading / empty indicator

    /**
     * The formatter carries a zone so zone-less temporals such as Instant can be printed; the "
     * UTC" suffix added when rendering labels the result.
     */
    private static final DateTimeFormatter DATE_FMT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    // Dependencies
    private final WarehouseService warehouseService;
    private final TaskScheduler    scheduler;
    private final MessagesManager  messages;
    private final PluginLogger     logger;
    /**
     * When null, slot 53 becomes a Close button instead of Back.
     */
    private final BaseGui          returnGui; // may be null

    // Mutable state
    private SoundManager          soundManager;
    private List<WarehouseItem>   allItems      = new ArrayList<>();
    /**
     * This is rebuilt on every render and holds only the slots on the current page. A slot missing
     * here is never claimable.
     */
    private final Map<Integer, UUID> slotToItemId = new HashMap<>(); // slot → WarehouseItem.id
    private int                   currentPage   = 0;
    /**
     * Set before every fetch and cleared only inside runSync callbacks, on both success and
     * failure. While true, item clicks are refused.
     */
    private volatile boolean      loading       = false;

    /**
     * Creates a WarehouseGui.
     *
     * @param player           Player viewing this GUI.
     * @param guiManager       GuiManager for tracking and navigation.
     * @param warehouseService Service for fetching and claiming warehouse items.
     * @param scheduler        TaskScheduler for running callbacks on the main thread.
     * @param messages         MessagesManager for feedback messages.
     * @param logger           PluginLogger for error logging.
     * @param returnGui        GUI to return to on Back; {@code null} shows a Close button instead.
     */
    public WarehouseGui(
            Player            player,
            GuiManager        guiManager,
            WarehouseService  warehouseService,
            TaskScheduler     scheduler,
            MessagesManager   messages,
            PluginLogger      logger,
            BaseGui           returnGui) {
        super(player, GUI_SIZE,
              Component.text("Warehouse", NamedTextColor.DARK_GREEN)
                  .decoration(TextDecoration.ITALIC, false),
              guiManager);
        // returnGui is deliberately not checked, since null selects the Close button.
        this.warehouseService = Objects.requireNonNull(warehouseService, "warehouseService");
        this.scheduler        = Objects.requireNonNull(scheduler,        "scheduler");
        this.messages         = Objects.requireNonNull(messages,         "messages");
        this.logger           = Objects.requireNonNull(logger,           "logger");
        this.returnGui        = returnGui;
    }

    @Override
    public String getMenuId() { return MENU_ID; }

    /** Wires sound manager. Returns {@code this} for builder chaining. */
    public WarehouseGui withSoundManager(SoundManager sm) {
        // Optional; every use below checks for null.
        this.soundManager = sm;
        return this;
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /**
     * Plays open sound and starts the initial DB fetch.
     */
    @Override
    protected void onOpen() {
        if (soundManager != null) {
            soundManager.play(player, SoundManager.GuiSound.GUI_OPEN);
        }
        // Each open starts a fresh fetch, so the list reflects the warehouse at open time.
        loadItems();
    }

    // -------------------------------------------------------------------------
    // populate()
    // -------------------------------------------------------------------------

    /**
     * Places warehouse items (or a loading / empty indicator), navigation
     * buttons, and decorative filler.
     *
     * <p>slotToItemId is cleared first so no stale entries from the previous
     * render can be accessed.
     */
    @Override
    protected void populate() {
        // Clear stale slot→itemId mapping before rebuilding.
        slotToItemId.clear();
        // The mapping must be cleared before placeItems refills it. Decorations come last because
        // they only fill slots still empty.
        placeItems();
        placeNavigation();
        placeDecorations();
    }

    // -------------------------------------------------------------------------
    // Data loading
    // -------------------------------------------------------------------------

    private void loadItems() {
        loading = true;
        // Refresh only once an inventory exists. Otherwise the first render shows the loading
        // state from the flag.
        if (inventory != null) refresh(); // show loading indicator immediately

        warehouseService.getItems(player.getUniqueId())
            .thenAccept(items -> scheduler.runSync(() -> {
                allItems = new ArrayList<>(items);
                loading  = false;
                if (inventory != null) refresh();
            }))
            .exceptionally(ex -> {
                logger.error("[NxAH] Error loading warehouse items for {}: {}",
                    player.getName(), ex.getMessage());
                scheduler.runSync(() -> {
                    loading = false;
                    if (inventory != null) refresh();
                    player.sendMessage(messages.get("error-occurred",
                        "<red>An error occurred. Please try again.</red>"));
                });
                // The value is discarded; returning null just completes the stage normally.
                return null;
            });
    }

    // -------------------------------------------------------------------------
    // Item placement
    // -------------------------------------------------------------------------

    /**
     * Places paginated warehouse items into slots 0–44, or shows
     * a loading / empty indicator in the center slot.
     */
    private void placeItems() {
        // No items are placed and the mapping stays empty, so item slots cannot be clicked until
        // data arrives.
        if (loading) {
            placeLoadingIndicator();
            return;
        }

        if (allItems.isEmpty()) {
            placeEmptyState();
            return;
        }

        final int totalPages = getTotalPages();
        // Pulls the page back when the list shrinks, e.g. after a claim. With 46 items on page
        // index 1, claiming one leaves 45 items and 1 page, so currentPage becomes 0.
        if (currentPage >= totalPages && totalPages > 0) currentPage = totalPages - 1;
        // For 100 items, page 1 covers indices 45–89 and page 2 covers 90–99.
        final int start = currentPage * ITEM_SLOTS;
        final int end   = Math.min(start + ITEM_SLOTS, allItems.size());

        for (int i = start; i < end; i++) {
            // The slot is relative to the page, so it always falls in 0–44.
            final int            slot = i - start;
            final WarehouseItem  wi   = allItems.get(i);
            slotToItemId.put(slot, wi.getId());
            setItem(slot, buildWarehouseItem(wi));
        }
    }

    private void placeLoadingIndicator() {
        setItem(SLOT_CENTER, new GuiItem(
            buildNavItem(Material.CLOCK,
                Component.text("⟳ Loading...", NamedTextColor.YELLOW),
                Component.text("Fetching warehouse items...", NamedTextColor.GRAY)),
            sessionNonce, MENU_ID));
    }

    private void placeEmptyState() {
        setItem(SLOT_CENTER, new GuiItem(
            buildNavItem(Material.CHEST,
                Component.text("Warehouse is empty", NamedTextColor.GRAY),
                Component.text("No items stored here.", NamedTextColor.DARK_GRAY)),
            sessionNonce, MENU_ID));
    }

    /**
     * Builds the GuiItem for a single warehouse item.
     * Clone of stored ItemStack + lore: amount, stored date, source.
     * Click is bound to the items map (slot → WarehouseItem UUID).
     */
    private GuiItem buildWarehouseItem(WarehouseItem wi) {
        // Cloned so the lore and name edits below never alter the stored item.
        ItemStack base = wi.getItem().clone();
        ItemMeta  meta = base.getItemMeta();
        if (meta != null) {
            // This replaces any custom name with the material name, e.g. DIAMOND_SWORD shows as
            // "DIAMOND SWORD".
            meta.displayName(
                Component.text(wi.getItem().getType().name().replace('_', ' '),
                    NamedTextColor.YELLOW)
                    .decoration(TextDecoration.ITALIC, false));

            List<Component> lore = new ArrayList<>();
            lore.add(Component.empty());
            lore.add(Component.text("Amount: ", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)
                .append(Component.text(String.valueOf(wi.getItem().getAmount()),
                    NamedTextColor.WHITE)));
            // A null timestamp or an empty source simply omits that lore line.
            if (wi.getAddedAt() != null) {
                lore.add(Component.text("Stored: ", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false)
                    .append(Component.text(DATE_FMT.format(wi.getAddedAt()) + " UTC",
                        NamedTextColor.DARK_GRAY)));
            }
            String src = wi.getSource();
            if (src != null && !src.isEmpty()) {
                lore.add(Component.text("Source: ", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false)
                    .append(Component.text(src, NamedTextColor.GRAY)));
            }
            lore.add(Component.empty());
            lore.add(Component.text("▶ Left-click to WITHDRAW", NamedTextColor.GREEN)
                .decoration(TextDecoration.ITALIC, false));

            meta.lore(lore);
            base.setItemMeta(meta);
        }

        // The handler uses the event's slot, which maps back through slotToItemId rather than
        // through wi.
        return new GuiItem(base, sessionNonce, MENU_ID, event ->
            handleItemClick(event.getSlot(), event));
    }

    /** Places previous-page, next-page, info, and back buttons. */
    private void placeNavigation() {
        final int totalPages = getTotalPages();

        // Previous page
        if (currentPage > 0) {
            // currentPage is zero-based, so it equals the one-based number of the previous page.
            // On index 2 this reads "Page 2 / n".
            setItem(SLOT_PREV, new GuiItem(
                buildNavItem(Material.ARROW,
                    Component.text("◄ Previous Page", NamedTextColor.GREEN),
                    Component.text("Page " + currentPage + " / " + Math.max(1, totalPages),
                        NamedTextColor.GRAY)),
                sessionNonce, MENU_ID, event -> handlePrevPage()));
        } else {
            // The disabled pane has no handler, and handlePrevPage re-checks the bound anyway.
            setItem(SLOT_PREV, new GuiItem(
                buildNavItem(Material.GRAY_STAINED_GLASS_PANE,
                    Component.text("◄ Previous Page", NamedTextColor.DARK_GRAY), null),
                sessionNonce, MENU_ID));
        }

        // Next page
        if (currentPage < totalPages - 1) {
            // currentPage + 2 is the one-based number of the next page. On index 0 this reads
            // "Page 2 / n".
            setItem(SLOT_NEXT, new GuiItem(
                buildNavItem(Material.ARROW,
                    Component.text("Next Page ►", NamedTextColor.GREEN),
                    Component.text("Page " + (currentPage + 2) + " / " + totalPages,
                        NamedTextColor.GRAY)),
                sessionNonce, MENU_ID, event -> handleNextPage()));
        } else {
            setItem(SLOT_NEXT, new GuiItem(
                buildNavItem(Material.GRAY_STAINED_GLASS_PANE,
                    Component.text("Next Page ►", NamedTextColor.DARK_GRAY), null),
                sessionNonce, MENU_ID));
        }

        // Info button
        String infoText = loading
            ? "Loading..."
            : allItems.size() + " item(s) | Page " + (currentPage + 1) + " / " + Math.max(1, totalPages);
        setItem(SLOT_INFO, new GuiItem(
            buildNavItem(Material.CHEST,
                Component.text("Warehouse", NamedTextColor.GOLD),
                Component.text(infoText, NamedTextColor.GRAY)),
            sessionNonce, MENU_ID));

        // Back button
        if (returnGui != null) {
            setItem(SLOT_BACK, new GuiItem(
                buildNavItem(Material.ARROW,
                    Component.text("← Back to Auction House", NamedTextColor.GREEN),
                    Component.text("Return to where you were", NamedTextColor.GRAY)),
                sessionNonce, MENU_ID, event -> handleBack()));
        } else {
            setItem(SLOT_BACK, new GuiItem(
                buildNavItem(Material.BARRIER,
                    Component.text("✗ Close", NamedTextColor.RED),
                    Component.text("Close Warehouse", NamedTextColor.GRAY)),
                sessionNonce, MENU_ID, event -> player.closeInventory()));
        }
    }

    /** Fills empty decorative slots with black stained glass panes. */
    private void placeDecorations() {
        // These slots are only filled if still empty, so anything placed earlier is never
        // overwritten.
        for (int slot : new int[]{46, 48, 50, 51, 52}) {
            if (!hasItem(slot)) {
                setItem(slot, new GuiItem(
                    buildNavItem(Material.BLACK_STAINED_GLASS_PANE,
                        Component.text(" ", NamedTextColor.BLACK), null),
                    sessionNonce, MENU_ID));
            }
        }
    }

    // -------------------------------------------------------------------------
    // Click handling
    // -------------------------------------------------------------------------

    /**
     * Routes click events to the appropriate handler.
     */
    @Override
    public void handleClick(int slot, InventoryClickEvent event) {
        // Page buttons are routed by fixed slot, and handlers re-check page bounds.
        if      (slot == SLOT_PREV) { handlePrevPage(); }
        else if (slot == SLOT_NEXT) { handleNextPage(); }
        else if (slot == SLOT_BACK) {
            if (returnGui != null) { handleBack(); }
            else player.closeInventory();
        }
        else if (slotToItemId.containsKey(slot)) {
            handleItemClick(slot, event);
        }
    }

    /**
     * Handles a click on a warehouse item slot.
     *
     * <p><b>Flow:</b><br>
     * <ol>
     *   <li>Ignore non-left-clicks and clicks while loading.</li>
     *   <li>Look up WarehouseItem UUID in slotToItemId.</li>
     *   <li>Remove slot from slotToItemId immediately (prevents double-claim
     *       if the player clicks again before the callback fires).</li>
     *   <li>Call warehouseService.claimItem() asynchronously.</li>
     *   <li>In runSync callback: play sound, send feedback, re-fetch items.</li>
     * </ol>
     *
     * <p>A successful result with value {@code true} means delivered,
     * {@code false} means inventory full (item stays in warehouse).
     * If not successful = item not found or other error.
     *
     * @param slot  Clicked slot index.
     * @param event Original Bukkit click event.
     */
    private void handleItemClick(int slot, InventoryClickEvent event) {
        // Only left-clicks claim; other click types are ignored without feedback.
        if (!event.isLeftClick()) return;
        if (loading) {
            player.sendMessage(messages.get("gui-loading",
                "<yellow>Please wait, warehouse is loading...</yellow>"));
            return;
        }

        UUID itemId = slotToItemId.get(slot);
        if (itemId == null) return;
        // Removed before the async call so a second click cannot claim the same item again. The
        // mapping is not restored here; the re-fetch below rebuilds it.
        slotToItemId.remove(slot); // prevent double-claim before the service responds

        warehouseService.claimItem(player, itemId)
            .thenAccept(result -> scheduler.runSync(() -> {
                // A successful result with no value counts as "not delivered" and reports a full
                // inventory.
                if (result.isSuccess() && result.getValue().orElse(false)) {
                    if (soundManager != null) {
                        soundManager.play(player, SoundManager.GuiSound.WAREHOUSE_CLAIM);
                    }
                    player.sendMessage(messages.get("warehouse-claim-success",
                        "<green>Item withdrawn from warehouse successfully.</green>"));
                } else if (result.isSuccess()) {
                    // Claimed=false: inventory was full
                    player.sendMessage(messages.get("warehouse-claim-full",
                        "<yellow>Your inventory is full. The item stays in your warehouse.</yellow>"));
                } else {
                    String err = result.getErrorMessage();
                    // The service's error text is matched exactly. Any other text, including a
                    // reworded one, falls through to the generic error.
                    if ("Item not found in warehouse.".equals(err)) {
                        player.sendMessage(messages.get("warehouse-claim-not-found",
                            "<red>Item no longer exists in warehouse.</red>"));
                    } else {
                        player.sendMessage(messages.get("warehouse-claim-error",
                            "<red>Could not withdraw item. Please try again.</red>"));
                    }
                }
                // Every outcome re-fetches, which sets loading again and blocks further claims
                // until the fresh list is shown.
                loadItems(); // re-fetch to reflect changes
            }))
            .exceptionally(ex -> {
                logger.error("[NxAH] Error claiming warehouse item for {}: {}",
                    player.getName(), ex.getMessage());
                scheduler.runSync(() -> {
                    player.sendMessage(messages.get("warehouse-claim-error",
                        "<red>Could not withdraw item. Please try again.</red>"));
                    // Re-fetch even after an exception so the view and mapping match the warehouse
                    // again.
                    loadItems();
                });
                return null;
            });
    }

    private void handlePrevPage() {
        if (currentPage > 0) {
            currentPage--;
            if (soundManager != null) soundManager.play(player, SoundManager.GuiSound.PAGE_CHANGE);
            refresh();
        }
    }

    private void handleNextPage() {
        if (currentPage < getTotalPages() - 1) {
            currentPage++;
            if (soundManager != null) soundManager.play(player, SoundManager.GuiSound.PAGE_CHANGE);
            refresh();
        }
    }

    /**
     * Navigates back to returnGui via runSync.
     */
    private void handleBack() {
        if (soundManager != null) soundManager.play(player, SoundManager.GuiSound.GUI_BACK);
        // Opening returnGui is handed to the scheduler rather than done inside the click handler.
        scheduler.runSync(() -> guiManager.open(player, returnGui));
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private int getTotalPages() {
        // At least one page, even when empty. 0 or 45 items gives 1 page, and 46 gives 2.
        return Math.max(1, (int) Math.ceil(allItems.size() / (double) ITEM_SLOTS));
    }

    private ItemStack buildNavItem(Material material,
                                   Component name,
                                   Component lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta  meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(name.decoration(TextDecoration.ITALIC, false));
            // A null lore leaves the item without any lore lines.
            if (lore != null) {
                meta.lore(List.of(lore.decoration(TextDecoration.ITALIC, false)));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Returns the current zero-based page index. */
    public int getCurrentPage() { return currentPage; }

    /** Returns {@code true} if the initial or post-claim fetch is in progress. */
    public boolean isLoading() { return loading; }

    /** Returns the total number of warehouse items loaded for this player. */
    public int getLoadedItemCount() { return allItems.size(); }

    /**
     * Returns the GUI to return to on Back, or {@code null}.
     */
    public BaseGui getReturnGui() { return returnGui; }
}
