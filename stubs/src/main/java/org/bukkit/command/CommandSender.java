// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Someone who runs commands; messages come through the Audience methods. */
public interface CommandSender extends Audience {
    boolean hasPermission(String name);

    String getName();
}
