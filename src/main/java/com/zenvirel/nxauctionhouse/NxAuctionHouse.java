package com.zenvirel.nxauctionhouse;

import com.zenvirel.nxauctionhouse.api.NxAuctionHouseProvider;
import com.zenvirel.nxauctionhouse.core.PluginCore;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * NxAuctionHouse plugin entry point.
 *
 * <p>This class is intentionally thin. It is responsible only for:
 * <ol>
 *   <li>Holding the singleton instance reference</li>
 *   <li>Delegating {@code onLoad}, {@code onEnable}, and {@code onDisable}
 *       to {@link PluginCore} entry-points</li>
 * </ol>
 *
 * <p>No business logic lives here.
 */
public class NxAuctionHouse extends JavaPlugin {

    // -------------------------------------------------------------------------
    // Singleton
    // -------------------------------------------------------------------------

    private static NxAuctionHouse instance;

    public static NxAuctionHouse getInstance() {
        return instance;
    }

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private PluginCore   pluginCore;
    private PluginLogger pluginLogger;

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public void onLoad() {
        // The instance is set in onLoad, so getInstance() returns non-null before onEnable runs.
        // onDisable clears it again.
        instance       = this;
        String version = getPluginMeta().getVersion();
        // The logger is built here rather than in onEnable because onDisable also uses it, even
        // after a failed enable.
        pluginLogger   = new PluginLogger(getSLF4JLogger(), version);
        pluginLogger.info("NxAuctionHouse v{} loading...", version);
    }

    @Override
    public void onEnable() {
        try {
            // pluginCore is assigned before initialize(). If initialize() throws, onDisable still
            // calls shutdown() on the partly initialized core.
            pluginCore = new PluginCore(this, pluginLogger);
            pluginCore.initialize();

            // The API is registered only after initialize() succeeds. register() throws if an API
            // is already present, which falls into the catch below.
            NxAuctionHouseProvider.register(pluginCore.getApi());

            pluginLogger.info("NxAuctionHouse enabled successfully.");

        } catch (Exception ex) {
            pluginLogger.error("Failed to enable NxAuctionHouse — disabling plugin.", ex);
            // Disabling the plugin runs onDisable, which handles shutdown and unregistering.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // pluginCore is null if onEnable never ran or the PluginCore constructor threw.
        if (pluginCore != null) {
            pluginCore.shutdown();
        }
        NxAuctionHouseProvider.unregister();
        instance = null;
        pluginLogger.info("NxAuctionHouse disabled.");
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    public PluginLogger getPluginLogger() {
        return pluginLogger;
    }

    /**
     * Returns the {@link PluginCore} instance.
     *
     * <p>May be null if the plugin has not been enabled.
     */
    public PluginCore getPluginCore() {
        return pluginCore;
    }
}
