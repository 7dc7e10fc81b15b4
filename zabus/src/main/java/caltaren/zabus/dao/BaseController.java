package caltaren.zabus.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;
import java.util.function.Function;

/**
 * Common part of the controllers bound to one database (main or archive): the bound Database,
 * dates stored as text on SQLite and as date/timestamp on PostgreSQL, and new row ids.
 */
abstract class BaseController {

    protected final Database DBinstance;

    protected BaseController(Database db) {
        this.DBinstance = db;
    }

    /**
     * True for the controller of the archive database.
     */
    protected boolean isArchive() {
        return DBinstance == Database.getArchInstance();
    }

    protected PreparedStatement prepare(String sql) throws SQLException {
        return DBinstance.getConnection().prepareStatement(sql);
    }

    /**
     * Prepares an INSERT whose generated id column is read back by {@link #insert}.
     */
    protected PreparedStatement prepareInsert(String sql, String idColumn) throws SQLException {
        return DBinstance.getConnection().prepareStatement(sql, new String[]{idColumn});
    }

    /**
     * Runs a statement from {@link #prepareInsert} and returns the new id, -1 when none came back.
     */
    protected int insert(PreparedStatement ps) throws SQLException {
        ps.executeUpdate();
        int id = -1;
        try (ResultSet rs = ps.getGeneratedKeys()) {
            if (rs.next()) {
                id = rs.getInt(1);
            }
        }
        ps.close();
        return id;
    }

    /**
     * Binds a date (withTime false) or a date and time; null binds NULL.
     */
    protected void setDate(PreparedStatement ps, int index, Date date, boolean withTime) throws SQLException {
        if (date == null) {
            ps.setObject(index, null);
        } else if (DBinstance.isSQLite()) {
            ps.setString(index, (withTime ? Database.getTimestampFormat() : Database.getDateFormat()).format(date));
        } else if (withTime) {
            ps.setTimestamp(index, new Timestamp(date.getTime()));
        } else {
            ps.setDate(index, new java.sql.Date(date.getTime()));
        }
    }

    /**
     * Reads a column written by {@link #setDate}; SQLite text with or without the time.
     */
    protected Date getDate(ResultSet rs, String column) throws SQLException {
        if (!DBinstance.isSQLite()) {
            return rs.getTimestamp(column);
        }
        String text = rs.getString(column);
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return (text.length() > 10 ? Database.getTimestampFormat() : Database.getDateFormat()).parse(text);
        } catch (ParseException ex) {
            throw new SQLException("Błędna data w kolumnie " + column + ": " + text, ex);
        }
    }

    /**
     * An integer column that may be NULL.
     */
    protected static Integer getInteger(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    protected static void setInteger(PreparedStatement ps, int index, Integer value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.INTEGER);
        } else {
            ps.setInt(index, value);
        }
    }

    /**
     * The two lazily created controllers of one class: for the main and for the archive database.
     */
    static final class Instances<T> {

        private final Function<Database, T> factory;
        private T main;
        private T archive;

        Instances(Function<Database, T> factory) {
            this.factory = factory;
        }

        T get(boolean isArchive) {
            if (isArchive) {
                if (archive == null) {
                    archive = factory.apply(Database.getArchInstance());
                }
                return archive;
            }
            if (main == null) {
                main = factory.apply(Database.getInstance());
            }
            return main;
        }
    }
}
