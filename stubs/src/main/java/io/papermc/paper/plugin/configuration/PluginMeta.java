// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package io.papermc.paper.plugin.configuration;

/** The plug-in's name, version and main class, as declared in plugin.yml. */
public interface PluginMeta {
    String getName();

    String getVersion();

    String getMainClass();
}
