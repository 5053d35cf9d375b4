// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit;

import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getVersion();

    Logger getLogger();

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    /** Online player whose name is, or else starts with, the given name (ignoring case). */
    Player getPlayer(String name);

    Player getPlayer(UUID id);

    @Deprecated
    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    PluginCommand getPluginCommand(String name);

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    PluginManager getPluginManager();

    boolean isPrimaryThread();
}
