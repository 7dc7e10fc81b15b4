/*
 * Records the schema version a database has reached, one step per version, up to 63. Steps from 8
 * to 62 do nothing but write their target version through setVersion, so the stored number goes up
 * by one per call. Step 63 first creates the versions and upgrade tables where they are missing.
 * setVersion chooses where to write from what exists at the moment of the call. It updates the
 * 'db' row of versions, inserting that row when no row changed. When versions is absent it updates
 * every row of the legacy "version" table instead.
 */
package caltaren.zabus.dao;

import caltaren.zabus.utils.logging.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

/**
 * Steps that bring a database from one schema version to the next, called in order by
 * {@link Database#upgradeDatabase()}. Each step records the version it reaches: in the versions
 * table, or in the legacy version table of databases made before versions existed. The four
 * first steps date from before the archive database and work on the main one. A failing step is
 * logged and the next one still runs.
 */
public class DatabaseUpgrade {

    /**
     * Only static steps are offered, so no instance is made.
     */
    private DatabaseUpgrade() {
    }

    /**
     * The first four steps take no Database and always write to the one returned by
     * Database.getInstance(), whichever database is being upgraded.
     */
    public static void upgrade7to8() {
        setVersion(Database.getInstance(), 8);
    }

    public static void upgrade8to9() {
        setVersion(Database.getInstance(), 9);
    }

    public static void upgrade9to10() {
        setVersion(Database.getInstance(), 10);
    }

    public static void upgrade10to11() {
        setVersion(Database.getInstance(), 11);
    }

    /**
     * From here on each step writes to the database it is given, so the same step can serve the
     * main and the archive database.
     */
    public static void upgrade11to12(Database db) {
        setVersion(db, 12);
    }

    public static void upgrade12to13(Database db) {
        setVersion(db, 13);
    }

    public static void upgrade13to14(Database db) {
        setVersion(db, 14);
    }

    public static void upgrade14to15(Database db) {
        setVersion(db, 15);
    }

    public static void upgrade15to16(Database db) {
        setVersion(db, 16);
    }

    public static void upgrade16to17(Database db) {
        setVersion(db, 17);
    }

    public static void upgrade17to18(Database db) {
        setVersion(db, 18);
    }

    public static void upgrade18to19(Database db) {
        setVersion(db, 19);
    }

    public static void upgrade19to20(Database db) {
        setVersion(db, 20);
    }

    public static void upgrade20to21(Database db) {
        setVersion(db, 21);
    }

    public static void upgrade21to22(Database db) {
        setVersion(db, 22);
    }

    public static void upgrade22to23(Database db) {
        setVersion(db, 23);
    }

    public static void upgrade23to24(Database db) {
        setVersion(db, 24);
    }

    public static void upgrade24to25(Database db) {
        setVersion(db, 25);
    }

    public static void upgrade25to26(Database db) {
        setVersion(db, 26);
    }

    public static void upgrade26to27(Database db) {
        setVersion(db, 27);
    }

    public static void upgrade27to28(Database db) {
        setVersion(db, 28);
    }

    public static void upgrade28to29(Database db) {
        setVersion(db, 29);
    }

    public static void upgrade29to30(Database db) {
        setVersion(db, 30);
    }

    public static void upgrade30to31(Database db) {
        setVersion(db, 31);
    }

    public static void upgrade31to32(Database db) {
        setVersion(db, 32);
    }

    public static void upgrade32to33(Database db) {
        setVersion(db, 33);
    }

    public static void upgrade33to34(Database db) {
        setVersion(db, 34);
    }

    public static void upgrade34to35(Database db) {
        setVersion(db, 35);
    }

    public static void upgrade35to36(Database db) {
        setVersion(db, 36);
    }

    public static void upgrade36to37(Database db) {
        setVersion(db, 37);
    }

    public static void upgrade37to38(Database db) {
        setVersion(db, 38);
    }

    public static void upgrade38to39(Database db) {
        setVersion(db, 39);
    }

    public static void upgrade39to40(Database db) {
        setVersion(db, 40);
    }

    public static void upgrade40to41(Database db) {
        setVersion(db, 41);
    }

    public static void upgrade41to42(Database db) {
        setVersion(db, 42);
    }

    public static void upgrade42to43(Database db) {
        setVersion(db, 43);
    }

    public static void upgrade43to44(Database db) {
        setVersion(db, 44);
    }

    public static void upgrade44To45(Database db) {
        setVersion(db, 45);
    }

    public static void upgrade45To46(Database db) {
        setVersion(db, 46);
    }

