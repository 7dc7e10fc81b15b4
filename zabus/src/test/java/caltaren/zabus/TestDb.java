/*
 * Gives each test its own database setup: a random name, a temp folder, and preferences in the
 * shared SysOptions store that point the main and archive databases either at SQLite files in that
 * folder or at a new PostgreSQL database with that name. The constructor writes the preferences
 * first. It then creates the PostgreSQL database if needed and clears the backup singleton. Only
 * after that does it connect the main Database singleton, so the connection reads the new
 * settings. Tests must call close, which disconnects both singletons and drops the PostgreSQL
 * databases.
 */
package caltaren.zabus;

import caltaren.zabus.backup.BackupMain;
import caltaren.zabus.dao.DaoUtils;
import caltaren.zabus.dao.Database;
import caltaren.zabus.persistence.SysOptions;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.UUID;
import java.util.prefs.Preferences;

/**
 * Settings pointing at a new SQLite file or a new PostgreSQL database of the test cluster, with the
 * main database connected.
 */
public class TestDb {

    public final boolean sqlite;
    /**
     * The prefix plus 12 lower-case hex characters of a random UUID with the dashes removed. The
     * name has only letters, digits and underscores, so it works unquoted in CREATE DATABASE and
     * as a folder prefix, and it differs between runs.
     */
    public final String name = "zabus_t_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    public final Preferences prefs = SysOptions.getInstance().getPrefs();
    public final File dir;
    public final Database db = Database.getInstance();

    /** Parameters of a test run on both databases. */
    public static Iterable<Object[]> both() {
        return Arrays.asList(new Object[][]{{"sqlite"}, {"postgres"}});
    }

    public TestDb(String type) throws Exception {
        sqlite = type.equals("sqlite");
        // A fresh random id per test; DatabaseTest compares it with app_random_id rows of the
        // upgrade table.
        SysOptions.getInstance().makeRandomId();
        dir = Files.createTempDirectory(name).toFile();
        prefs.put("backuppath", dir.getPath());
        prefs.putBoolean("backupnative", false);
        prefs.putInt("dbtype", sqlite ? SysOptions.DBTYPE_SQLITE : SysOptions.DBTYPE_POSGRES);
        prefs.put("sqlitefilename", new File(dir, "database.db").getPath());
        prefs.put("archivesqlitefilename", new File(dir, "archive_database.db").getPath());
        prefs.put("postgreshost", System.getProperty("pg.host"));
        prefs.put("postgresuser", System.getProperty("pg.user"));
        prefs.put("postgrespass", System.getProperty("pg.pass"));
        prefs.put("postgresdatabase", name);
        // With this key removed, the archive database name is left to the program. DatabaseTest
        // expects name + "_archive", which is what close drops.
        prefs.remove("archivepostgresdatabase");
        if (!sqlite) {
            // The statement runs through the "postgres" maintenance database, since the new
            // database does not exist yet.
            pgExecute("CREATE DATABASE " + name);
        }
        resetBackup();
        // This is the last step, so the connection picks up every setting written above.
        DaoUtils.connectToDB(db);
    }

    /** BackupMain keeps the backup of the first database it was asked for. */
    public static void resetBackup() throws Exception {
        // Setting the static instance field to null by reflection makes the next
        // BackupMain.getInstance build a new object that reads the current preferences.
        java.lang.reflect.Field backup = BackupMain.class.getDeclaredField("instance");
        backup.setAccessible(true);
        backup.set(null, null);
    }

    public static Connection pg(String database) throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://" + System.getProperty("pg.host") + "/" + database,
                System.getProperty("pg.user"), System.getProperty("pg.pass"));
    }

    public static void pgExecute(String sql) throws Exception {
        try (Connection c = pg("postgres"); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    /** Closes both connections and drops the PostgreSQL databases. */
    public void close() throws Exception {
        db.closeConnection();
        // The archive singleton is closed as well. PostgreSQL refuses to drop a database that
        // still has open connections.
        Database.getArchInstance().closeConnection();
        if (!sqlite) {
            // IF EXISTS is used because only tests that use the archive create this database.
            pgExecute("DROP DATABASE IF EXISTS " + name + "_archive");
            pgExecute("DROP DATABASE " + name);
        }
    }
}
