// Stand-in server (host side), not part of the plug-in.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player known to the server this run; the same object stands for them while offline and after a rejoin. */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Slots inventory;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean online;
    private volatile boolean op;
    private volatile int joins;
    private InventoryView openView;

    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.inventory = new Slots(this);
    }

    void setOnline(boolean online) {
        this.online = online;
        if (online) {
            joins++;
        }
    }

    void setOp(boolean op) {
        this.op = op;
    }

    /** Sets a permission for this player; null removes the override. */
    void setPermission(String permission, Boolean value) {
        if (value == null) {
            permissions.remove(permission.toLowerCase(Locale.ROOT));
        } else {
            permissions.put(permission.toLowerCase(Locale.ROOT), value);
        }
    }

    /** The inventory view the player opened, or null. */
    InventoryView openView() {
        return openView;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return joins > (online ? 1 : 0);
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    /**
     * An override set with {@code perm}; else the value given by a declared parent permission the
     * player holds; else the declared default; an undeclared permission is held by ops only.
     */
    @Override
    public boolean hasPermission(String permission) {
        return holds(permission.toLowerCase(Locale.ROOT), 0);
    }

    private boolean holds(String permission, int depth) {
        Boolean set = permissions.get(permission);
        if (set != null) {
            return set;
        }
        for (StandInServer.Permission parent : server.permissions().values()) {
            Boolean child = parent.children().get(permission);
            if (child != null && depth < 16 && holds(parent.name(), depth + 1)) {
                return child;
            }
        }
        StandInServer.Permission declared = server.permissions().get(permission);
        return declared != null ? declared.grants(op) : op;
    }

    @Override
    public void sendMessage(Component message) {
        if (online) {
            server.printMessage(name, message);
        }
    }

    @Override
    public void stopAllSounds() {
        // sounds are not played in the stand-in
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        StandInServer.requireMainThread("inventory open");
        closeInventory();
        openView = new View(inventory, this.inventory, this);
        return openView;
    }

    @Override
    public void closeInventory() {
        StandInServer.requireMainThread("inventory close");
        InventoryView closing = openView;
        if (closing != null) {
            openView = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        }
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }

    private record View(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer)
            implements InventoryView {
    }

    /** The 36 storage slots; slot 0 is the held one. */
    private static final class Slots extends StandInInventory implements PlayerInventory {
        Slots(StandInPlayer owner) {
            super(owner, 36, Component.text(owner.getName()));
        }

        @Override
        public ItemStack getItemInMainHand() {
            ItemStack held = getItem(0);
            return held != null ? held : new ItemStack(Material.AIR, 0);
        }
    }
}
