package com.zenvirel.nxauctionhouse.core.config;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Central configuration facade for NxAuctionHouse.
 *
 * <p>Wraps the active {@link FileConfiguration}, runs version migration on load,
 * exposes typed getters for config paths, and validates critical values.
 *
 * <p>Usage:
 * <pre>{@code
 * ConfigManager config = new ConfigManager(plugin);
 * config.load();
 *
 * int maxListings = config.getInt("auction-house.max-listings-per-player", 30);
 * List<String> errors = config.validate();
 * }</pre>
 *
 * <p>The raw {@link FileConfiguration} is accessible via {@link #getRaw()} for any
 * paths not yet covered by a typed getter.
 */
public final class ConfigManager {

    private final NxAuctionHouse plugin;
    /**
     * Stays null until load() runs, so every getter throws NullPointerException if it is called
     * before load().
     */
    private FileConfiguration config;

    public ConfigManager(final NxAuctionHouse plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    // -------------------------------------------------------------------------
    // Load
    // -------------------------------------------------------------------------

    /**
     * Writes the default {@code config.yml} to the data folder if it does not exist,
     * forces Bukkit to load the disk copy, then runs {@link ConfigMigrator} to upgrade
     * older config versions and fill any missing keys.
     */
    public void load() {
        // Writing the bundled default first guarantees reloadConfig() finds a file on a first run.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        // This config stays active only when the file is still missing after the default was
        // written; otherwise it is replaced below.
        this.config = plugin.getConfig();

        final File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (configFile.exists()) {
            // The file is loaded fresh, with no defaults attached, so the migrator sees and saves
            // only the keys actually present in the file.
            final FileConfiguration diskConfig = YamlConfiguration.loadConfiguration(configFile);
            final ConfigMigrator migrator = new ConfigMigrator(configFile, plugin.getLogger());
            // Migration changes diskConfig in memory, and the file is rewritten only when a step
            // added something.
            if (migrator.migrate(diskConfig)) {
                try {
                    diskConfig.save(configFile);
                } catch (final IOException ex) {
                    // Non-fatal — in-memory config is already correct for this session
                    plugin.getLogger().warning("[NxAH] Could not save migrated config: " + ex.getMessage());
                }
            }
            // The Bukkit-loaded config becomes the defaults source of the disk copy for lookups
            // that consult defaults. This happens even when the save failed, so the migrated keys
            // still apply for this session.
            diskConfig.setDefaults(config);
            this.config = diskConfig;
        }
    }

    // -------------------------------------------------------------------------
    // Typed getters
    // -------------------------------------------------------------------------

    /**
     * Returns a string from the config, or {@code defaultValue} if the key is absent.
     *
     * @param path         dot-separated config path
     * @param defaultValue value returned when the key is missing
     */
    public String getString(final String path, final String defaultValue) {
        return config.getString(path, defaultValue);
    }

    /**
     * Returns an int from the config, or {@code defaultValue} if the key is absent.
     *
     * @param path         dot-separated config path
     * @param defaultValue value returned when the key is missing
     */
    public int getInt(final String path, final int defaultValue) {
        return config.getInt(path, defaultValue);
    }

    /**
     * Returns a long from the config, or {@code defaultValue} if the key is absent.
     *
     * @param path         dot-separated config path
     * @param defaultValue value returned when the key is missing
     */
    public long getLong(final String path, final long defaultValue) {
        return config.getLong(path, defaultValue);
    }

    /**
     * Returns a double from the config, or {@code defaultValue} if the key is absent.
     *
     * @param path         dot-separated config path
     * @param defaultValue value returned when the key is missing
     */
    public double getDouble(final String path, final double defaultValue) {
        return config.getDouble(path, defaultValue);
    }

    /**
     * Returns a boolean from the config, or {@code defaultValue} if the key is absent.
     *
     * @param path         dot-separated config path
     * @param defaultValue value returned when the key is missing
     */
    public boolean getBoolean(final String path, final boolean defaultValue) {
        return config.getBoolean(path, defaultValue);
    }

    /**
     * Returns a list of longs from the config. Returns an empty list if the key is absent.
     *
     * @param path dot-separated config path
     */
    public List<Long> getLongList(final String path) {
        return config.getLongList(path);
    }

    /**
     * Returns {@code true} if the given path exists in the config.
     *
     * @param path dot-separated config path
     */
    public boolean contains(final String path) {
        return config.contains(path);
    }

    /**
     * Returns the raw {@link FileConfiguration} for paths not yet wrapped in a typed getter.
     * Prefer the typed methods above where possible.
     */
    public FileConfiguration getRaw() {
        return config;
    }

    // -------------------------------------------------------------------------
    // Version
    // -------------------------------------------------------------------------

    /** Returns the {@code config-version} value stored in the active config. */
    public int getConfigVersion() {
        return config.getInt("config-version", 0);
    }

    // -------------------------------------------------------------------------
    // Database shortcuts
    // -------------------------------------------------------------------------

    /** Returns the configured database type in lower case, {@code "sqlite"} by default. */
    public String getDatabaseType() {
        // The comparison is case-insensitive, so "MySQL" and "mysql" both select MySQL; a missing
        // key means SQLite.
        return getString("database.type", "sqlite").toLowerCase();
    }

    /** Returns {@code true} when MySQL is selected. */
    public boolean isMysql() {
        return "mysql".equals(getDatabaseType());
    }

    // -------------------------------------------------------------------------
    // Validation
    // -------------------------------------------------------------------------

    /**
     * Validates critical configuration values and returns a list of human-readable
     * warnings. An empty list means the config is fully valid.
     *
     * <p>This method does not touch the database, so it is safe to call before the
     * database is ready.
     *
     * @return unmodifiable list of warning strings (empty if all checks pass)
     */
    public List<String> validate() {
        // Every section is always checked and all problems are collected, so one bad value does
        // not hide the others.
        final List<String> errors = new ArrayList<>();

        validateDatabaseSection(errors);
        validateAuctionSection(errors);
        validateWarehouseSection(errors);

        return Collections.unmodifiableList(errors);
    }

    // -------------------------------------------------------------------------
    // Per-section validation
    // -------------------------------------------------------------------------

    private void validateDatabaseSection(final List<String> errors) {
        final String type = getDatabaseType();

        // This only reports the value; nothing here switches the database type.
        if (!"sqlite".equals(type) && !"mysql".equals(type)) {
            errors.add("database.type='" + type
                    + "' is not recognised — must be 'sqlite' or 'mysql'. Plugin will use SQLite.");
        }

        // MySQL keys are checked only when MySQL is selected, so blank MySQL fields in a SQLite
        // setup produce no warnings.
        if ("mysql".equals(type)) {
            validateMysqlSection(errors);
        }
    }

    private void validateMysqlSection(final List<String> errors) {
        // The "" defaults make a missing key and a blank key fail the same way.
        final String host = getString("database.mysql.host", "");
        if (host.isEmpty()) {
            errors.add("database.mysql.host is empty — set a valid hostname or IP address.");
        }

        final int port = getInt("database.mysql.port", 3306);
        if (port < 1 || port > 65535) {
            errors.add("database.mysql.port=" + port + " — must be between 1 and 65535.");
        }

        final String database = getString("database.mysql.database", "");
        if (database.isEmpty()) {
            errors.add("database.mysql.database is empty — set the target database name.");
        }

        final String username = getString("database.mysql.username", "");
        if (username.isEmpty()) {
            errors.add("database.mysql.username is empty — set the database username.");
        }

        final int maxPool = getInt("database.mysql.pool.maximum-pool-size", 10);
        if (maxPool < 1) {
            errors.add("database.mysql.pool.maximum-pool-size=" + maxPool + " — must be >= 1.");
        }
    }

    private void validateAuctionSection(final List<String> errors) {
        // The defaults here and below match the values ConfigMigrator writes for the same keys;
        // change both together.
        final int maxListings = getInt("auction-house.max-listings-per-player", 30);
        if (maxListings < 1) {
            errors.add("auction-house.max-listings-per-player=" + maxListings + " — must be >= 1.");
        }

        final double minPrice = getDouble("auction-house.min-price", 1.0);
        // Zero is accepted, so a minimum price of 0 passes.
        if (minPrice < 0.0) {
            errors.add("auction-house.min-price=" + minPrice + " — must be >= 0.");
        }

        final double tax = getDouble("auction-house.listing-tax", 0.05);
        // The tax is a fraction, e.g. 0.05 means 5%; both ends, 0.0 and 1.0, are allowed.
        if (tax < 0.0 || tax > 1.0) {
            errors.add("auction-house.listing-tax=" + tax + " — must be between 0.0 (no tax) and 1.0 (100%).");
        }

        final long purge = getLong("auction-house.purge-interval", 300L);
        // The value is in seconds, and 0 or negative values are rejected.
        if (purge < 1L) {
            errors.add("auction-house.purge-interval=" + purge + " — must be >= 1 second.");
        }
    }

    private void validateWarehouseSection(final List<String> errors) {
        final int maxItems = getInt("warehouse.max-items-per-player", 100);
        // Zero is valid and means no limit, so only negative values are flagged.
        if (maxItems < 0) {
            errors.add("warehouse.max-items-per-player=" + maxItems + " — must be >= 0 (use 0 for no limit).");
        }
    }
}
