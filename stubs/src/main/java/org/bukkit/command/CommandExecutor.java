// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.command;

public interface CommandExecutor {
    /** Bukkit shows the command's usage on false; the stand-in ignores the result. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
