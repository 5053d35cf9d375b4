package com.zenvirel.nxauctionhouse.core.config;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Migrates NxAuctionHouse config files forward without losing server admin values.
 *
 * <p>Each migration step upgrades from version {@code N} to {@code N+1}.
 * Only new keys are added — existing values are never overwritten.
 * The {@code config-version} field is set to {@link ConfigVersion#CURRENT}
 * after a migration.
 *
 * <p>This class operates directly on {@link FileConfiguration} objects so it does
 * not require the full plugin context.
 *
 * <p>Usage:
 * <pre>{@code
 * ConfigMigrator migrator = new ConfigMigrator(configFile, logger);
 * boolean changed = migrator.migrate(diskConfig);
 * }</pre>
 */
public final class ConfigMigrator {

    /**
     * This field is used only by migrateFile(); migrate() works on whatever config it is given.
     */
    private final File configFile;
    private final Logger logger;

    public ConfigMigrator(final File configFile, final Logger logger) {
        this.configFile = Objects.requireNonNull(configFile, "configFile");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    // -------------------------------------------------------------------------
    // Main migrate entry point
    // -------------------------------------------------------------------------

    /**
     * Applies all pending migrations to {@code config} in order, skipping steps
     * already applied (when {@code config-version >= N+1}).
     *
     * <p>Callers are responsible for saving the config to disk after this returns.
     *
     * @param config the in-memory config to migrate
     * @return {@code true} if any changes were made, {@code false} if already current
     */
    public boolean migrate(final FileConfiguration config) {
        Objects.requireNonNull(config, "config");

        // A config with no config-version key reads as 0 and is migrated from V0.
        final int version = config.getInt("config-version", 0);

        // A config that is already current, or newer, is returned untouched and is never
        // downgraded.
        if (version >= ConfigVersion.CURRENT) {
            return false;
        }

        logger.info("[NxAH] Config version " + version + " → migrating to v"
                + ConfigVersion.CURRENT + " (values preserved).");

        // Each step is guarded by version < N and runs in ascending order. A new step goes after
        // this one as "if (version < 2)" so it can rely on keys added by earlier steps.
        if (version < 1) {
            applyV1Defaults(config);
        }

        // The version is stamped only after all steps have run, so a step that throws leaves the
        // old version in place.
        config.set("config-version", ConfigVersion.CURRENT);
        return true;
    }

    /**
     * Convenience entry point that loads the config file from disk, migrates it,
     * and saves it back.
     *
     * @return {@code true} if the file was updated
     */
    public boolean migrateFile() {
        if (!configFile.exists()) {
            return false;
        }

        final FileConfiguration diskConfig = YamlConfiguration.loadConfiguration(configFile);
        final boolean changed = migrate(diskConfig);

        if (changed) {
            try {
                diskConfig.save(configFile);
                logger.info("[NxAH] Config migration complete; saved " + configFile.getName());
            } catch (final IOException ex) {
                logger.warning("[NxAH] Could not save migrated config: " + ex.getMessage());
                // Reports false on a failed save even though diskConfig was changed in memory.
                return false;
            }
        }

        return changed;
    }

    // -------------------------------------------------------------------------
    // Individual migration steps
    // -------------------------------------------------------------------------

    /**
     * V0 → V1: fills in config keys that may be missing from unversioned configs.
     * Existing admin values are left untouched.
     */
    private void applyV1Defaults(final FileConfiguration config) {
        setIfAbsent(config, "database.backup.enabled",                        true);
        setIfAbsent(config, "database.backup.interval-hours",                 24);

        setIfAbsent(config, "limits.max-active-listings-per-player",          10);

        setIfAbsent(config, "auction-house.enabled",                          true);
        setIfAbsent(config, "auction-house.min-price",                        1.0);
        setIfAbsent(config, "auction-house.listing-tax",                      0.05);
        setIfAbsent(config, "auction-house.tax-at-listing",                   false);
        setIfAbsent(config, "auction-house.purge-interval",                   300);
        setIfAbsent(config, "auction-house.expiration-online-delivery-enabled", true);

        setIfAbsent(config, "cache.listing-ttl-seconds",                      30);

        setIfAbsent(config, "logging.level",                                  "INFO");
        setIfAbsent(config, "logging.log-transactions",                       true);
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /**
     * Sets {@code path} to {@code defaultValue} only if the path has no existing value.
     *
     * @param config       target config
     * @param path         dot-separated key path
     * @param defaultValue value to write when the key is absent
     */
    private static void setIfAbsent(
            final FileConfiguration config,
            final String path,
            final Object defaultValue) {
        // Any existing value is kept, including one that ConfigManager.validate() would reject.
        if (!config.contains(path)) {
            config.set(path, defaultValue);
        }
    }
}