    public static void upgrade46To47(Database db) {
        setVersion(db, 47);
    }

    public static void upgrade47To48(Database db) {
        setVersion(db, 48);
    }

    public static void upgrade48To49(Database db) {
        setVersion(db, 49);
    }

    public static void upgrade49To50(Database db) {
        setVersion(db, 50);
    }

    public static void upgrade50To51(Database db) {
        setVersion(db, 51);
    }

    public static void upgrate51To52(Database db) {
        setVersion(db, 52);
    }

    public static void upgrate52To53(Database db) {
        setVersion(db, 53);
    }

    public static void upgrate53To54(Database db) {
        setVersion(db, 54);
    }

    public static void upgrate54To55(Database db) {
        setVersion(db, 55);
    }

    public static void upgrade55To56(Database db) {
        setVersion(db, 56);
    }

    public static void upgrade56To57(Database db) {
        setVersion(db, 57);
    }

    public static void upgrade57To58(Database db) {
        setVersion(db, 58);
    }

    public static void upgrade58To59(Database db) {
        setVersion(db, 59);
    }

    public static void upgrade59To60(Database db) {
        setVersion(db, 60);
    }

    public static void upgrade60To61(Database db) {
        setVersion(db, 61);
    }

    /**
     * The last step that can run while versions does not exist; on such a database its setVersion
     * updates the legacy "version" table.
     */
    public static void upgrade61To62(Database db) {
        setVersion(db, 62);
    }

    /**
     * Version 63 keeps the versions in the versions table (the 'db' row and the 'app' row of the
     * program) and the upgrade lock in the upgrade table; a database without them gets them here,
     * its version taken over from the legacy version table.
     */
    public static void upgrade62To63(Database db) {
        // Both checks go through tableExists, so a database that already has either table is left
        // as it is and the step can run again.
        try (Statement st = db.getConnection().createStatement()) {
            if (!tableExists(db, "versions")) {
                st.execute("CREATE TABLE versions (type varchar(10) NOT NULL, version bigint NOT NULL)");
            }
            if (!tableExists(db, "upgrade")) {
                st.execute("CREATE TABLE upgrade (app_random_id varchar(64) NOT NULL, start_time timestamp)");
            }
        } catch (SQLException ex) {
            // A failed CREATE does not stop the step: setVersion still runs and writes 63 wherever
            // its own table check sends it.
            Log.getLogger().log(Level.SEVERE, "upgrade62To63", ex);
        }
        // Trace for a database at 62 with no versions table: the CREATE above adds versions empty,
        // setVersion's UPDATE changes 0 rows, and its INSERT adds ('db', 63).
        setVersion(db, 63);
    }

    /**
     * Stores the schema version of the database: the 'db' row of versions, or the legacy version
     * table while versions does not exist.
     */
    private static void setVersion(Database db, int version) {
        // The table check is made on each call rather than once, because step 63 creates versions
        // in the middle of the sequence.
        try {
            if (tableExists(db, "versions")) {
                // A pattern without wildcards, so LIKE picks the 'db' row; an update count of 0
                // means the row is missing and the INSERT below adds it.
                if (update(db, "UPDATE versions SET version = ? WHERE type LIKE 'db'", version) == 0) {
                    update(db, "INSERT INTO versions (version, type) VALUES (?, 'db')", version);
                }
            } else {
                // No WHERE clause: every row of the legacy table gets the new version.
                update(db, "UPDATE \"version\" SET version = ?", version);
            }
            // The {0} placeholder is filled from version by java.util.logging, e.g. "Database
            // upgraded to version 12".
            Log.getLogger().log(Level.INFO, "Database upgraded to version {0}", version);
        } catch (SQLException ex) {
            // With a Throwable argument the message is not formatted, so the version is joined
            // into the text directly.
            Log.getLogger().log(Level.SEVERE, "Database upgrade to version " + version, ex);
        }
    }

    /**
     * Binds the version as the only parameter and returns the row count that setVersion tests;
     * try-with-resources closes the statement even when it fails.
     */
    private static int update(Database db, String sql, int version) throws SQLException {
        try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
            ps.setInt(1, version);
            return ps.executeUpdate();
        }
    }

    /**
     * SQLite is searched with no schema filter and PostgreSQL in schema public only; the names
     * passed are lower-case, as PostgreSQL stores unquoted names. Any row found means the table
     * exists.
     */
    private static boolean tableExists(Database db, String table) throws SQLException {
        try (ResultSet rs = db.getConnection().getMetaData().getTables(null, db.isSQLite() ? null : "public", table, null)) {
            return rs.next();
        }
    }
}
