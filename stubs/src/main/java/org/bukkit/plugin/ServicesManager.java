// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The provider of the highest priority, or null if there is none. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
