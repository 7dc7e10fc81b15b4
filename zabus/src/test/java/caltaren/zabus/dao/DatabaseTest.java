/*
 * Exercises Database from a connected but empty database of each type. It covers how checkDatabase
 * reports each state, installDatabase, and upgradeDatabase with one backup per schema step. It
 * also covers the upgrade lock kept per program id and how the archive database is found or
 * created. The remaining checks are the interval strings used for reminders and restoring
 * PostgreSQL backups with psql. The tests write version rows and tables by hand through update to
 * force each state. The schema version 63 appears in several tests and must change together with
 * the program's schema.
 */
package caltaren.zabus.dao;

import caltaren.zabus.TestDb;
import caltaren.zabus.autoupdate.VersionChecker;
import caltaren.zabus.backup.BackupMain;
import caltaren.zabus.dao.exceptions.DatabaseExceptionCode;
import caltaren.zabus.persistence.SysOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

/**
 * Start-up checks, install and upgrade of the main database, and the archive database, on a new
 * SQLite file and on a new PostgreSQL database of the test cluster.
 */
@RunWith(Parameterized.class)
public class DatabaseTest {

    @Parameterized.Parameters(name = "{0}")
    public static Iterable<Object[]> data() {
        return TestDb.both();
    }

    private final String type;
    private boolean sqlite;
    private String name;
    private Preferences prefs;
    private File dir;
    private Database db;
    private TestDb t;

    public DatabaseTest(String type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        t = new TestDb(type);
        sqlite = t.sqlite;
        name = t.name;
        prefs = t.prefs;
        dir = t.dir;
        db = t.db;
    }

    @After
    public void tearDown() throws Exception {
        t.close();
    }

    /**
     * Returns the number of affected rows. Only the statement is closed; the connection stays open
     * in the singleton.
     */
    private int update(String sql) throws Exception {
        try (Statement st = db.getConnection().createStatement()) {
            return st.executeUpdate(sql);
        }
    }

    /**
     * Fails the test, with the SQL as the message, when the query returns no row; otherwise
     * returns the first column of the first row as a long.
     */
    private long query(String sql) throws Exception {
        try (Statement st = db.getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            assertTrue(sql, rs.next());
            return rs.getLong(1);
        }
    }

    @Test
    public void installsNewDatabaseWithAdmin() throws Exception {
        assertTrue(db.isConnected());
        // Connected but with no tables yet, so checkDatabase reports DatabaseNotExists.
        assertEquals(DatabaseState.DatabaseNotExists, db.checkDatabase());
        assertEquals(DatabaseExceptionCode.OK, db.installDatabase());
        assertEquals(DatabaseState.OK, db.checkDatabase());
        assertEquals(63, query("SELECT version FROM versions WHERE type = 'db'"));
        assertEquals(VersionChecker.getSoftwareVersionNumber().toLong(), query("SELECT version FROM versions WHERE type = 'app'"));
        // The admin password is stored as the SHA-1 hex of "admin" with the hash flag set.
        assertEquals(1, query("SELECT count(*) FROM \"user\" WHERE login = 'admin' AND password = '"
                + org.apache.commons.codec.digest.DigestUtils.sha1Hex("admin") + "' AND hash"));
    }

    @Test
    public void upgradesStampedDatabaseStepByStepWithBackups() throws Exception {
        db.installDatabase();
        // Setting the version to 50 keeps the current tables, but checkDatabase now sees an old
        // schema.
        update("UPDATE versions SET version = 50 WHERE type = 'db'");
        assertEquals(DatabaseState.DatabaseVersionError, db.checkDatabase());
        assertEquals(DatabaseExceptionCode.OK, db.upgradeDatabase());
        assertEquals(DatabaseState.OK, db.checkDatabase());
        assertEquals(63, query("SELECT version FROM versions WHERE type = 'db'"));
        // There is one backup per step, 13 in all for 51 to 63. Each name keeps the starting
        // version 50 and the step's target, for example …_backup_from_50_to_51.gz, with pg_ in
        // front on PostgreSQL.
        for (int to = 51; to <= 63; to++) {
            final String suffix = "_backup_from_50_to_" + to + ".gz";
            assertEquals(suffix, 1, dir.list((d, n) -> n.startsWith(sqlite ? "database_" : "pg_database_") && n.endsWith(suffix)).length);
        }
    }

