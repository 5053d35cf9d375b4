package com.zenvirel.nxauctionhouse.gui.browser;

import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionListing;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.core.messages.MessagesManager;
import com.zenvirel.nxauctionhouse.core.scheduler.TaskScheduler;
import com.zenvirel.nxauctionhouse.core.sound.SoundManager;
import com.zenvirel.nxauctionhouse.gui.BaseGui;
import com.zenvirel.nxauctionhouse.gui.GuiItem;
import com.zenvirel.nxauctionhouse.gui.GuiManager;

import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * ConfirmationPurchaseGui — asks a buyer to confirm the purchase of a listing.
 *
 * <p>Layout (27 slots, 3 rows):</p>
 * <pre>
 *  Row 0 (0–8):   Black glass borders around the item preview in slot 4
 *  Row 1 (9–17):  [Border] [Price] [Border] [Seller] [Border] [Payout] [Border] [Time] [Border]
 *  Row 2 (18–26): [Border] [Border] [Cancel] [Border] [Border] [Border] [Confirm] [Border] [Border]
 *
 *  Slot 4  — Item preview (center display of what they'd receive)
 *  Slot 20 — Cancel button (RED stained glass pane)
 *  Slot 24 — Confirm Purchase button (GREEN stained glass pane)
 *  Slots 10, 12, 14, 16 — Info items (price, seller, tax/payout, time left)
 * </pre>
 *
 * <p>This GUI is pure display and click routing. It does NOT call ListingService
 * directly — that is done in the callbacks supplied by the caller.</p>
 *
 * <p>Callbacks:
 * <ul>
 *   <li>{@code onConfirm} — called on the main thread when the player clicks Confirm</li>
 *   <li>{@code onCancel} — called on the main thread when the player clicks Cancel</li>
 * </ul>
 * </p>
 */
public final class ConfirmationPurchaseGui extends BaseGui {

    // ── Slot constants ─────────────────────────────────────────────────────────

    private static final int SLOT_ITEM       = 4;   // item preview
    /**
     * Slots 10, 12, 14 and 16 sit in the middle row with a border pane between each. Slot 4 holds
     * the preview and slots 20 and 24 hold the buttons.
     */
    private static final int SLOT_PRICE      = 10;  // price info
    private static final int SLOT_SELLER     = 12;  // seller info
    private static final int SLOT_PAYOUT     = 14;  // tax & payout info
    private static final int SLOT_TIME       = 16;  // time left info
    private static final int SLOT_CANCEL     = 20;
    private static final int SLOT_CONFIRM    = 24;

    /**
     * BORDER_SLOTS (20 slots) plus the seven content slots account for all 27 slots. If a content
     * slot moves, update BORDER_SLOTS to match, or the old slot stays empty.
     */
    private static final int GUI_SIZE        = 27;

    // ── Border slots (all except content area) ────────────────────────────────

    private static final int[] BORDER_SLOTS = {
            0, 1, 2, 3,    5, 6, 7, 8,    // top row
            9, 11, 13, 15, 17,             // middle row gaps
            18, 19, 21, 22, 23, 25, 26    // bottom row
    };

    private static final String MENU_ID = "purchase_confirm";

    // ── Dependencies ──────────────────────────────────────────────────────────

    private final AuctionListing    listing;
    /**
     * This is a fraction, not a percentage: 0.05 means 5%. In this class it only feeds the
     * displayed tax and payout, not the price shown on Confirm.
     */
    private final double            saleTaxRate;   // e.g. 0.05 for 5%
    private final TaskScheduler     scheduler;
    private final MessagesManager   messages;
    private final PluginLogger      logger;

    /**
     * Both callbacks run after the inventory is closed. Exceptions they throw are logged and not
     * rethrown.
     */
    private final Runnable          onConfirm;
    private final Runnable          onCancel;

    /**
     * Optional and set after construction. While it is null, every sound call is skipped.
     */
    private SoundManager            soundManager;

    // ── Constructor ───────────────────────────────────────────────────────────

    /**
     * Creates a new ConfirmationPurchaseGui.
     *
     * @param player       the viewing player
     * @param guiManager   the GUI manager
     * @param listing      the listing being purchased
     * @param saleTaxRate  the sale tax fraction (e.g. 0.05 = 5%)
     * @param scheduler    task scheduler
     * @param messages     messages manager
     * @param logger       plugin logger
     * @param onConfirm    callback run on the main thread when confirmed
     * @param onCancel     callback run on the main thread when cancelled
     */
    public ConfirmationPurchaseGui(
            Player player,
            GuiManager guiManager,
            AuctionListing listing,
            double saleTaxRate,
            TaskScheduler scheduler,
            MessagesManager messages,
            PluginLogger logger,
            Runnable onConfirm,
            Runnable onCancel) {

        super(player, GUI_SIZE,
                Component.text("Confirm Purchase", NamedTextColor.DARK_GREEN)
                        .decoration(TextDecoration.ITALIC, false),
                guiManager);

        this.listing    = Objects.requireNonNull(listing, "listing");
        // A primitive, so there is no null check. Any value is accepted, including negative values
        // or values above 1.
        this.saleTaxRate = saleTaxRate;
        this.scheduler  = Objects.requireNonNull(scheduler, "scheduler");
        this.messages   = Objects.requireNonNull(messages, "messages");
        this.logger     = Objects.requireNonNull(logger, "logger");
        this.onConfirm  = Objects.requireNonNull(onConfirm, "onConfirm");
        this.onCancel   = Objects.requireNonNull(onCancel, "onCancel");
    }

    /**
     * Sets the sound manager for this GUI.
     *
     * @param sm the sound manager
     * @return this GUI instance (for chaining)
     */
    public ConfirmationPurchaseGui withSoundManager(SoundManager sm) {
        this.soundManager = sm;
        return this;
    }

    // ── BaseGui contract ──────────────────────────────────────────────────────

    @Override
    public String getMenuId() {
        return MENU_ID;
    }

    @Override
    protected void onOpen() {
        if (soundManager != null) {
            soundManager.play(player, SoundManager.GuiSound.GUI_OPEN);
        }
    }

    /**
     * Borders go first, so a later placement would win on any slot it shared with them.
     */
    @Override
    protected void populate() {
        placeBorders();
        placeItem();
        placeInfoItems();
        placeButtons();
    }

    @Override
    public void handleClick(int slot, InventoryClickEvent event) {
        if (slot == SLOT_CONFIRM) {
            handleConfirmClick();
        } else if (slot == SLOT_CANCEL) {
            handleCancelClick();
        }
        // Clicks on other slots are ignored (item preview, borders, etc.)
    }

    // ── Layout builders ───────────────────────────────────────────────────────

    private void placeBorders() {
        ItemStack border = buildNavItem(
                Material.BLACK_STAINED_GLASS_PANE,
                Component.text(" ", NamedTextColor.BLACK),
                null);
        for (int slot : BORDER_SLOTS) {
            setItem(slot, new GuiItem(border, sessionNonce, MENU_ID));
        }
    }

    /**
     * The listing item is cloned, so rewriting the name and lore below leaves the listing's own
     * ItemStack untouched.
     */
    private void placeItem() {
        // Clone the actual listing item and replace its lore with purchase details
        ItemStack displayItem = listing.getItem().clone();
        // getItemMeta returns null for air. The preview is then shown unchanged, without the
        // purchase lore. Otherwise any custom name is replaced by the material name with spaces,
        // e.g. DIAMOND_SWORD shows as "DIAMOND SWORD".
        ItemMeta meta = displayItem.getItemMeta();
        if (meta != null) {
            // Replace the name with the non-italic material name
            meta.displayName(Component.text(
                            listing.getItem().getType().name().replace('_', ' '),
                            NamedTextColor.YELLOW)
                    .decoration(TextDecoration.ITALIC, false));

            // The listed item's existing lore is discarded, not appended to.
            List<Component> lore = new java.util.ArrayList<>();
            lore.add(Component.empty());
            lore.add(Component.text("Item to purchase", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
            lore.add(Component.text("Amount: " + listing.getItem().getAmount(), NamedTextColor.WHITE)
                    .decoration(TextDecoration.ITALIC, false));
            meta.lore(lore);
            displayItem.setItemMeta(meta);
        }
        setItem(SLOT_ITEM, new GuiItem(displayItem, sessionNonce, MENU_ID));
    }

    /**
     * Worked example: price 1,000 with saleTaxRate 0.05 gives tax 50 and payout 950, shown as "Tax:
     * 50 (5%)" and "Seller gets: 950". The tax comes off the seller's side, so the buyer still
     * pays the full price.
     */
    private void placeInfoItems() {
        double price  = listing.getPrice();
        double tax    = price * saleTaxRate;
        double payout = price - tax;

        // Price info
        ItemStack priceItem = buildInfoItem(
                Material.GOLD_INGOT,
                Component.text("Price", NamedTextColor.GOLD),
                Component.text(formatPrice(price), NamedTextColor.WHITE));
        setItem(SLOT_PRICE, new GuiItem(priceItem, sessionNonce, MENU_ID));

        // Seller info
        ItemStack sellerItem = buildInfoItem(
                Material.PAPER,
                Component.text("Seller", NamedTextColor.AQUA),
                Component.text(listing.getSellerName(), NamedTextColor.WHITE));
        setItem(SLOT_SELLER, new GuiItem(sellerItem, sessionNonce, MENU_ID));

        // Tax & Payout info
        List<Component> payoutLore = new java.util.ArrayList<>();
        payoutLore.add(Component.text(
                "Tax: " + formatPrice(tax) + " (" + formatTaxPercent() + ")",
                NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
        payoutLore.add(Component.text(
                "Seller gets: " + formatPrice(payout),
                NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));

        ItemStack payoutItem = buildInfoItemWithLore(
                Material.GOLD_NUGGET,
                Component.text("Tax & Payout", NamedTextColor.YELLOW),
                payoutLore);
        setItem(SLOT_PAYOUT, new GuiItem(payoutItem, sessionNonce, MENU_ID));

        // Time left info
        String timeLeft = formatTimeLeft();
        ItemStack timeItem = buildInfoItem(
                Material.CLOCK,
                Component.text("Time Left", NamedTextColor.WHITE),
                Component.text(timeLeft, NamedTextColor.GRAY));
        setItem(SLOT_TIME, new GuiItem(timeItem, sessionNonce, MENU_ID));
    }

    private void placeButtons() {
        // Cancel (RED)
        ItemStack cancelItem = buildNavItem(Material.RED_STAINED_GLASS_PANE,
                Component.text("✗ Cancel", NamedTextColor.RED)
                        .decoration(TextDecoration.ITALIC, false),
                Component.text("Do not purchase this item.", NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false));
        setItem(SLOT_CANCEL, new GuiItem(cancelItem, sessionNonce, MENU_ID, e -> handleCancelClick()));

        // Confirm (GREEN)
        ItemStack confirmItem = buildNavItem(Material.GREEN_STAINED_GLASS_PANE,
                Component.text("✔ Confirm Purchase", NamedTextColor.GREEN)
                        .decoration(TextDecoration.ITALIC, false),
                Component.text("You will pay " + formatPrice(listing.getPrice()), NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false));
        setItem(SLOT_CONFIRM, new GuiItem(confirmItem, sessionNonce, MENU_ID, e -> handleConfirmClick()));
    }

    // ── Click handlers ────────────────────────────────────────────────────────

    private void handleConfirmClick() {
        // The sound plays at once on the calling thread. Closing and the callback are handed to
        // scheduler.runSync.
        if (soundManager != null) soundManager.play(player, SoundManager.GuiSound.CONFIRM);
        scheduler.runSync(() -> {
            // Because closing comes first, the callback runs with this GUI already gone, so any
            // menu the callback opens is not closed by this step.
            player.closeInventory(); // close GUI before running callback
            try {
                onConfirm.run();
            } catch (Exception ex) {
                // Only the exception message is logged, not the stack trace.
                logger.error("[ConfirmGui] onConfirm callback error for {}: {}",
                        player.getName(), ex.getMessage());
                // A failed confirm also tells the player. A failed cancel only logs.
                player.sendMessage(messages.get("error-occurred", "<red>An error occurred. Please try again.</red>"));
            }
        });
    }

    private void handleCancelClick() {
        if (soundManager != null) soundManager.play(player, SoundManager.GuiSound.CANCEL);
        scheduler.runSync(() -> {
            player.closeInventory(); // close GUI before running callback
            try {
                onCancel.run();
            } catch (Exception ex) {
                logger.error("[ConfirmGui] onCancel callback error for {}: {}",
                        player.getName(), ex.getMessage());
            }
        });
    }

    // ── Item build helpers ────────────────────────────────────────────────────

    private ItemStack buildInfoItem(Material material, Component name, Component lore) {
        // A null line yields an item with no lore at all.
        return buildInfoItemWithLore(material, name,
                lore == null ? List.of() : List.of(lore.decoration(TextDecoration.ITALIC, false)));
    }

    /**
     * Custom names and lore render italic by default in Minecraft, so italics are switched off on
     * every line. An empty list leaves the item's lore unset.
     */
    private ItemStack buildInfoItemWithLore(Material material, Component name,
                                            List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta  = item.getItemMeta();
        if (meta != null) {
            meta.displayName(name.decoration(TextDecoration.ITALIC, false));
            if (!lore.isEmpty()) {
                List<Component> styled = new java.util.ArrayList<>();
                for (Component line : lore) {
                    styled.add(line.decoration(TextDecoration.ITALIC, false));
                }
                meta.lore(styled);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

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

    // ── Formatting helpers ────────────────────────────────────────────────────

    private String formatPrice(double price) {
        // Locale.US gives a comma grouping separator and a dot decimal whatever the server locale
        // is. The default instance keeps up to three decimals, e.g. 1234.5 becomes "1,234.5".
        NumberFormat fmt = NumberFormat.getNumberInstance(Locale.US);
        return fmt.format(price);
    }

    /**
     * Whole percentages drop the decimal: 0.05 shows "5%" and 0.125 shows "12.5%".
     */
    private String formatTaxPercent() {
        double pct = saleTaxRate * 100.0;
        if (pct == Math.floor(pct)) {
            return (int) pct + "%";
        }
        // %.1f rounds to one decimal, so 0.1234 shows "12.3%".
        return String.format("%.1f%%", pct);
    }

    /**
     * Read from Instant.now() at populate time. The shown value changes only when the GUI is
     * populated again.
     */
    private String formatTimeLeft() {
        Instant now       = Instant.now();
        Instant expiresAt = listing.getExpiresAt();

        // An expiry equal to now counts as expired.
        if (!expiresAt.isAfter(now)) {
            return "Expired";
        }

        // Whole seconds only; the fractional part is dropped.
        long secs = Duration.between(now, expiresAt).getSeconds();

        // Under an hour: 125 s shows "2m 5s".
        if (secs < 3600) {
            long m = secs / 60;
            long s = secs % 60;
            return m + "m " + s + "s";
        } else {
            // One hour up to a day: 3,725 s shows "1h 2m"; leftover seconds are dropped.
            long h = secs / 3600;
            if (h < 24) {
                long m = (secs % 3600) / 60;
                return h + "h " + m + "m";
            } else {
                // A day or more: 90,061 s is 25 h, shown as "1d 1h"; minutes are dropped.
                long d = h / 24;
                long rh = h % 24;
                return d + "d " + rh + "h";
            }
        }
    }
}
