package com.zenvirel.nxauctionhouse.database.maintenance;

import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.database.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class MaintenanceService {
   /**
    * Only these tables are processed on the non-SQLite path. A table left out here is never
    * analyzed, checked or repaired.
    */
   private static final String[] PLUGIN_TABLES = new String[]{"nx_transactions", "nx_listings", "nx_warehouse", "nx_market_snapshots", "nx_gui_audit", "nx_pending_returns", "nx_transaction_journal"};
   private final DatabaseManager db;
   private final PluginLogger logger;

   public MaintenanceService(DatabaseManager db, PluginLogger logger) {
      this.db = Objects.requireNonNull(db, "db");
      this.logger = Objects.requireNonNull(logger, "logger");
   }

   public List<String> optimize() {
      return this.isSqlite() ? this.runSqliteVacuum() : this.runMariaDbStatement("ANALYZE TABLE", "Msg_text");
   }

   public List<String> check() {
      return this.isSqlite() ? this.runSqliteIntegrityCheck() : this.runMariaDbStatement("CHECK TABLE", "Msg_text");
   }

   public List<String> repair() {
      if (this.isSqlite()) {
         List<String> results = new ArrayList<>();
         // SQLite repair is the integrity check followed by VACUUM, so the list holds those two
         // result lines in that order.
         results.addAll(this.runSqliteIntegrityCheck());
         results.addAll(this.runSqliteVacuum());
         return results;
      } else {
         return this.runMariaDbStatement("REPAIR TABLE", "Msg_text");
      }
   }

   public List<String> connectionStatus() {
      List<String> results = new ArrayList<>();
      results.add("Type    : " + this.db.getProvider().getType());
      results.add("Healthy : " + (this.db.isHealthy() ? "YES" : "NO"));
      long latency = this.db.measureConnectionLatencyMs();
      // A negative latency is displayed as N/A instead of a number.
      results.add("Latency : " + (latency >= 0L ? latency + "ms" : "N/A (pool closed)"));
      return results;
   }

   private boolean isSqlite() {
      // Requires an exact lowercase match. Every other provider type takes the table-by-table
      // statement path.
      return "sqlite".equals(this.db.getProvider().getType());
   }

   private List<String> runSqliteVacuum() {
      List<String> results = new ArrayList<>();

      try (
          Connection conn = this.db.getConnection();
          Statement stmt = conn.createStatement();
      ) {
         stmt.execute("VACUUM");
         this.logger.info("[Maintenance] SQLite VACUUM completed.");
         results.add("VACUUM : OK");
      } catch (SQLException ex) {
         this.logger.error("[Maintenance] SQLite VACUUM failed: {}", ex.getMessage());
         results.add("VACUUM : FAILED — " + ex.getMessage());
      }

      return results;
   }

   private List<String> runSqliteIntegrityCheck() {
      List<String> results = new ArrayList<>();

      try (
          Connection conn = this.db.getConnection();
          Statement stmt = conn.createStatement();
          ResultSet rs = stmt.executeQuery("PRAGMA integrity_check");
      ) {
         StringBuilder sb = new StringBuilder();

         // Every row returned by integrity_check is joined with ", ", so several reported problems
         // end up on one line.
         while(rs.next()) {
            if (sb.length() > 0) {
               sb.append(", ");
            }

            sb.append(rs.getString(1));
         }

         // When there are no rows, the result is reported as "ok".
         String outcome = sb.length() > 0 ? sb.toString() : "ok";
         this.logger.info("[Maintenance] SQLite integrity_check: {}", outcome);
         results.add("integrity_check : " + outcome);
      } catch (SQLException ex) {
         this.logger.error("[Maintenance] SQLite integrity_check failed: {}", ex.getMessage());
         results.add("integrity_check : FAILED — " + ex.getMessage());
      }

      return results;
   }

   private List<String> runMariaDbStatement(String command, String msgColumn) {
      List<String> results = new ArrayList<>();

      try (
          Connection conn = this.db.getConnection();
          Statement stmt = conn.createStatement();
      ) {
         for (String table : PLUGIN_TABLES) {
            // The try is per table, so a failing table becomes a SKIPPED line and the loop
            // continues with the next one. The single Statement is reused, and each ResultSet is
            // closed before the next query.
            try (ResultSet rs = stmt.executeQuery(command + " " + table)) {
               boolean hasRow = false;

               while(rs.next()) {
                  hasRow = true;
                  results.add(table + " : " + rs.getString(msgColumn));
               }

               // A command that returns no rows is reported as OK for that table.
               if (!hasRow) {
                  results.add(table + " : OK");
               }
            } catch (SQLException ex) {
               results.add(table + " : SKIPPED (" + ex.getMessage() + ")");
            }
         }

         // Logs the full table count even if some tables were skipped.
         this.logger.info("[Maintenance] {} completed on {} tables.", command, PLUGIN_TABLES.length);
      } catch (SQLException ex) {
         // Only reached when the connection, the statement or their closing fails. Any per-table
         // lines already collected stay in the list ahead of the failure line.
         this.logger.error("[Maintenance] {} setup failed: {}", command, ex.getMessage());
         results.add(command + " : FAILED — " + ex.getMessage());
      }

      return results;
   }
}
