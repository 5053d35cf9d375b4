// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.plugin;

import java.io.File;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;

public interface Plugin {
    String getName();

    File getDataFolder();

    Server getServer();

    boolean isEnabled();

    PluginMeta getPluginMeta();
}
