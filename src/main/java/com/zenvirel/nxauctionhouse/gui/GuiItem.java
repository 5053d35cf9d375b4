package com.zenvirel.nxauctionhouse.gui;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Immutable representation of a single item in a GUI slot.
 * Wraps an ItemStack and attaches a unique UUID, the session nonce and the menu id.
 */
public final class GuiItem {

    private final UUID itemId;
    private final ItemStack displayItem;
    private final ClickHandler clickHandler;

    // PDC keys injected into every GUI item for tamper verification
    public static final NamespacedKey KEY_ITEM_ID;
    public static final NamespacedKey KEY_SESSION_NONCE;
    public static final NamespacedKey KEY_MENU_ID;

    static {
        KEY_ITEM_ID = new NamespacedKey("nxauctionhouse", "gui_item_id");
        KEY_SESSION_NONCE = new NamespacedKey("nxauctionhouse", "gui_session_nonce");
        KEY_MENU_ID = new NamespacedKey("nxauctionhouse", "gui_menu_id");
    }

    /**
     * @param displayItem  The visual item to show in the GUI slot
     * @param sessionNonce The session nonce from GuiManager (injected into PDC)
     * @param menuId       Menu identifier for cross-menu validation
     * @param clickHandler Logic to run on click (null = not clickable)
     */
    public GuiItem(ItemStack displayItem, String sessionNonce, String menuId,
                   ClickHandler clickHandler) {
        this.itemId = UUID.randomUUID();
        // The stack is cloned so that injecting the tags never changes the caller's stack.
        this.displayItem = Objects.requireNonNull(displayItem, "displayItem").clone();
        this.clickHandler = clickHandler;
        injectMetadata(sessionNonce, menuId);
    }

    public GuiItem(ItemStack displayItem, String sessionNonce, String menuId) {
        this(displayItem, sessionNonce, menuId, null);
    }

    private void injectMetadata(String sessionNonce, String menuId) {
        ItemMeta meta = displayItem.getItemMeta();
        // An item whose meta is null gets no tags, so isValid() always returns false for it.
        if (meta == null) return;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(KEY_ITEM_ID, PersistentDataType.STRING, itemId.toString());
        pdc.set(KEY_SESSION_NONCE, PersistentDataType.STRING, sessionNonce);
        pdc.set(KEY_MENU_ID, PersistentDataType.STRING, menuId);
        displayItem.setItemMeta(meta);
    }

    public UUID getItemId()             { return itemId; }
    /**
     * Returns a copy so callers cannot alter the tagged stack stored here.
     */
    public ItemStack getDisplayItem()   { return displayItem.clone(); }
    public boolean isClickable()        { return clickHandler != null; }
    public ClickHandler getClickHandler(){ return clickHandler; }

    /**
     * Validates that a clicked item has the expected session nonce and menu id.
     */
    public static boolean isValid(ItemStack item, String sessionNonce, String menuId) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String nonce = pdc.get(KEY_SESSION_NONCE, PersistentDataType.STRING);
        String menu  = pdc.get(KEY_MENU_ID, PersistentDataType.STRING);
        // Both values must match, so an item from another session or another menu is rejected.
        return sessionNonce.equals(nonce) && menuId.equals(menu);
    }

    @FunctionalInterface
    public interface ClickHandler {
        void onClick(InventoryClickEvent event);
    }
}