    @Test
    public void upgradesLegacyVersionTable() throws Exception {
        db.installDatabase();
        update("DROP TABLE versions");
        update("DROP TABLE upgrade");
        // The older layout has a single "version" table holding one integer and no upgrade table,
        // and upgradeDatabase has to recognise it.
        update("CREATE TABLE \"version\" (version integer)");
        update("INSERT INTO \"version\" VALUES (40)");
        assertEquals(DatabaseState.DatabaseVersionError, db.checkDatabase());
        db.upgradeDatabase();
        assertEquals(63, query("SELECT version FROM versions WHERE type = 'db'"));
        // After the legacy upgrade, the app version row is written here, before the state check
        // that expects OK.
        db.setSoftwareVersion();
        assertEquals(DatabaseState.OK, db.checkDatabase());
    }

    @Test
    public void lockOfAnotherInstanceAndNewerProgram() throws Exception {
        db.installDatabase();
        String me = SysOptions.getInstance().getRandomId();
        // A lock row with another program's id makes the database count as locked.
        update("INSERT INTO upgrade (app_random_id) VALUES ('other')");
        assertEquals(DatabaseState.DatabaseIsLocked, db.checkDatabase());
        update("INSERT INTO upgrade (app_random_id) VALUES ('" + me + "')");
        // Only rows with this program's id are removed; the other instance's row stays, as the
        // next two asserts show.
        db.removeDatabaseLock();
        assertEquals(0, query("SELECT count(*) FROM upgrade WHERE app_random_id = '" + me + "'"));
        assertEquals(1, query("SELECT count(*) FROM upgrade WHERE app_random_id = 'other'"));
        update("DELETE FROM upgrade");
        // An app version one higher than this program's means a newer program has used the
        // database.
        update("UPDATE versions SET version = " + (VersionChecker.getSoftwareVersionNumber().toLong() + 1) + " WHERE type = 'app'");
        assertEquals(DatabaseState.DatabaseSoftwareError, db.checkDatabase());
    }

    @Test
    public void archiveDatabaseFoundOrMade() throws Exception {
        Database arch = Database.getArchInstance();
        if (sqlite) {
            // The SQLite archive file does not exist until connectToArchiveDB creates it.
            assertFalse(db.checkArchiveSqliteExists());
            DaoUtils.connectToArchiveDB(arch);
            assertTrue(db.checkArchiveSqliteExists());
        } else {
            assertFalse(db.checkArchivePostgresExists());
            // On PostgreSQL the archive is created explicitly and named main name + "_archive",
            // which TestDb.close drops.
            assertTrue(db.createArchiveDatabasePostgres(db));
            assertTrue(db.checkArchivePostgresExists());
            DaoUtils.connectToArchiveDB(arch);
            assertEquals(name + "_archive", arch.getDbName());
        }
        assertTrue(arch.isConnected() && arch.isArchive());
        assertEquals(DatabaseState.DatabaseNotExists, arch.checkDatabase());
        arch.installDatabase();
        // Setting the archive to version 61 leaves two steps, 62 and 63, so the regex below
        // expects two archive backups.
        arch.getConnection().createStatement().executeUpdate("UPDATE versions SET version = 61 WHERE type = 'db'");
        assertEquals(DatabaseState.DatabaseVersionError, arch.checkDatabase());
        arch.upgradeDatabase();
        assertEquals(DatabaseState.OK, arch.checkDatabase());
        assertEquals(2, dir.list((d, n) -> n.matches("(pg_)?database_archive_.*_backup_from_61_to_6[23].gz")).length);
    }

