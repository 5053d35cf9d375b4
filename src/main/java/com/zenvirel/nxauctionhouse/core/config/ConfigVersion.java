package com.zenvirel.nxauctionhouse.core.config;

/**
 * Holds the expected config file version.
 *
 * <p>The {@code config-version} key in {@code config.yml} is set to this value
 * after a migration run.
 */
public final class ConfigVersion {

    /**
     * The config version this build of NxAuctionHouse expects.
     * Configs with a lower version are migrated.
     */
    public static final int CURRENT = 1;

    /**
     * Holder for constants only. Raising CURRENT needs a matching version-gated step in
     * ConfigMigrator.migrate().
     */
    private ConfigVersion() {}
}
