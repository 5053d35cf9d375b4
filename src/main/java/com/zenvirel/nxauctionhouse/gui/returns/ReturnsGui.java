/*
 * Shows a player's pending item returns in a 54-slot inventory, 45 per page, with navigation,
 * Claim All and an info pane in the bottom row. Opening the menu calls loadReturns, which sets the
 * loading flag and redraws to show a loading indicator. It then fetches returns from
 * ListingService asynchronously and, through scheduler.runSync, stores the list and redraws. Each
 * redraw goes through populate, which rebuilds the slot-to-return map that click routing depends
 * on. Claims call the service and then reload the list, so the grid follows the service's state
 * rather than being edited locally.
 */
package com.zenvirel.nxauctionhouse.gui.returns;

import com.zenvirel.nxauctionhouse.auctionhouse.model.PendingReturn;
import com.zenvirel.nxauctionhouse.auctionhouse.service.ListingService;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.core.messages.MessagesManager;
import com.zenvirel.nxauctionhouse.core.scheduler.TaskScheduler;
import com.zenvirel.nxauctionhouse.gui.BaseGui;
import com.zenvirel.nxauctionhouse.gui.GuiItem;
import com.zenvirel.nxauctionhouse.gui.GuiManager;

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
 * ReturnsGui — displays the player's pending item returns with
 * per-item claim and a "Claim All" button.
 */
public final class ReturnsGui extends BaseGui {

    // ── Slot constants ────────────────────────────────────────────────────────

    private static final int ITEM_SLOTS = 45;   // rows 0–4 (0–44)
    /**
     * 54 slots gives 45 item slots (0–44) for returns, plus a bottom row (45–53) that holds only
     * controls and decoration.
     */
    private static final int GUI_SIZE   = 54;   // 6 rows
    /**
     * Slot 22 falls inside the item grid, but placeItems only puts the loading or empty indicator
     * here when it places no return items.
     */
    private static final int SLOT_CENTER = 22;

    /**
     * The first control slot equals ITEM_SLOTS, so the bottom row starts right after the last item
     * slot; slots 48, 50, 51 and 52 are left for placeDecorations.
     */
    private static final int SLOT_PREV      = 45;
    private static final int SLOT_CLOSE     = 46;
    private static final int SLOT_CLAIM_ALL = 47;
    private static final int SLOT_INFO      = 49;
    private static final int SLOT_NEXT      = 53;

    /**
     * Passed into every GuiItem together with sessionNonce, tagging each item with this menu and
     * session.
     */
    private static final String MENU_ID = "returns";

    // ── State ─────────────────────────────────────────────────────────────────

    private final ListingService  listingService;
    private final TaskScheduler   scheduler;
    private final MessagesManager messages;
    private final PluginLogger    logger;

    /**
     * Each successful load replaces this with a fresh copy rather than mutating it, and the
     * service's order decides which page and slot each return lands on.
     */
    private List<PendingReturn>         pendingReturns    = new ArrayList<>();
    /**
     * Maps a slot on the current page (0–44) to the id of the return shown there; handleClick and
     * handleClaimOne resolve clicks through it.
     */
    private final Map<Integer, UUID>    slotToPendingReturnId = new HashMap<>();
    /**
     * Zero-based page index; placeItems pulls it back when the list shrinks below this page.
     */
    private int     currentPage = 0;

    /** true while an async loadReturns() call is in progress. */
    private volatile boolean loading = false;

    // ── Constructor ───────────────────────────────────────────────────────────

