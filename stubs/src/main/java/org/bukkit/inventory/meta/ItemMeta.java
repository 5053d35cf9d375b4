// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataHolder;

/** Display name, lore and custom data of an item; a copy, applied with ItemStack.setItemMeta. */
public interface ItemMeta extends PersistentDataHolder, Cloneable {
    /** Sets the display name; null removes it. */
    void displayName(Component name);

    /** The display name, or null. */
    Component displayName();

    boolean hasDisplayName();

    /** Sets the lore lines; null or an empty list removes it. */
    void lore(List<? extends Component> lore);

    /** The lore lines, or null. */
    List<Component> lore();

    boolean hasLore();

    ItemMeta clone();
}
