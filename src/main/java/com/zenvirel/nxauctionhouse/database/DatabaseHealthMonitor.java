package com.zenvirel.nxauctionhouse.database;

import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Service wrapper around database health checks used by diagnose/monitoring flows.
 */
public final class DatabaseHealthMonitor {

    /**
     * WARN only when latency is strictly above this, so exactly 100 ms passes. The " >100ms" text
     * in formatDiagnoseSection repeats this value.
     */
    private static final long SLOW_QUERY_THRESHOLD_MS = 100;

    private static final String STATUS_PASS = "PASS";
    private static final String STATUS_WARN = "WARN";
    private static final String STATUS_FAIL = "FAIL";

    private final DatabaseManager db;
    private final PluginLogger logger;
    /**
     * 0 means no probe has succeeded yet. The diagnose report omits the line in that case.
     */
    private final AtomicLong lastSuccessfulQueryEpoch = new AtomicLong(0);

    public DatabaseHealthMonitor(DatabaseManager db, PluginLogger logger) {
        this.db = Objects.requireNonNull(db, "db");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    // ── Connection checks ─────────────────────────────────────────────────────

    /** Check 1: can we acquire a live connection and run a probe query? */
    public String checkConnection() {
        // An absent or unhealthy provider fails at once, without opening a connection or touching
        // the timestamp.
        if (!db.isHealthy()) return STATUS_FAIL;
        try (var conn = db.getConnection();
             var stmt = conn.createStatement()) {
            stmt.execute("SELECT 1");
            // Only this check records a success time. The other checks never update it.
            lastSuccessfulQueryEpoch.set(Instant.now().getEpochSecond());
            return STATUS_PASS;
        } catch (Exception ex) {
            logger.warn("[NxAH][Health] Connection check failed: {}", ex.getMessage());
            return STATUS_FAIL;
        }
    }

    /** Check 2: does the schema exist (migrations table present)? */
    public String checkSchema() {
        try (var conn = db.getConnection();
             var stmt = conn.createStatement();
             var rs = stmt.executeQuery("SELECT COUNT(*) FROM schema_migrations")) {
            // The count is ignored. A missing table makes the query throw, and that is what yields
            // FAIL.
            rs.next();
            return STATUS_PASS;
        } catch (Exception ex) {
            logger.warn("[NxAH][Health] Schema check failed: {}", ex.getMessage());
            return STATUS_FAIL;
        }
    }

    /** Check 3: are there pending migrations? */
    public String checkMigrations() {
        try {
            int pending = db.getPendingMigrationCount();
            // Any nonzero count gives WARN, including the -1 returned when no provider exists.
            return pending == 0 ? STATUS_PASS : STATUS_WARN;
        } catch (Exception ex) {
            logger.warn("[NxAH][Health] Migration check failed: {}", ex.getMessage());
            return STATUS_FAIL;
        }
    }

    /** Check 4: measure query latency and flag slow paths. */
    public String checkLatency() {
        long latency = measureLatencyMs();
        // -1 from the manager, meaning no provider, an invalid connection or an SQLException,
        // maps to FAIL.
        if (latency < 0) return STATUS_FAIL;
        return latency <= SLOW_QUERY_THRESHOLD_MS ? STATUS_PASS : STATUS_WARN;
    }

    // ── Detailed diagnostics ──────────────────────────────────────────────────

    /** Returns measured latency in ms, or -1 on failure. */
    public long measureLatencyMs() {
        return db.measureConnectionLatencyMs();
    }

    /** Epoch seconds of last successful probe (for diagnose report). */
    public long getLastSuccessfulQueryTime() {
        return lastSuccessfulQueryEpoch.get();
    }

    /** Schema version label for diagnose report. */
    public String getSchemaVersion() {
        try {
            return db.getSchemaVersion();
        } catch (Exception ex) {
            // "?" marks an exception. "unknown" comes from the manager when there is no provider.
            return "?";
        }
    }

    // ── Report ────────────────────────────────────────────────────────────────

    /**
     * Generates a full health report map.
     *
     * @return ordered map of check name → PASS/WARN/FAIL
     */
    public Map<String, String> generateReport() {
        // Insertion order fixes the report order. The connection check runs first, so a fresh
        // success time is stored before formatDiagnoseSection reads it.
        Map<String, String> report = new LinkedHashMap<>();
        report.put("connection",  checkConnection());
        report.put("schema",      checkSchema());
        report.put("migrations",  checkMigrations());
        report.put("latency",     checkLatency());
        return report;
    }

    /**
     * Formats the {@code Database:} section for the diagnose report.
     */
    public String formatDiagnoseSection() {
        StringBuilder sb = new StringBuilder("Database:\n");

        Map<String, String> report = generateReport();
        for (Map.Entry<String, String> entry : report.entrySet()) {
            sb.append("  [").append(entry.getValue()).append("] ").append(entry.getKey());
            // annotate slow latency
            if (STATUS_WARN.equals(entry.getValue()) && "latency".equals(entry.getKey())) {
                sb.append(" (slow query >100ms)");
            }
            sb.append('\n');
        }

        sb.append("  Schema version: ").append(getSchemaVersion()).append('\n');

        long lastQuery = getLastSuccessfulQueryTime();
        if (lastQuery > 0) {
            // Instant prints as ISO-8601 in UTC.
            sb.append("  Last probe: ").append(Instant.ofEpochSecond(lastQuery)).append('\n');
        }

        return sb.toString();
    }
}
