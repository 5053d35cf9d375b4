// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** Completions for the last argument, or null for the default (online player names). */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
