/*
 * Runs one database backup pass, and what it does depends on the configured backend. For SQLite it
 * checkpoints the WAL, writes a timestamped copy with VACUUM INTO into a backups folder under the
 * data folder, and then opens that copy to compare its highest schema_migrations version with the
 * live schema version. For MySQL/MariaDB it only measures connection latency and logs that backups
 * need server-side tools. isEnabled and getIntervalTicks read config so a scheduler can decide
 * whether and how often to call runBackup. SQL and migration failures are logged rather than
 * thrown.
 */
package com.zenvirel.nxauctionhouse.database.backup;

import com.zenvirel.nxauctionhouse.core.config.ConfigManager;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.database.DatabaseManager;
import com.zenvirel.nxauctionhouse.database.migration.MigrationException;
import com.zenvirel.nxauctionhouse.database.migration.MigrationManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public final class BackupService {
   /**
    * Has no colons or spaces, so it is usable in a file name, and it sorts chronologically as
    * plain text.
    */
   private static final String DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";
   private final DatabaseManager db;
   private final ConfigManager config;
   private final PluginLogger logger;
   private final File dataFolder;

   public BackupService(DatabaseManager db, ConfigManager config, PluginLogger logger, File dataFolder) {
      this.db = Objects.requireNonNull(db, "db");
      this.config = Objects.requireNonNull(config, "config");
      this.logger = Objects.requireNonNull(logger, "logger");
      this.dataFolder = Objects.requireNonNull(dataFolder, "dataFolder");
   }

   public boolean isEnabled() {
      return this.config.getBoolean("database.backup.enabled", false);
   }

   public long getIntervalTicks() {
      // Zero or negative hours are clamped to 1, which gives 72000 ticks. The default of 24 gives
      // 24 * 72000 = 1,728,000. Multiplying by 20L promotes the product to long, so large hour
      // values cannot overflow int.
      int hours = Math.max(1, this.config.getInt("database.backup.interval-hours", 24));
      // 20 ticks per second
      return hours * 20L * 60L * 60L;
   }

   public void runBackup() {
      // A disabled backup is a silent no-op, so callers may schedule this method without checking
      // isEnabled first.
      if (!this.isEnabled()) {
         return;
      } else {
         if (this.config.isMysql()) {
            this.runMariaDbHealthCheck();
         } else {
            this.runSqliteBackup();
         }
      }
   }

   private void runSqliteBackup() {
      File backupDir = new File(this.dataFolder, "backups");
      // mkdirs is only tried when the folder is absent, so an existing directory never counts as a
      // failure.
      if (!backupDir.exists() && !backupDir.mkdirs()) {
         this.logger.error("[Backup] Failed to create backup directory: {}", backupDir.getAbsolutePath());
      } else {
         String timestamp = new SimpleDateFormat(DATE_FORMAT).format(new Date());
         File backupFile = new File(backupDir, "nxauctionhouse-" + timestamp + ".db");
         // Backslashes become forward slashes so Windows paths work inside the SQL string literal
         // and the JDBC URL.
         String backupPath = backupFile.getAbsolutePath().replace("\\", "/");
         // Runs before the copy. A checkpoint failure is only a warning, and the backup still
         // proceeds.
         this.checkpointWal();
         this.logger.info("[Backup] Starting SQLite backup to: {}", backupPath);

          try (
              Connection conn = this.db.getConnection();
              Statement stmt = conn.createStatement();
          ) {
            // quotes in the path are doubled to keep the SQL literal intact
            stmt.execute("VACUUM INTO '" + backupPath.replace("'", "''") + "'");
            this.logger.info("[Backup] SQLite backup completed: {}", backupFile.getName());
         } catch (SQLException ex) {
            this.logger.error("[Backup] SQLite backup failed: {}", ex.getMessage());
            // Returning here skips verification, since there is no usable copy to open.
            return;
         }

         this.verifyBackupIntegrity(backupFile);
      }
   }

   private void checkpointWal() {
      try {
         // A throwaway MigrationManager over the same provider is used only for its checkpoint.
         // For non-SQLite providers that call returns without doing anything.
         new MigrationManager(this.db.getProvider()).walCheckpoint();
         this.logger.info("[Backup] WAL checkpoint completed.");
      } catch (MigrationException ex) {
         this.logger.warn("[Backup] WAL checkpoint failed (non-fatal): {}", ex.getMessage());
      }
   }

   private void verifyBackupIntegrity(File backupFile) {
      // The backup is opened directly through DriverManager rather than the pool, so the query
      // reads the copied file and not the live database.
      String url = "jdbc:sqlite:" + backupFile.getAbsolutePath().replace("\\", "/");
      String liveVersion = this.db.getSchemaVersion();

      try (
          Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement();
          ResultSet rs = stmt.executeQuery("SELECT MAX(version) FROM schema_migrations");
      ) {
         // An empty table yields a NULL from MAX, which getInt reads as 0, so the result is "0".
         // The comparison is on strings, so the live value must use the same plain decimal form to
         // match. A mismatch only logs a warning.
         String backupVersion = rs.next() ? String.valueOf(rs.getInt(1)) : "0";
         if (backupVersion.equals(liveVersion)) {
            this.logger.info("[Backup] Verification OK — schema version: {}", backupVersion);
         } else {
            this.logger.warn("[Backup] Verification WARN — backup v{} vs live v{}", backupVersion, liveVersion);
         }
      } catch (SQLException ex) {
         this.logger.error("[Backup] Backup verification failed: {}", ex.getMessage());
      }

   }

   private void runMariaDbHealthCheck() {
      long latency = this.db.measureConnectionLatencyMs();
      // A negative latency is the failure signal. A zero or positive latency counts as healthy.
      if (latency >= 0L) {
         this.logger.info("[Backup] MariaDB health check OK (latency={}ms). Use server-side tooling (mysqldump / XtraBackup) for backups.", latency);
      } else {
         this.logger.error("[Backup] MariaDB health check FAILED — database may be unavailable.");
      }

   }
}
