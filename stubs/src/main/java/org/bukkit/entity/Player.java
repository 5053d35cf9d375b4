// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void stopAllSounds();
}