    /**
     * Creates a new ReturnsGui.
     *
     * @param player         the viewing player
     * @param guiManager     the GUI manager
     * @param listingService used for loading pending returns and claiming items
     * @param scheduler      for dispatching async results to the main thread
     * @param messages       messages manager for feedback messages
     * @param logger         plugin logger
     */
    public ReturnsGui(Player player,
                      GuiManager guiManager,
                      ListingService listingService,
                      TaskScheduler scheduler,
                      MessagesManager messages,
                      PluginLogger logger) {

        super(player,
                GUI_SIZE,
                Component.text("Pending Returns", NamedTextColor.GOLD)
                        .decoration(TextDecoration.ITALIC, false),
                guiManager);

        // Dependencies are checked at construction so a missing one fails here instead of inside
        // an async callback later.
        this.listingService = Objects.requireNonNull(listingService, "listingService");
        this.scheduler      = Objects.requireNonNull(scheduler, "scheduler");
        this.messages       = Objects.requireNonNull(messages, "messages");
        this.logger         = Objects.requireNonNull(logger, "logger");
    }

    // ── BaseGui contract ──────────────────────────────────────────────────────

    @Override
    public String getMenuId() {
        return MENU_ID;
    }

    @Override
    protected void onOpen() {
        // Each open starts a new load, so the list is never carried over from an earlier session
        // of the menu.
        loadReturns();
    }

    @Override
    protected void populate() {
        // Clearing first keeps slots from an earlier page or load from routing to old ids; for
        // example, going from a full page to one with 3 items would otherwise leave slot 10 mapped
        // to a return no longer shown.
        slotToPendingReturnId.clear();
        placeItems();
        placeNavigation();
        placeDecorations();
    }

    @Override
    public void handleClick(int slot, InventoryClickEvent event) {
        // Routing is by raw slot number, so a control works even if its GuiItem carries no action.
        if (slot == SLOT_PREV) {
            handlePrevPage();
        } else if (slot == SLOT_NEXT) {
            handleNextPage();
        } else if (slot == SLOT_CLAIM_ALL) {
            handleClaimAll();
        } else if (slot == SLOT_CLOSE) {
            // Closing is pushed through runSync so the inventory is closed on the main thread.
            scheduler.runSync(() -> player.closeInventory());
        } else if (slotToPendingReturnId.containsKey(slot)) {
            // Only mapped slots claim, so clicks on empty grid slots or on the loading or empty
            // indicator are ignored.
            handleClaimOne(slot);
        }
    }

    // ── Async load ────────────────────────────────────────────────────────────

    /**
     * Loads pending returns asynchronously, then refreshes the inventory on
     * the main thread.
     */
    private void loadReturns() {
        // The flag is set before the redraw so the first frame shows the loading indicator and a
        // disabled Claim All; the null check skips redrawing before the inventory exists.
        loading = true;
        if (inventory != null) refresh();

        // The service call returns a future, and both its result and its failure are handed back
        // to the main thread before any GUI state is touched.
        listingService.getPendingReturns(player.getUniqueId())
                .thenAccept(returns -> scheduler.runSync(() -> {
                    // Copying the returned collection gives this GUI its own list that later calls
                    // can index by position.
                    pendingReturns = new ArrayList<>(returns);
                    loading        = false;
                    if (inventory != null) refresh();
                }))
                .exceptionally(ex -> {
                    // On failure only the loading flag is cleared, so whatever pendingReturns held
                    // before is drawn again.
                    logger.error("[ReturnsGui] Failed to load pending returns for {}: {}",
                            player.getName(), ex.getMessage());
                    scheduler.runSync(() -> {
                        loading = false;
                        if (inventory != null) refresh();
                    });
                    // Returning null completes the exceptionally stage after the error has been
                    // logged and the redraw scheduled.
                    return null;
                });
    }

    // ── Layout builders ───────────────────────────────────────────────────────

    private void placeItems() {
        // While loading, neither items nor slot mappings are placed, which also stops item clicks
        // from claiming.
        if (loading) {
            placeLoadingIndicator();
            return;
        }
        if (pendingReturns.isEmpty()) {
            placeEmptyState();
            return;
        }

        // If a claim shrinks the list, the page is pulled back; e.g. 46 returns on page index 1,
        // one claimed, leaves 45 returns, 1 page, and currentPage becomes 0.
        int totalPages = getTotalPages();
        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
        }

