package com.zenvirel.nxauctionhouse.compatibility;

import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;

import java.util.Objects;

/**
 * Runtime compatibility checks.
 *
 * <p>Validates Java version, Paper API availability, database drivers,
 * and optional integrations. Results are logged so admins can verify
 * their environment at a glance.
 */
public final class CompatibilityCheck {

    private static final String PREFIX = "[NxAH][Compatibility]";
    /**
     * Compared with Runtime.version().feature(), which is 21 for "21.0.3".
     */
    private static final int MIN_JAVA_VERSION = 21;

    // The relocated driver path.
    private static final String SQLITE_DRIVER = "com.zenvirel.nxauctionhouse.libs.sqlite.JDBC";
    // The unrelocated driver path.
    private static final String SQLITE_DRIVER_ORIGINAL = "org.sqlite.JDBC";
    private static final String MARIADB_DRIVER = "org.mariadb.jdbc.Driver";

    private final PluginLogger logger;
    private final boolean vaultPresent;

    public CompatibilityCheck(PluginLogger logger, boolean vaultPresent) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.vaultPresent = vaultPresent;
    }

    // -------------------------------------------------------------------------

    /**
     * Runs all checks and returns {@code true} if all critical checks pass.
     */
    public boolean runAll() {
        // Uses &= rather than &&, so every check still runs and logs after an earlier failure.
        boolean ok = true;

        ok &= checkJavaVersion();
        ok &= checkPaperApi();
        ok &= checkSqliteDriver();
        // Results are ignored, so a missing optional piece never makes runAll return false.
        checkMariaDbDriver();       // optional — only needed for remote DB mode
        checkVault();               // optional

        return ok;
    }

    // -------------------------------------------------------------------------
    // Individual checks
    // -------------------------------------------------------------------------

    private boolean checkJavaVersion() {
        // Runtime.version().feature() returns the major Java version number directly.
        int major = Runtime.version().feature();

        if (major >= MIN_JAVA_VERSION) {
            logger.info("{} Java {}: OK [PASS]", PREFIX, major);
            return true;
        } else {
            logger.error("{} Java {}: REQUIRES Java {}+ [FAIL]", PREFIX, major, MIN_JAVA_VERSION);
            logger.error("{} Fix: Update your server JRE to Java {}+", PREFIX, MIN_JAVA_VERSION);
            return false;
        }
    }

    /**
     * Any one of three marker classes counts as Paper; they are tried in order, and the first one
     * found ends the search.
     */
    private boolean checkPaperApi() {
        try {
            Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
            logger.info("{} Paper API (1.20.6+): OK [PASS]", PREFIX);
            return true;
        } catch (ClassNotFoundException e) {
            // Not present — try the next marker class.
        }

        try {
            Class.forName("com.destroystokyo.paper.PaperConfig");
            logger.info("{} Paper API (1.21 compat): OK [PASS]", PREFIX);
            return true;
        } catch (ClassNotFoundException e) {
            // Not present — try the next marker class.
        }

        try {
            Class.forName("io.papermc.paper.adventure.PaperAdventure");
            logger.info("{} Paper API (1.21+): OK [PASS]", PREFIX);
            return true;
        } catch (ClassNotFoundException e) {
            // No Paper marker class found.
        }

        logger.error("{} Paper API: NOT detected [FAIL]", PREFIX);
        logger.error("{} Fix: Use Paper 1.21 or higher. Spigot is not supported.", PREFIX);
        return false;
    }

    private boolean checkSqliteDriver() {
        // Accept either the relocated path or the original path.
        if (isPresent(SQLITE_DRIVER) || isPresent(SQLITE_DRIVER_ORIGINAL)) {
            logger.info("{} SQLite JDBC driver: bundled [PASS]", PREFIX);
            return true;
        }
        logger.error("{} SQLite JDBC driver: NOT found [FAIL]", PREFIX);
        logger.error("{} Fix: Ensure you are using the full NxAuctionHouse-X.X.X.jar (not the -slim variant).", PREFIX);
        return false;
    }

    private void checkMariaDbDriver() {
        if (isPresent(MARIADB_DRIVER)) {
            logger.info("{} MariaDB/MySQL JDBC driver: bundled [PASS]", PREFIX);
        } else {
            logger.info("{} MariaDB/MySQL JDBC driver: not bundled (optional — only required for remote DB mode) [INFO]", PREFIX);
        }
    }

    private void checkVault() {
        if (vaultPresent) {
            logger.info("{} Vault: detected [PASS]", PREFIX);
        } else {
            logger.info("{} Vault: not detected (optional — economy features will be limited) [INFO]", PREFIX);
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static boolean isPresent(String className) {
        // Class.forName also initializes the class. Only a missing class counts as absent; any
        // other loading error propagates to the caller.
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
