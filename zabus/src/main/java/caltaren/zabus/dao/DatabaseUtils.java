package caltaren.zabus.dao;

import caltaren.zabus.view.utils.Pair;

/**
 * Helpers for SQL that differs between SQLite and PostgreSQL.
 */
public class DatabaseUtils {

    /**
     * Unit of a reminder interval.
     */
    public enum IntervalType {
        Months, Weeks
    }

    private DatabaseUtils() {
    }

    /**
     * Adapts a query to the main database. The queries given (plain SELECTs with LIMIT and bound
     * values) read alike in SQLite and PostgreSQL, so they are returned as they are.
     */
    public static String formatQuery(String sql) {
        return sql;
    }

    /**
     * Interval of n months as the main database reads it: an SQLite date modifier ("-6 months",
     * used in datetime('now', ...)) or a PostgreSQL interval ("6 months").
     */
    public static String getMonthsInterval(int n) {
        return Database.getInstance().isSQLite() ? "-" + n + " months" : n + " months";
    }

    /**
     * Interval of n weeks; SQLite has no week modifier, so there it is written in days
     * ("-14 days"), in PostgreSQL as "2 weeks".
     */
    public static String getWeeksInterval(int n) {
        return Database.getInstance().isSQLite() ? "-" + (7 * n) + " days" : n + " weeks";
    }

    /**
     * Reads an interval written by getMonthsInterval or getWeeksInterval, in either dialect.
     * @return unit and count (without sign; days are given back as weeks)
     */
    public static Pair<IntervalType, Integer> getInterval(String stored) {
        String[] p = stored.trim().split("\\s+");
        int n = Math.abs(Integer.parseInt(p[0]));
        if (p[1].startsWith("mon")) {
            return new Pair<>(IntervalType.Months, n);
        }
        return new Pair<>(IntervalType.Weeks, p[1].startsWith("day") ? n / 7 : n);
    }
}
