// Stand-in for the Vault API: only the members NxAuctionHouse calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy plug-in's accounts, found through the ServicesManager. */
public interface Economy {
    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
