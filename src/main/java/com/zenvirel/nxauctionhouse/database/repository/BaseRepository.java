package com.zenvirel.nxauctionhouse.database.repository;

import com.zenvirel.nxauctionhouse.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Base for the table repositories. Every call takes its own connection from
 * {@link DatabaseManager#getConnection()} and closes it, with its statement and result set,
 * before returning. Parameters bind positionally; {@code null} binds SQL NULL. SQLException
 * propagates to the caller.
 *
 * @param <T> the model type one row maps to
 */
public abstract class BaseRepository<T> {

    private final DatabaseManager db;

    protected BaseRepository(DatabaseManager db) {
        this.db = Objects.requireNonNull(db, "db");
    }

    /** Runs an INSERT, UPDATE or DELETE. */
    protected void execute(String sql, Object... params) throws SQLException {
        executeCount(sql, params);
    }

    /** Runs an INSERT, UPDATE or DELETE and returns the number of rows affected. */
    protected int executeCount(String sql, Object... params) throws SQLException {
        try (Connection conn = db.getConnection();
             PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        }
    }

    /** Maps every row of the result. */
    protected List<T> query(String sql, RowMapper<T> mapper, Object... params) throws SQLException {
        try (Connection conn = db.getConnection();
             PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            List<T> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(mapper.map(rs));
            }
            return rows;
        }
    }

    /** Maps the first row of the result, or returns empty when there is none. */
    protected Optional<T> queryOne(String sql, RowMapper<T> mapper, Object... params) throws SQLException {
        try (Connection conn = db.getConnection();
             PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? Optional.of(mapper.map(rs)) : Optional.empty();
        }
    }

    /** Returns the first column of the first row as a long (e.g. a COUNT), or 0 when there is no row. */
    protected long queryScalar(String sql, Object... params) throws SQLException {
        try (Connection conn = db.getConnection();
             PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                if (params[i] == null) {
                    ps.setNull(i + 1, Types.NULL);
                } else {
                    ps.setObject(i + 1, params[i]);
                }
            }
            return ps;
        } catch (SQLException ex) {
            ps.close();
            throw ex;
        }
    }

    /**
     * Maps the current row of a result set to a model object.
     *
     * @param <R> the model type
     */
    @FunctionalInterface
    public interface RowMapper<R> {
        R map(ResultSet rs) throws SQLException;
    }
}