        // Page index 2 with 100 returns gives startIndex 90 and endIndex 100, filling slots 0–9
        // with returns 90–99.
        int startIndex = currentPage * ITEM_SLOTS;
        int endIndex   = Math.min(startIndex + ITEM_SLOTS, pendingReturns.size());

        for (int i = startIndex; i < endIndex; i++) {
            int       slot          = i - startIndex;
            PendingReturn pendingReturn = pendingReturns.get(i);
            slotToPendingReturnId.put(slot, pendingReturn.getId());
            setItem(slot, buildReturnItem(pendingReturn));
        }
    }

    private void placeLoadingIndicator() {
        ItemStack item = buildNavItem(
                Material.CLOCK,
                Component.text("⟳ Loading...", NamedTextColor.YELLOW),
                Component.text("Checking your pending returns...", NamedTextColor.GRAY));
        setItem(SLOT_CENTER, new GuiItem(item, sessionNonce, MENU_ID));
    }

    private void placeEmptyState() {
        ItemStack item = buildNavItem(
                Material.GREEN_STAINED_GLASS_PANE,
                Component.text("All Caught Up!", NamedTextColor.GREEN),
                Component.text("You have no pending item returns.", NamedTextColor.GRAY));
        setItem(SLOT_CENTER, new GuiItem(item, sessionNonce, MENU_ID));
    }

    private GuiItem buildReturnItem(PendingReturn pendingReturn) {
        // The stored item is cloned so replacing its name and lore for display leaves the return's
        // own item untouched.
        ItemStack base = pendingReturn.getItem().clone();
        ItemMeta meta  = base.getItemMeta();

        if (meta != null) {
            // The shown name is the material enum name with underscores turned to spaces, not the
            // item's own custom name.
            meta.displayName(Component.text(base.getType().name().replace('_', ' '),
                            NamedTextColor.YELLOW)
                    .decoration(TextDecoration.ITALIC, false));

            List<Component> lore = new ArrayList<>();
            lore.add(Component.empty());
            lore.add(Component.text("Reason: ", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false)
                    .append(Component.text(pendingReturn.getReason().name(), NamedTextColor.AQUA)
                            .decoration(TextDecoration.ITALIC, false)));
            lore.add(Component.empty());
            lore.add(Component.text("▶ Left-click to CLAIM", NamedTextColor.GREEN)
                    .decoration(TextDecoration.ITALIC, false));

            meta.lore(lore);
            base.setItemMeta(meta);
        }

        // Clicking the item claims the pending return mapped to its slot.
        return new GuiItem(base, sessionNonce, MENU_ID, event -> handleClaimOne(event.getSlot()));
    }

    /**
     * Each control is either an active item with a click action or a gray pane without one, based
     * on page position and loading state.
     */
    private void placeNavigation() {
        int totalPages = getTotalPages();

        // Prev page (slot 45)
        if (currentPage > 0) {
            // Because currentPage is zero-based, its raw value is the one-based number of the
            // previous page; on index 2 this reads "Page 2 / N".
            ItemStack prevItem = buildNavItem(
                    Material.ARROW,
                    Component.text("◄ Previous Page", NamedTextColor.GREEN),
                    Component.text("Page " + currentPage + " / " + Math.max(1, totalPages),
                            NamedTextColor.GRAY));
            setItem(SLOT_PREV, new GuiItem(prevItem, sessionNonce, MENU_ID, e -> handlePrevPage()));
        } else {
            // The gray pane carries no action, and handlePrevPage guards the bound as well.
            ItemStack blank = buildNavItem(Material.GRAY_STAINED_GLASS_PANE,
                    Component.text("◄ Previous Page", NamedTextColor.DARK_GRAY), null);
            setItem(SLOT_PREV, new GuiItem(blank, sessionNonce, MENU_ID));
        }

        // Close (slot 46)
        ItemStack closeItem = buildNavItem(Material.BARRIER,
                Component.text("✗ Close", NamedTextColor.RED),
                Component.text("Close this menu", NamedTextColor.GRAY));
        // The click action is bound to the item as well as being routed by handleClick.
        setItem(SLOT_CLOSE,
                new GuiItem(closeItem, sessionNonce, MENU_ID, e -> scheduler.runSync(() -> player.closeInventory())));

        // Claim All (slot 47)
        if (!loading && !pendingReturns.isEmpty()) {
            // Claim All is active only when loading has finished and at least one return exists.
            ItemStack claimAll = buildNavItem(Material.CHEST,
                    Component.text("⬇ Claim All", NamedTextColor.GOLD),
                    Component.text(pendingReturns.size() + " item(s) pending",
                            NamedTextColor.GRAY));
            setItem(SLOT_CLAIM_ALL, new GuiItem(claimAll, sessionNonce, MENU_ID, e -> handleClaimAll()));
        } else {
            // The lore tells the two disabled cases apart: still loading versus nothing to claim.
            Component loreText = loading
                    ? Component.text("Loading...", NamedTextColor.YELLOW)
                    : Component.text("No items to claim", NamedTextColor.DARK_GRAY);
            ItemStack empty = buildNavItem(Material.GRAY_STAINED_GLASS_PANE,
                    Component.text("No items to claim", NamedTextColor.DARK_GRAY),
                    loreText);
            setItem(SLOT_CLAIM_ALL, new GuiItem(empty, sessionNonce, MENU_ID));
        }

        // Info (slot 49)
        String pageText = loading ? "Loading..." :
                ("Page " + (currentPage + 1) + " / " + Math.max(1, totalPages) +
                        " | " + pendingReturns.size() + " item(s)");
        // Page numbers are shown one-based and the total is at least 1, so an empty list reads
        // "Page 1 / 1 | 0 item(s)".
        ItemStack infoItem = buildNavItem(Material.PAPER,
                Component.text("Pending Returns", NamedTextColor.GOLD),
                Component.text(pageText, NamedTextColor.GRAY));
        setItem(SLOT_INFO, new GuiItem(infoItem, sessionNonce, MENU_ID));

        // Next page (slot 53)
        if (currentPage < totalPages - 1) {
            // currentPage plus 2 is the one-based number of the next page; from index 0 of 3 pages
            // this reads "Page 2 / 3".
            ItemStack nextItem = buildNavItem(
                    Material.ARROW,
                    Component.text("Next Page ►", NamedTextColor.GREEN),
                    Component.text("Page " + (currentPage + 2) + " / " + totalPages,
                            NamedTextColor.GRAY));
            setItem(SLOT_NEXT, new GuiItem(nextItem, sessionNonce, MENU_ID, e -> handleNextPage()));
        } else {
            ItemStack blank = buildNavItem(Material.GRAY_STAINED_GLASS_PANE,
                    Component.text("Next Page ►", NamedTextColor.DARK_GRAY), null);
            setItem(SLOT_NEXT, new GuiItem(blank, sessionNonce, MENU_ID));
        }
    }

    /**
     * Fills leftover bottom-row slots with black panes, only where nothing has been placed yet.
     */
    private void placeDecorations() {
        int[] decoSlots = {48, 50, 51, 52};
        for (int slot : decoSlots) {
            if (!hasItem(slot)) {
                ItemStack glass = buildNavItem(Material.BLACK_STAINED_GLASS_PANE,
                        Component.text(" ", NamedTextColor.BLACK), null);
                setItem(slot, new GuiItem(glass, sessionNonce, MENU_ID));
            }
        }
    }

    // ── Item build helpers ────────────────────────────────────────────────────

    private ItemStack buildNavItem(Material material, Component name, Component lore) {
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

    // ── Action handlers ───────────────────────────────────────────────────────

    private void handleClaimOne(int slot) {
        // Claims are refused while loading because the slot map is being rebuilt and may not match
        // what the player sees.
        if (loading) {
            player.sendMessage(messages.get("gui-loading",
                    "<yellow>Please wait, items are loading...</yellow>"));
            return;
        }

        // A slot with no mapping yields null and the click is dropped without calling the service.
        UUID pendingId = slotToPendingReturnId.get(slot);
        if (pendingId == null) return;

        // The result is read on the main thread; success and failure both send a message and then
        // reload.
        listingService.claimPendingReturn(player, pendingId)
                .thenAccept(result -> scheduler.runSync(() -> {
                    if (result.isSuccess()) {
                        player.sendMessage(messages.get("returns-gui-claimed",
                                "<green>Item claimed to your inventory!</green>"));
                    } else {
                        String err = result.getErrorMessage();
                        // An inventory-full failure is told apart from other failures only by the
                        // word "full" in the error text.
                        if (err != null && err.contains("full")) {
                            player.sendMessage(messages.get("returns-gui-inventory-full",
                                    "<red>Inventory full. Item kept in pending returns for later.</red>"));
                        } else {
                            player.sendMessage(messages.get("returns-gui-claim-failed",
                                    "<red>Could not claim item — inventory may be full.</red>"));
                        }
                    }
                    // Reloading after every outcome re-reads the returns from the service instead
                    // of removing the clicked entry locally.
                    loadReturns();
                }))
                .exceptionally(ex -> {
                    logger.error("[ReturnsGui] Claim error for {}: {}", player.getName(), ex.getMessage());
                    scheduler.runSync(() -> {
                        player.sendMessage(messages.get("error-occurred",
                                "<red>An error occurred. Please try again.</red>"));
                        loadReturns();
                    });
                    return null;
                });
    }

    /**
     * Same loading guard as single claims; an empty list is reported to the player without calling
     * the service.
     */
    private void handleClaimAll() {
        if (loading) {
            player.sendMessage(messages.get("gui-loading",
                    "<yellow>Please wait, items are loading...</yellow>"));
            return;
        }
        if (pendingReturns.isEmpty()) {
            player.sendMessage(messages.get("returns-gui-claim-all-none",
                    "<yellow>No items to claim.</yellow>"));
            return;
        }

        listingService.claimAllPendingReturns(player)
                .thenAccept(claimed -> scheduler.runSync(() -> {
                    // The callback receives a count; zero claimed is reported with the
                    // inventory-full message.
                    if (claimed > 0) {
                        player.sendMessage(messages.get("returns-gui-claim-all-success",
                                "<green>Claimed <yellow>{count}</yellow> item(s)!</green>",
                                "count", String.valueOf(claimed)));
                    } else {
                        player.sendMessage(messages.get("returns-gui-inventory-full",
                                "<red>Inventory full. Item kept in pending returns for later.</red>"));
                    }
                    loadReturns();
                }))
                .exceptionally(ex -> {
                    logger.error("[ReturnsGui] ClaimAll error for {}: {}", player.getName(), ex.getMessage());
                    scheduler.runSync(() -> {
                        player.sendMessage(messages.get("error-occurred",
                                "<red>An error occurred. Please try again.</red>"));
                        loadReturns();
                    });
                    return null;
                });
    }

    /**
     * Moving pages only changes the index and redraws; the list is not reloaded.
     */
    private void handlePrevPage() {
        if (currentPage > 0) {
            currentPage--;
            refresh();
        }
    }

    private void handleNextPage() {
        // With 46 returns there are 2 pages, so from index 0 this moves to index 1 and stops
        // there.
        int totalPages = getTotalPages();
        if (currentPage < totalPages - 1) {
            currentPage++;
            refresh();
        }
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public boolean isLoading()  { return loading; }
    /**
     * Reports the size of the last loaded list, which is empty before the first load completes.
     */
    public int getPendingReturnCount() { return pendingReturns.size(); }

    private int getTotalPages() {
        // An empty list counts as one page so page text and bounds checks never divide or display
        // by zero pages; otherwise 45 returns give 1 page and 46 give 2.
        if (pendingReturns.isEmpty()) return 1;
        return (int) Math.ceil((double) pendingReturns.size() / ITEM_SLOTS);
    }
}
