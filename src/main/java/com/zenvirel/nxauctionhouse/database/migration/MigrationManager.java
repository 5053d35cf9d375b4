/*
 * Brings the schema up to EXPECTED_SCHEMA_VERSION by running numbered steps 1 to 6 in ascending
 * order. Each step runs only when schema_migrations lacks its version, and the version is recorded
 * after that step's statements succeed. Steps 1, 2, 4 and 6 execute fixed statement arrays. Steps
 * 3 and 5 add nx_listings columns only when absent and then create tables. Order matters: step 4
 * indexes nx_listings.returned_at and nx_pending_returns, which step 3 creates. The class also
 * reports the current version and the pending step count, and runs a SQLite WAL checkpoint.
 */
package com.zenvirel.nxauctionhouse.database.migration;

import com.zenvirel.nxauctionhouse.database.DatabaseProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class MigrationManager {
   /**
    * pendingCount counts missing versions from 1 up to this value. It has to move together with
    * any step added to migrate.
    */
   public static final int EXPECTED_SCHEMA_VERSION = 6;
   private static final String SCHEMA_TABLE = "schema_migrations";
   /**
    * The statement arrays are filled in the static block at the end of the class.
    */
   private static final String[] V1_SQL;
   private static final String[] V2_SQL;
   private static final String[] V4_SQL;
   private static final String[] V6_SQL;
   private final DatabaseProvider provider;

   public MigrationManager(DatabaseProvider provider) {
      this.provider = Objects.requireNonNull(provider, "provider");
   }

   public void migrate() throws MigrationException {
      try (Connection conn = this.provider.getConnection()) {
         // Must come first, so that appliedVersions can query the table on a fresh database.
         this.ensureTable(conn);
         // Read once per run. Each step is guarded only by this snapshot, so it never re-checks
         // rows added during this call.
         Set<Integer> done = this.appliedVersions(conn);
         // Each guard is independent. If 1, 2 and 4 are recorded, only 3, 5 and 6 run, still in
         // ascending order.
         if (!done.contains(1)) {
            this.applyVersion(conn, 1, V1_SQL);
         }

         if (!done.contains(2)) {
            this.applyVersion(conn, 2, V2_SQL);
         }

         if (!done.contains(3)) {
            this.applyV3(conn);
         }

         if (!done.contains(4)) {
            this.applyVersion(conn, 4, V4_SQL);
         }

         if (!done.contains(5)) {
            this.applyV5(conn);
         }

         if (!done.contains(6)) {
            this.applyVersion(conn, 6, V6_SQL);
         }
      } catch (SQLException ex) {
         // The first SQL error stops all later steps. No transaction is opened here, so statements
         // of a failed step that already ran are not undone by this method. The step is retried on
         // the next call because its version was never recorded.
         throw new MigrationException("Migration failed: " + ex.getMessage(), ex);
      }
   }

   public String currentVersion() {
      try (
          Connection conn = this.provider.getConnection();
          Statement stmt = conn.createStatement();
          ResultSet rs = stmt.executeQuery("SELECT version FROM schema_migrations ORDER BY version DESC LIMIT 1");
      ) {
         // Returns the highest version as text, or "baseline" when the table is empty. The table
         // is not created here, so a missing table ends in the catch and gives "unknown".
         return rs.next() ? String.valueOf(rs.getInt(1)) : "baseline";
      } catch (SQLException ex) {
         return "unknown";
      }
   }

   public int pendingCount() {
      try (Connection conn = this.provider.getConnection()) {
         this.ensureTable(conn);
         Set<Integer> done = this.appliedVersions(conn);
         int pending = 0;

         // Versions outside 1..EXPECTED_SCHEMA_VERSION are ignored. For example, recorded {1, 2,
         // 3} gives 3 pending. Any SQL error returns -1 instead.
         for(int v = 1; v <= EXPECTED_SCHEMA_VERSION; ++v) {
            if (!done.contains(v)) {
               ++pending;
            }
         }

         return pending;
      } catch (SQLException ex) {
         return -1;
      }
   }

   public void walCheckpoint() throws MigrationException {
      // A no-op for any provider type other than "sqlite", so callers need not check the backend.
      if (!"sqlite".equals(this.provider.getType())) {
         return;
      } else {
         try (
             Connection conn = this.provider.getConnection();
             Statement stmt = conn.createStatement();
         ) {
            // A FULL checkpoint. Any SQL error is rethrown as MigrationException so callers can
            // treat it separately.
            stmt.execute("PRAGMA wal_checkpoint(FULL)");
         } catch (SQLException ex) {
            throw new MigrationException("WAL checkpoint failed: " + ex.getMessage(), ex);
         }
      }
   }

   private void ensureTable(Connection conn) throws SQLException {
      try (Statement stmt = conn.createStatement()) {
         // version is the primary key, so each step can have at most one row.
         stmt.execute("CREATE TABLE IF NOT EXISTS schema_migrations (version INTEGER NOT NULL, applied_at VARCHAR(30) NOT NULL, PRIMARY KEY (version))");
      }
   }

   private Set<Integer> appliedVersions(Connection conn) throws SQLException {
      Set<Integer> versions = new HashSet<>();

      try (
          Statement stmt = conn.createStatement();
          ResultSet rs = stmt.executeQuery("SELECT version FROM schema_migrations");
      ) {
         while(rs.next()) {
            versions.add(rs.getInt(1));
         }
      }

      return versions;
   }

   private void applyVersion(Connection conn, int version, String[] sqls) throws SQLException {
      try (Statement stmt = conn.createStatement()) {
         // Statements run in array order, which is why each table appears before its indexes in
         // the arrays.
         for (String sql : sqls) {
            stmt.execute(sql);
         }
      }

      // Recorded only after every statement has succeeded. If one throws, the version stays
      // unrecorded and the step reruns next time.
      this.recordVersion(conn, version);
   }

   private void recordVersion(Connection conn, int version) throws SQLException {
      // MariaDB has no "INSERT OR IGNORE"; it uses "INSERT IGNORE"
      String sql = "sqlite".equals(this.provider.getType())
            ? "INSERT OR IGNORE INTO schema_migrations (version, applied_at) VALUES (?, ?)"
            : "INSERT IGNORE INTO schema_migrations (version, applied_at) VALUES (?, ?)";

      // Because duplicate versions are ignored, recording a version twice is harmless.
      try (PreparedStatement ps = conn.prepareStatement(sql)) {
         ps.setInt(1, version);
         // Instant.toString gives an ISO-8601 UTC string, stored as text in the VARCHAR(30)
         // applied_at column.
         ps.setString(2, Instant.now().toString());
         ps.executeUpdate();
      }
   }

   private boolean columnExists(Connection conn, String table, String column) throws SQLException {
      String sql;
      if ("sqlite".equals(this.provider.getType())) {
         // The table and column names are spliced into the SQL text. In this class they are always
         // fixed literals. The non-SQLite query is limited to the current database through
         // DATABASE().
         sql = "SELECT COUNT(*) FROM pragma_table_info('" + table + "') WHERE name='" + column + "'";
      } else {
         sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='" + table + "' AND COLUMN_NAME='" + column + "'";
      }

      try (
          Statement stmt = conn.createStatement();
          ResultSet rs = stmt.executeQuery(sql);
      ) {
         // Any count above zero means the column exists.
         return rs.next() && rs.getInt(1) > 0;
      }
   }

   private void alterIfAbsent(Connection conn, String table, String column, String type) throws SQLException {
      // Checking before ALTER lets a partly applied step 3 or 5 rerun without failing on a column
      // that was already added.
      if (!this.columnExists(conn, table, column)) {
         try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
         }
      }

   }

   private void applyV3(Connection conn) throws SQLException {
      // Adds the two columns that step 4's returned_at index depends on.
      this.alterIfAbsent(conn, "nx_listings", "returned_at", "BIGINT");
      this.alterIfAbsent(conn, "nx_listings", "return_reason", "VARCHAR(30)");
      this.applyV3Tables(conn);
      this.recordVersion(conn, 3);
   }

   private void applyV3Tables(Connection conn) throws SQLException {
      try (Statement stmt = conn.createStatement()) {
         // return_reason defaults to 'EXPIRED' when no reason is supplied.
         stmt.execute("CREATE TABLE IF NOT EXISTS nx_pending_returns (id VARCHAR(36) NOT NULL PRIMARY KEY, listing_id VARCHAR(36) NOT NULL, seller_uuid VARCHAR(36) NOT NULL, item_data TEXT NOT NULL, return_reason VARCHAR(30) NOT NULL DEFAULT 'EXPIRED', created_at BIGINT NOT NULL)");
         stmt.execute("CREATE INDEX IF NOT EXISTS idx_pending_returns_seller ON nx_pending_returns (seller_uuid)");
         stmt.execute("CREATE INDEX IF NOT EXISTS idx_pending_returns_listing ON nx_pending_returns (listing_id)");
      }
   }

   private void applyV5(Connection conn) throws SQLException {
      // Both columns are added before the journal table, and the version is recorded only after
      // all of them succeed.
      this.alterIfAbsent(conn, "nx_listings", "transaction_id", "VARCHAR(36)");
      this.alterIfAbsent(conn, "nx_listings", "operation_at", "BIGINT");
      this.applyV5Tables(conn);
      this.recordVersion(conn, 5);
   }

   private void applyV5Tables(Connection conn) throws SQLException {
      try (Statement stmt = conn.createStatement()) {
         stmt.execute("CREATE TABLE IF NOT EXISTS nx_transaction_journal (id VARCHAR(36) NOT NULL PRIMARY KEY, listing_id VARCHAR(36), player_uuid VARCHAR(36) NOT NULL, operation VARCHAR(20) NOT NULL, status VARCHAR(20) NOT NULL DEFAULT 'PENDING', created_at BIGINT NOT NULL)");
         stmt.execute("CREATE INDEX IF NOT EXISTS idx_tj_listing ON nx_transaction_journal (listing_id)");
         stmt.execute("CREATE INDEX IF NOT EXISTS idx_tj_player ON nx_transaction_journal (player_uuid)");
         stmt.execute("CREATE INDEX IF NOT EXISTS idx_tj_status ON nx_transaction_journal (status)");
         stmt.execute("CREATE INDEX IF NOT EXISTS idx_tj_created ON nx_transaction_journal (created_at)");
      }
   }

   static {
      // Creates the base tables for transactions, listings and warehouse items, each followed by
      // its indexes.
      V1_SQL = new String[]{"CREATE TABLE IF NOT EXISTS nx_transactions (id VARCHAR(36) NOT NULL PRIMARY KEY, type VARCHAR(50) NOT NULL, initiator VARCHAR(36) NOT NULL, counterparty VARCHAR(36), amount DOUBLE NOT NULL DEFAULT 0.0, item_description VARCHAR(255) NOT NULL DEFAULT '', status VARCHAR(20) NOT NULL DEFAULT 'PENDING', created_at BIGINT NOT NULL, completed_at BIGINT)", "CREATE INDEX IF NOT EXISTS idx_transactions_initiator ON nx_transactions (initiator)", "CREATE INDEX IF NOT EXISTS idx_transactions_status ON nx_transactions (status)", "CREATE INDEX IF NOT EXISTS idx_transactions_created ON nx_transactions (created_at)", "CREATE TABLE IF NOT EXISTS nx_listings (id VARCHAR(36) NOT NULL PRIMARY KEY, seller_uuid VARCHAR(36) NOT NULL, seller_name VARCHAR(64) NOT NULL, item_data TEXT NOT NULL, price DOUBLE NOT NULL, created_at BIGINT NOT NULL, expires_at BIGINT NOT NULL, status VARCHAR(20) NOT NULL DEFAULT 'ACTIVE', buyer_uuid VARCHAR(36))", "CREATE INDEX IF NOT EXISTS idx_listings_seller ON nx_listings (seller_uuid)", "CREATE INDEX IF NOT EXISTS idx_listings_status ON nx_listings (status)", "CREATE INDEX IF NOT EXISTS idx_listings_expires_at ON nx_listings (expires_at)", "CREATE INDEX IF NOT EXISTS idx_listings_price ON nx_listings (price)", "CREATE TABLE IF NOT EXISTS nx_warehouse (id VARCHAR(36) NOT NULL PRIMARY KEY, owner_uuid VARCHAR(36) NOT NULL, item_data TEXT NOT NULL, source VARCHAR(100) NOT NULL DEFAULT '', added_at BIGINT NOT NULL)", "CREATE INDEX IF NOT EXISTS idx_warehouse_owner ON nx_warehouse (owner_uuid)", "CREATE INDEX IF NOT EXISTS idx_warehouse_added_at ON nx_warehouse (added_at)"};
      V2_SQL = new String[]{"CREATE TABLE IF NOT EXISTS nx_market_snapshots (id VARCHAR(36) NOT NULL PRIMARY KEY, snapshot_time BIGINT NOT NULL, active_listings INT NOT NULL DEFAULT 0, total_volume DOUBLE NOT NULL DEFAULT 0.0, avg_price DOUBLE NOT NULL DEFAULT 0.0, sales_count INT NOT NULL DEFAULT 0)", "CREATE INDEX IF NOT EXISTS idx_snapshots_time ON nx_market_snapshots (snapshot_time)", "CREATE TABLE IF NOT EXISTS nx_gui_audit (id VARCHAR(36) NOT NULL PRIMARY KEY, player_uuid VARCHAR(36) NOT NULL, action VARCHAR(100) NOT NULL, details TEXT, timestamp BIGINT NOT NULL)", "CREATE INDEX IF NOT EXISTS idx_gui_audit_player ON nx_gui_audit (player_uuid)", "CREATE INDEX IF NOT EXISTS idx_gui_audit_timestamp ON nx_gui_audit (timestamp)"};
      // Needs step 3's returned_at column and nx_pending_returns table, so it only works after
      // step 3 in migrate's order.
      V4_SQL = new String[]{"CREATE INDEX IF NOT EXISTS idx_listings_status_expires ON nx_listings (status, expires_at)", "CREATE INDEX IF NOT EXISTS idx_listings_seller_created ON nx_listings (seller_uuid, created_at DESC)", "CREATE INDEX IF NOT EXISTS idx_listings_returned_at ON nx_listings (returned_at)", "CREATE INDEX IF NOT EXISTS idx_pending_returns_listing_seller ON nx_pending_returns (listing_id, seller_uuid)"};
      // Adds price history and payout queue tables. These two tables are not in
      // MaintenanceService's table list.
      V6_SQL = new String[]{"CREATE TABLE IF NOT EXISTS nx_price_history (id VARCHAR(36) NOT NULL PRIMARY KEY, listing_id VARCHAR(36) NOT NULL, old_price DOUBLE NOT NULL, new_price DOUBLE NOT NULL, changed_at BIGINT NOT NULL)", "CREATE INDEX IF NOT EXISTS idx_price_history_listing ON nx_price_history (listing_id)", "CREATE INDEX IF NOT EXISTS idx_price_history_changed ON nx_price_history (changed_at)", "CREATE TABLE IF NOT EXISTS nx_payout_queue (id VARCHAR(36) NOT NULL PRIMARY KEY, seller_uuid VARCHAR(36) NOT NULL, amount DOUBLE NOT NULL, listing_id VARCHAR(36), status VARCHAR(20) NOT NULL DEFAULT 'PENDING', retry_count INTEGER NOT NULL DEFAULT 0, created_at BIGINT NOT NULL, completed_at BIGINT)", "CREATE INDEX IF NOT EXISTS idx_payout_queue_status ON nx_payout_queue (status)", "CREATE INDEX IF NOT EXISTS idx_payout_queue_seller ON nx_payout_queue (seller_uuid)", "CREATE INDEX IF NOT EXISTS idx_payout_queue_created ON nx_payout_queue (created_at)"};
   }
}
