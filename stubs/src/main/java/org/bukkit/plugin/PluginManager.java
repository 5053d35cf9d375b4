// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** The plug-in with this name, or null. */
    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);

    /** Registers every {@code @EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
