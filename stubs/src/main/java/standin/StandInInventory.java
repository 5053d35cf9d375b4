// Stand-in server (host side), not part of the plug-in.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A fixed number of slots with a title; an empty slot holds null. Stacks hold at most 64. */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** The stored stack (a live one); a stack emptied through it counts as an empty slot. */
    @Override
    public ItemStack getItem(int slot) {
        ItemStack item = items[slot];
        if (item != null && (item.getType().isAir() || item.getAmount() <= 0)) {
            items[slot] = item = null;
        }
        return item;
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) {
            if (getItem(i) == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            // A null stack throws NullPointerException here; Bukkit's inventory throws
            // IllegalArgumentException instead.
            ItemStack stack = Objects.requireNonNull(stacks[i], "Item cannot be null");
            int rest = stack.getAmount();
            // The limit is fixed at 64 here, while Bukkit also applies the inventory's own maximum
            // stack size, which can be set lower.
            int max = Math.min(stack.getMaxStackSize(), 64);
            for (int slot = 0; slot < items.length && rest > 0; slot++) {
                ItemStack here = getItem(slot);
                if (here != null && here.isSimilar(stack) && here.getAmount() < max) {
                    int moved = Math.min(rest, max - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    rest -= moved;
                }
            }
            for (int slot = 0; slot < items.length && rest > 0; slot++) {
                if (getItem(slot) == null) {
                    items[slot] = withAmount(stack, Math.min(rest, max));
                    rest -= items[slot].getAmount();
                }
            }
            if (rest > 0) {
                leftover.put(i, withAmount(stack, rest));
            }
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            // As in addItem, a null stack gives NullPointerException, not Bukkit's
            // IllegalArgumentException.
            ItemStack stack = Objects.requireNonNull(stacks[i], "Item cannot be null");
            int rest = stack.getAmount();
            for (int slot = 0; slot < items.length && rest > 0; slot++) {
                ItemStack here = getItem(slot);
                if (here != null && here.isSimilar(stack)) {
                    int taken = Math.min(rest, here.getAmount());
                    here.setAmount(here.getAmount() - taken);
                    rest -= taken;
                }
            }
            if (rest > 0) {
                leftover.put(i, withAmount(stack, rest));
            }
        }
        return leftover;
    }

    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) {
            return false;
        }
        int found = 0;
        for (int slot = 0; slot < items.length; slot++) {
            ItemStack here = getItem(slot);
            if (here != null && here.isSimilar(item)) {
                found += here.getAmount();
            }
        }
        return found >= amount;
    }

    private static ItemStack withAmount(ItemStack stack, int amount) {
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }
}