    @Test
    public void reminderIntervalsReadByDatabase() throws Exception {
        // Each string must be accepted by the database as an offset from now that lands more than
        // 20 days back, as a SQLite datetime modifier or a PostgreSQL interval. getInterval must
        // also parse the same string back into its type and count, for example Months and 6.
        String months = DatabaseUtils.getMonthsInterval(6);
        String weeks = DatabaseUtils.getWeeksInterval(3);
        for (String interval : new String[]{months, weeks}) {
            assertEquals(interval, 1, query(sqlite ? "SELECT count(*) FROM (SELECT datetime('now', '" + interval + "') d) WHERE d < datetime('now', '-20 days')"
                    : "SELECT count(*) FROM (SELECT now() - '" + interval + "'::interval d) x WHERE d < now() - interval '20 days'"));
        }
        assertEquals(DatabaseUtils.IntervalType.Months, DatabaseUtils.getInterval(months).getFirst());
        assertEquals(6, (int) DatabaseUtils.getInterval(months).getSecond());
        assertEquals(DatabaseUtils.IntervalType.Weeks, DatabaseUtils.getInterval(weeks).getFirst());
        assertEquals(3, (int) DatabaseUtils.getInterval(weeks).getSecond());
    }

    /**
     * A backup over JDBC and one by pg_dump both restore with psql into an empty database: tables,
     * rows and the sequences that give the next ids.
     */
    @Test
    public void postgresBackupsRestore() throws Exception {
        // Runs only on PostgreSQL and needs psql on the path.
        assumeFalse(sqlite);
        db.installDatabase();
        // The non-ASCII description checks that the text survives the dump and restore; with id 1
        // it is the first row after the restore.
        update("INSERT INTO appointment (description, userid, patientid, type) VALUES ('Ząb 11', 1, -1, 1)");
        for (boolean nativeDump : new boolean[]{false, true}) {
            // A new BackupMain is needed so the backupnative setting for this pass is read.
            TestDb.resetBackup();
            prefs.putBoolean("backupnative", nativeDump);
            File[] before = dir.listFiles();
            // The version numbers 1 to 2 and 1 to 3 only give the two passes different file names,
            // ending _to_2.gz and _to_3.gz.
            BackupMain.getInstance(SysOptions.getInstance()).doUpgradeBackup(1, nativeDump ? 3 : 2);
            File[] made = dir.listFiles((d, n) -> n.endsWith("_to_" + (nativeDump ? 3 : 2) + ".gz"));
            // Each pass must add exactly one file to the folder.
            assertEquals(before.length + 1, dir.listFiles().length);
            // The restore goes into the name that TestDb.close drops with IF EXISTS, so a failed
            // pass leaves no database behind.
            String copy = name + "_archive";
            TestDb.pgExecute("CREATE DATABASE " + copy);
            // pg.host must have the form host:port, split here into psql's -h and -p.
            String[] host = System.getProperty("pg.host").split(":");
            // With ON_ERROR_STOP psql exits non-zero at the first failed statement, so exit code 0
            // means the whole dump ran. Output is discarded so a full pipe cannot block psql.
            ProcessBuilder psql = new ProcessBuilder("psql", "-q", "-v", "ON_ERROR_STOP=1", "-h", host[0], "-p", host[1],
                    "-U", System.getProperty("pg.user"), "-d", copy).redirectOutput(ProcessBuilder.Redirect.DISCARD);
            // psql takes the password from the PGPASSWORD environment variable because it has no
            // option for it.
            psql.environment().put("PGPASSWORD", System.getProperty("pg.pass"));
            Process p = psql.start();
            // The decompressed dump is fed to psql's standard input, and closing that stream ends
            // psql's input so it can exit.
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(made[0])); OutputStream out = p.getOutputStream()) {
                in.transferTo(out);
            }
            assertEquals(0, p.waitFor());
            try (Connection c = TestDb.pg(copy); Statement st = c.createStatement()) {
                // The new row must get id 2, which shows the sequence was restored past the
                // existing row.
                st.execute("INSERT INTO appointment (description, userid, patientid, type) VALUES ('x', 1, -1, 1)");
                ResultSet rs = st.executeQuery("SELECT appointmentid, description FROM appointment ORDER BY 1");
                assertTrue(rs.next() && rs.getInt(1) == 1 && rs.getString(2).equals("Ząb 11"));
                assertTrue(rs.next() && rs.getInt(1) == 2);
            }
            TestDb.pgExecute("DROP DATABASE " + copy);
        }
    }
}
