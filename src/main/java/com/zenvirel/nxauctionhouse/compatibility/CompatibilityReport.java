/*
 * Builds an immutable snapshot of plugin, server, Java and database details through the create
 * factory, which queries the database manager while building the report. summary renders the
 * snapshot as a multi-line text block. When the database is missing or unhealthy, the database
 * fields hold placeholder values, and summary turns the negative ones into readable words.
 */
package com.zenvirel.nxauctionhouse.compatibility;

import com.zenvirel.nxauctionhouse.database.DatabaseManager;

/**
 * Snapshot of the plugin's runtime environment for diagnostics and debugging.
 */
public final class CompatibilityReport {

    private final String pluginVersion;
    private final String paperVersion;
    private final String javaVersion;
    private final String databaseDriver;
    private final String schemaVersion;
    private final boolean vaultDetected;
    private final boolean databaseHealthy;
    /**
     * -1 means the count was not collected because the database was null or unhealthy; summary
     * prints it as "unknown".
     */
    private final int pendingMigrations;
    /**
     * Uses the same -1 marker as pendingMigrations; summary prints it as "N/A".
     */
    private final long connectionLatencyMs;

    /**
     * Private, so instances come only from create.
     */
    private CompatibilityReport(String pluginVersion, String paperVersion, String javaVersion,
                                String databaseDriver, String schemaVersion,
                                boolean vaultDetected, boolean databaseHealthy,
                                int pendingMigrations, long connectionLatencyMs) {
        this.pluginVersion = pluginVersion;
        this.paperVersion = paperVersion;
        this.javaVersion = javaVersion;
        this.databaseDriver = databaseDriver;
        this.schemaVersion = schemaVersion;
        this.vaultDetected = vaultDetected;
        this.databaseHealthy = databaseHealthy;
        this.pendingMigrations = pendingMigrations;
        this.connectionLatencyMs = connectionLatencyMs;
    }

    public static CompatibilityReport create(String pluginVersion, String paperVersion,
                                              DatabaseManager db, boolean vaultDetected) {
        String dbDriver;
        String schemaVer;
        boolean dbHealthy;
        int pendingMig;
        long latency;

        // The null test runs first, so isHealthy is never called on a null manager; when the
        // manager reports unhealthy, none of the other database queries run.
        if (db != null && db.isHealthy()) {
            dbDriver = db.getProvider().getType();
            schemaVer = db.getSchemaVersion();
            dbHealthy = true;
            pendingMig = db.getPendingMigrationCount();
            latency = db.measureConnectionLatencyMs();
        } else {
            dbDriver = "unknown";
            schemaVer = "unknown";
            dbHealthy = false;
            // summary tests these markers with "< 0", so a real count of 0 is still shown as 0.
            pendingMig = -1;
            latency = -1;
        }

        // The Java version comes from the running JVM's system property rather than from the
        // caller, and falls back to "unknown" when the property is absent.
        return new CompatibilityReport(
                pluginVersion,
                paperVersion,
                System.getProperty("java.version", "unknown"),
                dbDriver,
                schemaVer,
                vaultDetected,
                dbHealthy,
                pendingMig,
                latency
        );
    }

    public String getPluginVersion() { return pluginVersion; }
    public String getPaperVersion() { return paperVersion; }
    public String getJavaVersion() { return javaVersion; }
    public String getDatabaseDriver() { return databaseDriver; }
    public String getSchemaVersion() { return schemaVersion; }
    public boolean isVaultDetected() { return vaultDetected; }
    public boolean isDatabaseHealthy() { return databaseHealthy; }
    public int getPendingMigrations() { return pendingMigrations; }
    public long getConnectionLatencyMs() { return connectionLatencyMs; }

    /** Human-readable environment summary. */
    public String summary() {
        // Every line except the last ends with a newline, so the string has no trailing line
        // break; for example, pendingMigrations -1 and latency 12 give "Pending  : unknown" and
        // "Latency  : 12 ms".
        return "[CompatibilityReport]\n"
                + "  Plugin   : " + pluginVersion + "\n"
                + "  Paper    : " + paperVersion + "\n"
                + "  Java     : " + javaVersion + "\n"
                + "  DB driver: " + databaseDriver + "\n"
                + "  Schema   : " + schemaVersion + "\n"
                + "  DB health: " + (databaseHealthy ? "OK" : "FAIL") + "\n"
                + "  Vault    : " + (vaultDetected ? "detected" : "not detected") + "\n"
                + "  Pending  : " + (pendingMigrations < 0 ? "unknown" : pendingMigrations) + "\n"
                + "  Latency  : " + (connectionLatencyMs < 0 ? "N/A" : connectionLatencyMs + " ms");
    }
}
