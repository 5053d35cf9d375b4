// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
