/*
 * Wraps one JDBC connection to either a SQLite file or a PostgreSQL server and manages the schema
 * of the database behind it. Two lazily created static objects, one for the main database and one
 * for the archive, run the same code; in this class the archive flag only changes log text and
 * which backup call is made. A caller opens a connection with createSQLite or createPostgreSQL,
 * then calls checkDatabase, which tests the upgrade lock, the stored database and application
 * versions, and finally compares existing tables with a bundled list. Based on the returned state
 * the caller can install, reinstall or upgrade. Install and drop scripts are bundled .sql
 * resources whose statements are separated by blank lines and run one at a time.
 * checkDatabaseVersion stores the version that upgradeDatabase later relies on, so it must run
 * first.
 */
package caltaren.zabus.dao;

import caltaren.zabus.autoupdate.VersionChecker;
import caltaren.zabus.backup.BackupMain;
import caltaren.zabus.dao.exceptions.DatabaseExceptionCode;
import caltaren.zabus.utils.SoftwareVersion;
import caltaren.zabus.utils.logging.Log;
import caltaren.zabus.view.ZabusControler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.Driver;
import org.sqlite.Function;

/**
 * The constructor is protected, so code outside the package and subclasses gets objects only
 * through getInstance and getArchInstance, and each of these keeps its own connection and
 * settings.
 */
public class Database {

    /**
     * Timestamp format locale shared to all database. eg. pl
     */
    public static final String timestampFormatLocal = "pl";
    /**
     * Timestamp format shared to all database. eg: yyyy-MM-dd HH:mm:ss
     */
    public static final String timestampFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * A new SimpleDateFormat is built on every call because that class keeps mutable parsing
     * state. Returning a fresh object means callers never share one. The pattern uses a four-digit
     * year and a 24-hour clock.
     */
    public static DateFormat getTimestampFormat() {
        return new SimpleDateFormat(timestampFormat, new Locale(timestampFormatLocal));
    }

    /**
     * Date format locale shared to all database. eg. pl
     */
    public static final String dateFormalLocale = "pl";
    /**
     * Date format shared to all database. eg: yyyy-MM-dd
     */
    public static final String dateFormat = "yyyy-MM-dd";

    /**
     * Builds a fresh formatter each time, for the same reason as getTimestampFormat. It has no
     * time part, so parsing a value that also holds a time reads only the leading date.
     */
    public static DateFormat getDateFormat() {
        return new SimpleDateFormat(dateFormat, new Locale(dateFormalLocale));
    }

    /**
     * Main database object. It stays null until the first getInstance call and is then reused on
     * every later call.
     */
    protected static Database instance = null;
    /**
     * Archive database object, separate from the main one, so both connections can be open at the
     * same time.
     */
    protected static Database archInstance = null;
    /**
     * Null before a connect call and again after closeConnection. isConnected treats null as not
     * connected.
     */
    protected Connection conn = null;
    /**
     * Set to true only by a successful createSQLite, and reset by createPostgreSQL and
     * closeConnection. It chooses which bundled script files and which metadata schema filter are
     * used.
     */
    protected boolean sqlite = false;
    /**
     * Set only by createPostgreSQL, before the login attempt, so it keeps its value even when
     * login fails.
     */
    protected String dbName = null;
    /**
     * Set only after createSQLite has opened the file and registered its functions.
     */
    protected String dbFile = null;
    /**
     * -1 until checkDatabaseVersion reads a version row. upgradeDatabase compares it against each
     * step's threshold.
     */
    protected int dbVersion = -1;
    protected String dbHost = null;

/** Database queries **/
    protected static final String checkDatabaseVersionQuery = "SELECT version FROM \"versions\" WHERE type LIKE 'db';";
    /**
     * Fallback query for the older layout with a single-column version table. It is used when no
     * "versions" table exists.
     */
    protected static final String checkDatabaseVersionQueryOld = "SELECT version FROM \"version\";";
    /**
     * Reads the version of the application that last recorded itself in the database, as written
     * by setSoftwareVersion.
     */
    protected static final String checkSoftwareVersionQuery = "SELECT version FROM \"versions\" WHERE type LIKE 'app';";
    /**
     * Asks the PostgreSQL catalog how many databases have the name bound to the ? parameter. A
     * count of 1 means it exists.
     */
    protected static final String checkArchvieDatabaseQuery="select count(*) from pg_catalog.pg_database where datname = ?;";
    /**
     * The %s is filled by String.format with the configured archive name. It is a database
     * identifier, not a value, so it cannot be bound as a ? parameter.
     */
    protected static final String createArchiveDatabasePostgresQuery="CREATE DATABASE %s "+
"ENCODING = 'UTF8' LC_COLLATE = 'pl_PL.UTF-8' LC_CTYPE = 'pl_PL.UTF-8'";
    
    /**
     * Reads the owner id of the upgrade lock. checkDatabaseIsLocked compares it with this
     * instance's random id.
     */
    protected static final String checkDbIsLockedQuery = "SELECT app_random_id, start_time FROM upgrade;";

    /**
     * Deletes only the lock rows whose owner matches the bound id, so a lock held by another
     * instance stays.
     */
    protected static final String removeDbLockQuery = "DELETE FROM upgrade WHERE app_random_id LIKE ?;";

    /**
     * Together with the insert below, this replaces the stored application version, so the table
     * ends up with one 'app' row.
     */
    protected static final String deleteSoftwareVersionQuery = "DELETE FROM \"versions\" WHERE type LIKE 'app';";

    protected static final String insertSoftwareVersionQuery = "INSERT INTO \"versions\" (type, version) VALUES ('app', ?);";

/** ********* **/
    protected static final Logger logger = Log.getLogger();

    /**
     * Changed only through the package-private setArchive. It affects log wording and the
     * three-argument backup calls in upgradeDatabase.
     */
    private boolean isArchive = false;

    protected Database() {
    }

    /**
     * Returns main database instance.
     * @return database instance, created on first call.
     */
    public static Database getInstance() {
        // The object is created lazily without opening anything. A connect method must be called
        // before any query.
        if(instance == null) {
            instance = new Database();
        }
        return instance;
    }

    /**
     * Returns archive database instance. IT IS CALLER RESPONSIBILITY TO CLEANUP CONNECTION.
     * @return instance of archive database, created on first call.
     */
    public static Database getArchInstance() {
        // Kept separate from the main object so both databases can be handled at the same time
        // through different connections.
        if(archInstance == null) {
            archInstance = new Database();
        }
        return archInstance;
    }


    /**
     * True from a successful createSQLite until closeConnection or createPostgreSQL resets it.
     */
    public boolean isSQLite() {
        return this.sqlite;
    }

    /**
     * Checks if database is connected.
     * @return true, if there is connection to database otherwise false.
     */
    public boolean isConnected() {
        // A null connection means none was opened, or closeConnection has already run.
        if(this.conn == null)
            return false;
        try {
            // isClosed also reports a connection that was closed directly through getConnection().
            return !this.conn.isClosed();
        } catch (SQLException ex) {
            // A failure while checking is logged and reported as not connected.
            logger.log(Level.SEVERE, null, ex);
            return false;
        }
    }
    /**
     * Create connection to sqlite database.
     * Don't forget to call  {@link #closeConnection()  } to free resource.
     * @param fileName Filename of sqlite database.
     * @return result of operation.
     */
    public DatabaseExceptionCode createSQLite(String fileName) {
        try {
            // Loads the SQLite driver class so that DriverManager can resolve the jdbc:sqlite URL.
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection("jdbc:sqlite:/"+ fileName);
            // With autocommit on, each statement is saved at once until beginTransaction turns it
            // off.
            conn.setAutoCommit(true);
            // Replaces SQLite's built-in lower, which changes only ASCII letters. Java's
            // toLowerCase also handles non-ASCII letters such as Polish ones. A NULL argument
            // returns an empty string instead of NULL, so lower(NULL) = '' is true.
            Function.create(conn, "lower", new Function() {
            @Override
            protected void xFunc() throws SQLException {
              if(value_text(0) == null) result("");
              else result(value_text(0).toLowerCase());
            }
          });
            // Same replacement for upper: Unicode-aware case mapping, and NULL becomes an empty
            // string.
            Function.create(conn, "upper", new Function() {
            @Override
            protected void xFunc() throws SQLException {
              if(value_text(0) == null) result("");
              else result(value_text(0).toUpperCase());
            }
          });
            // These fields are set only after the connection and both functions succeeded. A
            // failure leaves the sqlite flag and dbFile unchanged.
            this.sqlite = true;
            this.dbFile = fileName;
        } catch(Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            // Any failure, including a missing driver class, is reported as CannotOpenFile after
            // logging.
            return DatabaseExceptionCode.CannotOpenFile;
        }
        return DatabaseExceptionCode.OK;
    }
    /**
     * Create connection to postgresssql database.
     * Don't forget to call  {@link #closeConnection()  } to free resource.
     * @param host host of database to connect.
     * @param user user to login to database.
     * @param password - password to authenticate user.
     * @param database database to connect.
     * @return DatabaseExceptionCode.OK when connection successfully created.
     */
    public DatabaseExceptionCode createPostgreSQL(String host, String user, String password, String database, boolean ssl, String applicationName) {
        // The sqlite flag is cleared first, so the scripts and metadata queries target PostgreSQL
        // even if this connection attempt fails.
        this.sqlite = false;
        this.dbName = database;
        this.dbHost = host;
        try {
            // Registers the PostgreSQL driver explicitly instead of relying on driver discovery.
            DriverManager.registerDriver(new Driver());
            Properties props = new Properties();
            props.setProperty("user", user);
            props.setProperty("password", password);
            // The ssl property is added only when requested, so the driver default applies
            // otherwise.
            if(ssl) {
                props.setProperty("ssl", "true");
            }
            // The server-side application name carries the same random id that the upgrade lock
            // stores, so this session can be matched to a lock row.
            props.setProperty("ApplicationName",applicationName+" "+ZabusControler.getSysOptions().getRandomId());
            this.conn = DriverManager.getConnection("jdbc:postgresql://"+ host + "/" + database, props);
        } catch(Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            // Every failure, including an unreachable host or a missing database, is reported as
            // LoginIncorrect.
            return DatabaseExceptionCode.LoginIncorrect;
        }

        return DatabaseExceptionCode.OK;
    }
    /**
     * Checks if the database is locked by another application instance.
     * @return true if the upgrade lock belongs to another application instance.
     */
    public boolean checkDatabaseIsLocked() throws SQLException {
        // Stays false for an empty database and for one without an upgrade table.
        boolean ret = false;
        /* Check if a database is empty.                  *
         * An empty database is never treated as locked.  */

        ResultSet tables = this.getDatabaseTablesResultSet();
        // Any table at all means the database is not empty.
        if (tables.next()) {
            // Databases without an upgrade table are never reported as locked.
            if (checkIfTableExistsInDatabase("upgrade")) {
                PreparedStatement ps = this.getConnection().prepareStatement(checkDbIsLockedQuery);
                ResultSet rs = ps.executeQuery();
                // Only the first lock row is examined. No row at all means unlocked.
                if (rs.next()) {
                    // A lock row holding this instance's own id is not a lock against it. Only
                    // another id returns true.
                    if (!rs.getString("app_random_id").equals(ZabusControler.getSysOptions().getRandomId())) {
                        ret = true;
                    }
                }
                rs.close();
                ps.close();
            } else
                ret = false;
        } 
        tables.close();
        return ret;
    }

    /**
     * Removes the database lock held by this application instance.
     */
    public void removeDatabaseLock() throws SQLException {
        // Removes only this instance's lock rows. It does not check whether any existed.
        PreparedStatement ps = this.getConnection().prepareStatement(removeDbLockQuery);
        ps.setString(1, ZabusControler.getSysOptions().getRandomId());
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Check if the database version is supported by the software.
     * @return false if the database version is older than required or unknown, otherwise true (also for an empty database).
     */
    public boolean checkDatabaseVersion() throws SQLException {
        // Starts as true so that an empty database passes without a version query.
        boolean ret = true;
        // The old-layout query is the default until a "versions" table is found.
        String sql = checkDatabaseVersionQueryOld;
        /* Check if a database is empty.                  *
         * We do not test database version in the case it *
         * is an empty database.                          */
        ResultSet tables = this.getDatabaseTablesResultSet();
        // The table cursor is closed in both branches before any further metadata query runs on
        // the connection.
        if (tables.next()) {
            tables.close();
            // With the new "versions" table present, the row whose type is 'db' is read instead.
            if (checkIfTableExistsInDatabase("versions")) {
                sql = checkDatabaseVersionQuery;
            }
        } else {
            tables.close();
            // An empty database is accepted so that it can be installed.
            return true;
        }
        PreparedStatement ps = this.getConnection().prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            
            // Stored for upgradeDatabase, which chooses its first step from this value.
            this.dbVersion = rs.getInt("version");
            /* Newer database versions are accepted,  *
             * only older ones are rejected.          */
            if ((this.dbVersion < VersionChecker.getDatabaseVersionNumber())) {
                // For example, if the required version is 45, a stored 40 returns false and a
                // stored 50 returns true.
                ret = false;
            }
        } else {
            // A version table with no row counts as unsupported.
            ret = false;
        }
        rs.close();
        ps.close();
        return ret;
    }
     /** Set software version  **/
    public void setSoftwareVersion() throws SQLException {
        // Delete then insert, each committed separately while autocommit is on, leaves one 'app'
        // row holding the running version.
        PreparedStatement ps = this.getConnection().prepareStatement(deleteSoftwareVersionQuery);
        ps.executeUpdate();
        ps.close();
        ps = this.getConnection().prepareStatement(insertSoftwareVersionQuery);
        // The version is stored as a long through toLong. checkSoftwareVersion reads it back with
        // fromLong and compares the results.
        ps.setLong(1, VersionChecker.getSoftwareVersionNumber().toLong());
        ps.executeUpdate();
        ps.close();
    }
    /**
     * Get the newest software version which works with the database.
     * @return false if software is older than newest otherwise true.
     */
    public boolean checkSoftwareVersion() throws SQLException {
        boolean ret = true;
        /* In case table versions doesnt exist          *
         * eg. newly installed we accept connection,    *
         * and setSoftwareVersion is possible to call   */
        if (!checkIfTableExistsInDatabase("versions")) {
            // A missing "versions" table, as in a fresh database, is accepted so that
            // setSoftwareVersion can record the version later.
            return true;
        }
        PreparedStatement ps = this.getConnection().prepareStatement(checkSoftwareVersionQuery);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            // Rebuilds the stored version from its long form so it can be compared with the
            // running software.
            SoftwareVersion appversion = SoftwareVersion.fromLong(rs.getLong("version"));
            // Rejects the connection only when the stored version is newer than the running one,
            // meaning a newer application has already used this database. An equal or older stored
            // version passes.
            if (appversion.compareTo(VersionChecker.getSoftwareVersionNumber()) > 0) {
                ret = false;
            }
        } else {
            // A "versions" table without an 'app' row is rejected.
            ret = false;
        }
        ps.close();
        return  ret;
    }

    /**
     * Check main database status.
     * @return database status.
     */
    public DatabaseState checkDatabase() {
        // Check if the database is locked by another application instance.

        try {
            // The lock is checked first, so a locked database is reported before any version
            // result.
            if (checkDatabaseIsLocked()) {
                return DatabaseState.DatabaseIsLocked;
            }

            // Also fills dbVersion, which a later upgradeDatabase call needs.
            if(!checkDatabaseVersion()) {
                return DatabaseState.DatabaseVersionError;
            }
            if(!checkSoftwareVersion()) {
                return DatabaseState.DatabaseSoftwareError;
            }
        }  catch (SQLException ex) {
            // An SQL error in these checks is only printed, and the table comparison below still
            // runs.
            System.out.println("checkDatabase : "+ex.getMessage());
        }

        BufferedReader reader;
        // The expected-table list matches the connected backend.
        if(this.sqlite)
            reader = new BufferedReader(new InputStreamReader(Database.class.getResourceAsStream("dbfiles/sqlite_check.sql")));
        else
            reader = new BufferedReader(new InputStreamReader(Database.class.getResourceAsStream("dbfiles/postgres_check.sql")));


        // Table names are lowercased so the comparison does not depend on how each backend reports
        // case.
        Set<String> set = new HashSet<>();
        // try-with-resources on the existing reader closes the bundled resource on every exit
        // path, including the early returns.
        try (reader) {
            ResultSet rs = this.getDatabaseTablesResultSet();
            while(rs.next()) {
                set.add(rs.getString("TABLE_NAME").toLowerCase());
            }
            rs.close();
            int goodTableCount = 0;
            int badTableCount = 0;
            String line;
            // Each line of the check file names one required table. A blank line matches no table,
            // so it counts as missing.
            while((line = reader.readLine()) != null) {
                if(set.contains(line.trim().toLowerCase())) {
                    goodTableCount++;
                } else {
                    badTableCount++;
                }
            }
            // With 10 names listed: 10 found gives OK, 0 found gives DatabaseNotExists, and 7
            // found gives DatabaseError. Tables not in the list are ignored.
            if(goodTableCount > 0 && badTableCount == 0)
                return DatabaseState.OK;
            else if(goodTableCount == 0)
                return DatabaseState.DatabaseNotExists;
            else
                return DatabaseState.DatabaseError;

        } catch (IOException ex) {
            System.out.println("IOException in checkDatabase : "+ex.getMessage());
        } catch (SQLException ex) {
            System.out.println("SQLException in checkDatabase : "+ex.getMessage());
        }
        // Reached only after an IO or SQL error in the table comparison.
        return DatabaseState.DatabaseNotExists;
    }

    /**
     * Installs database with static structure (no data).
     * @return result of installation.
     */
    public DatabaseExceptionCode installDatabase() {
        BufferedReader reader;
        if(this.sqlite)
            reader = new BufferedReader(new InputStreamReader(Database.class.getResourceAsStream("dbfiles/sqlite.sql")));
        else
            reader = new BufferedReader(new InputStreamReader(Database.class.getResourceAsStream("dbfiles/postgres.sql")));

        // Collects the lines of one statement until a blank line ends it.
        StringBuilder sqlcode = new StringBuilder();
        // Remembers any failed statement so the final result can report it after all statements
        // have been tried.
        boolean failed = false;
        try (reader) {
            String line;
            while((line = reader.readLine()) != null) {
                // A blank line runs the collected statement. A statement not followed by a blank
                // line before the end of the file is never run.
                if(line.trim().length() == 0) {
                    PreparedStatement ps;
                    // A failing statement is logged and installation goes on with the next one;
                    // the method then returns CannotOpenFile, as it does for a read error.
                    try {
                        ps = this.conn.prepareStatement(sqlcode.toString());
                        ps.execute();
                        ps.close();
                    } catch (SQLException ex) {
                        failed = true;
                        Logger.getLogger(Database.class.getName()).log(Level.SEVERE, (isArchive()?"Archive":"Main")+" database - "+"installDatabase : "+ex.getMessage()+"\nCode: " + sqlcode.toString(), ex);
                    }
                    // The buffer is cleared whether or not the statement succeeded, so a failed
                    // statement is not merged into the next one.
                    sqlcode.setLength(0);

                } else {
                    // Lines are joined with CRLF, so multi-line statements keep their line breaks.
                    sqlcode.append(line).append("\r\n");
                }
            }
                // The software version is recorded after every statement has been tried, even when
                // some failed.
                try {
                    this.setSoftwareVersion();
                } catch (SQLException ex) {
                    Logger.getLogger(Database.class.getName()).log(Level.SEVERE, (isArchive()?"Archive":"Main")+" database - "+"installDatabase setVersion: "+ex.getMessage()+"\nCode: " + sqlcode.toString(), ex);
                }
            
        } catch (IOException ex) {
            Logger.getLogger(Database.class.getName()).log(Level.SEVERE, (isArchive()?"Archive":"Main")+" database - "+ex.getMessage()+"\nCode: " + sqlcode.toString(), ex);
            // A read error stops installation. Statements already run stay in the database.
            return DatabaseExceptionCode.CannotOpenFile;
        }
        return failed ? DatabaseExceptionCode.CannotOpenFile : DatabaseExceptionCode.OK;
    }

    /**
     * drop existing database.
     * @return  result of reinstalling of database.
     */
    public DatabaseExceptionCode reinstallDatabase() {
        // dropDatabase reports nothing, so installDatabase runs even if some drops failed.
        this.dropDatabase();
        return this.installDatabase();
    }

    /**
     * drops all structure from database.
     */
    protected void dropDatabase() {
        BufferedReader reader;
        if(this.sqlite)
            reader = new BufferedReader(new InputStreamReader(Database.class.getResourceAsStream("dbfiles/sqlite_drop.sql")));
        else
            reader = new BufferedReader(new InputStreamReader(Database.class.getResourceAsStream("dbfiles/postgres_drop.sql")));

        StringBuilder sqlcode = new StringBuilder();
        // Counts file lines so a failing statement can be reported by the blank line that ended
        // it.
        int lineNr = 0;
        try (reader) {
            String line;
            while((line = reader.readLine()) != null) {
                lineNr++;
                // Uses the same blank-line statement separation as installDatabase, with the same
                // need for a trailing blank line.
                if(line.trim().length() == 0) {
                    PreparedStatement ps;
                    try {
                        ps = this.conn.prepareStatement(sqlcode.toString());
                        ps.execute();
                        ps.close();
                    } catch (SQLException ex) {
                        // A failed drop, for example on an object that does not exist, is printed
                        // and the next statement still runs.
                        System.out.println("Line "+lineNr+":"+ex.getMessage());
                    }
                    // The buffer is cleared after every attempt so a failed drop does not carry
                    // over into the next statement.
                    sqlcode.setLength(0);

                } else {
                    sqlcode.append(line).append("\r\n");
                }
            }
        } catch (IOException ex) {
            // ignored
        }
    }

    /**
     * Upgrades the database step by step from its current version, making a backup before each step.
     */
    public DatabaseExceptionCode upgradeDatabase() {
        // The backup helper is built from the current system options and used before every step
        // below.
        BackupMain backup=BackupMain.getInstance(ZabusControler.getSysOptions());

        // This method never changes dbVersion itself, so a database at version N runs every step
        // from N to N+1 up to 63, in order. For example, at 60 it runs 60→61, 61→62 and 62→63,
        // each preceded by a backup. dbVersion must have been read by checkDatabaseVersion first.
        // At -1 every step runs, and at 63 or above none does.
        if (dbVersion <= 7) {
            // The backup gets the current version and the target version of this step, and runs
            // before the step changes anything.
            backup.doUpgradeBackup(dbVersion,8);
            DatabaseUpgrade.upgrade7to8();
        }
        if (dbVersion <= 8) {
            backup.doUpgradeBackup(dbVersion,9);
            DatabaseUpgrade.upgrade8to9();
        }
        if (dbVersion <=9)
        { backup.doUpgradeBackup(dbVersion,10);
          DatabaseUpgrade.upgrade9to10();
        }
        if (dbVersion <=10)
        { backup.doUpgradeBackup(dbVersion,11);
          DatabaseUpgrade.upgrade10to11();
        }
        if (dbVersion <=11)
        { backup.doUpgradeBackup(dbVersion,12);
          // From here on each step receives this object, so it works through this database's
          // connection.
          DatabaseUpgrade.upgrade11to12(this);
        }
        if (dbVersion <=12)
        { backup.doUpgradeBackup(dbVersion,13);
          DatabaseUpgrade.upgrade12to13(this);
        }
        if (dbVersion <=13)
        { backup.doUpgradeBackup(dbVersion,14);
          DatabaseUpgrade.upgrade13to14(this);
        }
        if (dbVersion <=14)
        { backup.doUpgradeBackup(dbVersion,15);
          DatabaseUpgrade.upgrade14to15(this);

        }
        if (dbVersion <=15)
        { backup.doUpgradeBackup(dbVersion,16);
          DatabaseUpgrade.upgrade15to16(this);

        }
        if (dbVersion <=16)
        { backup.doUpgradeBackup(dbVersion,17);
          DatabaseUpgrade.upgrade16to17(this);
        }
        if (dbVersion <=17)
        { backup.doUpgradeBackup(dbVersion,18);
          DatabaseUpgrade.upgrade17to18(this);
        }
        if (dbVersion <=18)
        { backup.doUpgradeBackup(dbVersion,19);
          DatabaseUpgrade.upgrade18to19(this);
        }
        if (dbVersion <=19)
        { backup.doUpgradeBackup(dbVersion,20);
          DatabaseUpgrade.upgrade19to20(this);
         }
        if (dbVersion <=20)
        { backup.doUpgradeBackup(dbVersion,21);
          DatabaseUpgrade.upgrade20to21(this);
         }
        if (dbVersion <=21)
        { backup.doUpgradeBackup(dbVersion,22);
          DatabaseUpgrade.upgrade21to22(this);
         }
        if (dbVersion <=22)
        { backup.doUpgradeBackup(dbVersion,23);
          DatabaseUpgrade.upgrade22to23(this);
         }
        if (dbVersion <=23)
        { backup.doUpgradeBackup(dbVersion,24);
          DatabaseUpgrade.upgrade23to24(this);
        }
        if (dbVersion <=24)
        { backup.doUpgradeBackup(dbVersion,25);
          DatabaseUpgrade.upgrade24to25(this);
        }
        if (dbVersion <=25)
        { backup.doUpgradeBackup(dbVersion,26);
          DatabaseUpgrade.upgrade25to26(this);
        }
        if (dbVersion <=26)
        { backup.doUpgradeBackup(dbVersion,27);
          DatabaseUpgrade.upgrade26to27(this);
         }
        if (dbVersion <=27)
        { backup.doUpgradeBackup(dbVersion,28);
          DatabaseUpgrade.upgrade27to28(this);
         }
        if (dbVersion <=28)
        { backup.doUpgradeBackup(dbVersion,29);
          DatabaseUpgrade.upgrade28to29(this);
         }
        if (dbVersion <=29)
        { backup.doUpgradeBackup(dbVersion,30);
          DatabaseUpgrade.upgrade29to30(this);
        }
        if (dbVersion <=30)
        { backup.doUpgradeBackup(dbVersion,31);
          DatabaseUpgrade.upgrade30to31(this);
         }
        if (dbVersion <=31)
        { backup.doUpgradeBackup(dbVersion,32);
          DatabaseUpgrade.upgrade31to32(this);
         }
        if (dbVersion <=32)
        { backup.doUpgradeBackup(dbVersion,33);
          DatabaseUpgrade.upgrade32to33(this);
         }
        if (dbVersion <=33)
        { backup.doUpgradeBackup(dbVersion,34);
          DatabaseUpgrade.upgrade33to34(this);
          
        }
        // From this step on, the archive flag is passed to the backup as well, so main and archive
        // backups are handled separately.
        if (dbVersion <=34)
        { backup.doUpgradeBackup(dbVersion,35,isArchive());
          DatabaseUpgrade.upgrade34to35(this);
        }
        if (dbVersion <=35)
        { backup.doUpgradeBackup(dbVersion,36,isArchive());
          DatabaseUpgrade.upgrade35to36(this);
        }

        if (dbVersion <=36)
        { backup.doUpgradeBackup(dbVersion,37,isArchive());
          DatabaseUpgrade.upgrade36to37(this);
        }
        if (dbVersion <=37)
        { backup.doUpgradeBackup(dbVersion,38,isArchive());
          DatabaseUpgrade.upgrade37to38(this);
        }
        if (dbVersion <=38)
        {
          backup.doUpgradeBackup(dbVersion,39,isArchive());

          DatabaseUpgrade.upgrade38to39(this);


        }
        if (dbVersion <=39)
        {
            backup.doUpgradeBackup(dbVersion,40,isArchive());
            
          DatabaseUpgrade.upgrade39to40(this);


        }
        if (dbVersion <=40)
        {
            backup.doUpgradeBackup(dbVersion,41,isArchive());
          DatabaseUpgrade.upgrade40to41(this);


        }
        if (dbVersion <=41)
        {
            backup.doUpgradeBackup(dbVersion,42,isArchive());
          DatabaseUpgrade.upgrade41to42(this);
          
        }
        if (dbVersion <=42)
        {
            backup.doUpgradeBackup(dbVersion,43,isArchive());
          DatabaseUpgrade.upgrade42to43(this);


        }
        if (dbVersion <=43)
        {               backup.doUpgradeBackup(dbVersion,44,isArchive());

          DatabaseUpgrade.upgrade43to44(this);

        }
        if (dbVersion <=44)
        {
             backup.doUpgradeBackup(dbVersion,45,isArchive());
          DatabaseUpgrade.upgrade44To45(this);

        }
      if (dbVersion <=45)
        {
               backup.doUpgradeBackup(dbVersion,46,isArchive());
          DatabaseUpgrade.upgrade45To46(this);

        }
      if (dbVersion <=46)
        {
               backup.doUpgradeBackup(dbVersion,47,isArchive());
          DatabaseUpgrade.upgrade46To47(this);
         
        }
      
      if (dbVersion <=47)
        {
             backup.doUpgradeBackup(dbVersion,48,isArchive());
          DatabaseUpgrade.upgrade47To48(this);
          
        }
       
       if (dbVersion <=48)
        {
             backup.doUpgradeBackup(dbVersion,49,isArchive());
          DatabaseUpgrade.upgrade48To49(this);
          
        }
       
       if(dbVersion <=49)
            {  backup.doUpgradeBackup(dbVersion,50,isArchive());
            DatabaseUpgrade.upgrade49To50(this);
             
            }
       
      if(dbVersion <=50)
            {  backup.doUpgradeBackup(dbVersion,51,isArchive());
            DatabaseUpgrade.upgrade50To51(this);
             
            }
      if (dbVersion <=51)
        {
             backup.doUpgradeBackup(dbVersion,52,isArchive());
          DatabaseUpgrade.upgrate51To52(this);
        
        }
      if (dbVersion <=52)
        {
             backup.doUpgradeBackup(dbVersion,53,isArchive());
          DatabaseUpgrade.upgrate52To53(this);
           
        }
      if(dbVersion <=53)
            {  backup.doUpgradeBackup(dbVersion,54,isArchive());
            DatabaseUpgrade.upgrate53To54(this);
             
            }
      if(dbVersion <=54)
            {  backup.doUpgradeBackup(dbVersion,55,isArchive());
            DatabaseUpgrade.upgrate54To55(this);
          
            }
      if(dbVersion <=55)
            {  backup.doUpgradeBackup(dbVersion,56,isArchive());
            DatabaseUpgrade.upgrade55To56(this);
          
            }
      if(dbVersion <=56)
            {  backup.doUpgradeBackup(dbVersion,57,isArchive());
            DatabaseUpgrade.upgrade56To57(this);
         
            }
      if(dbVersion <=57)
            {  backup.doUpgradeBackup(dbVersion,58,isArchive());
            DatabaseUpgrade.upgrade57To58(this);
          
            }
     if(dbVersion <=58)
            {  backup.doUpgradeBackup(dbVersion,59,isArchive());
            DatabaseUpgrade.upgrade58To59(this);
          
            }
     if(dbVersion <=59)
            {  backup.doUpgradeBackup(dbVersion,60,isArchive());
            DatabaseUpgrade.upgrade59To60(this);
          
            }
     if(dbVersion <=60)
            {  backup.doUpgradeBackup(dbVersion,61,isArchive());
            DatabaseUpgrade.upgrade60To61(this);
           
            }
     if(dbVersion <=61)
            {  backup.doUpgradeBackup(dbVersion,62,isArchive());
            DatabaseUpgrade.upgrade61To62(this);
           
            }
      if(dbVersion <= 62){
       backup.doUpgradeBackup(dbVersion,63,isArchive());
       DatabaseUpgrade.upgrade62To63(this);
       
      } 
        
        // Logged after the last applicable step, naming whether the main or the archive database
        // was upgraded.
        Log.getLogger().log(Level.INFO,  "{0} database has been updated.", (!isArchive() ? "Main" : "Archive"));

        // OK is returned whatever the steps did, because none of them reports a result here.
        return DatabaseExceptionCode.OK;
    }

    /**
     * Checks if database is archive.
     * @return true if database is archive, otherwise false.
     */
    public boolean isArchive() {
        // Set only through setArchive, and false by default.
        return this.isArchive;
    }

    /**
     * Marks database as archive.
     * @param archive
     */
    void setArchive(boolean archive) {
        // Package-private, so only code in this package can mark an object as the archive.
        this.isArchive = archive;
    }

    /**
     * Closes existing connection.
     */
    public void closeConnection() {
        // The sqlite flag is reset only when a connection existed to close.
        if(conn != null)
            try {
            this.sqlite = false;
            conn.close();

        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        // The reference is cleared even if close threw, so isConnected reports false afterwards.
        conn = null;
    }

    /**
     * There is no lock usage; it is used to add few operations to database in same thread. Attention !!!
     *
     * @return connection to database.
     */
    public Connection getConnection() {
        // Returns the shared connection without locking, so statements from several callers go
        // through the same connection and transaction state. It is null when not connected.
        return this.conn;
    }

    /*
     * This function shall be used ONLY in case of error.
     *
     */
    void rollback() {
        try {
            // Has an effect only while autocommit is off. In autocommit mode JDBC throws, and the
            // error is logged and printed.
            if (conn != null) conn.rollback();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
            System.out.println("rollback : "+ex.getMessage());
        }
    }

    void setAutoCommit(boolean enable) {
        try {
        // Under JDBC, switching autocommit back on during an open transaction commits it.
        // endTransaction relies on this.
        conn.setAutoCommit(enable);
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
            System.out.println("setAutoCommit : "+ex.getMessage());
        }
    }

    public void beginTransaction() {
        // Pending statements stay uncommitted until endTransaction, or until rollback discards
        // them.
        setAutoCommit(false);
    }

    public void endTransaction() {
        // Commits the pending work by turning autocommit back on. A failure is only logged, not
        // reported to the caller.
        setAutoCommit(true);
    }

    public boolean checkArchiveSqliteExists() {
        // Only checks that the configured archive file exists. It does not open the file or
        // validate it.
        File file = new File(ZabusControler.getSysOptions().getArchiveSqliteFilename());
        return file.exists();
    }

    public boolean checkArchivePostgresExists() {
        // Runs on this object's connection, usually the main one, because the catalog lists every
        // database on the server.
        boolean ret = false;
    try {
            PreparedStatement ps = this.getConnection().prepareStatement(checkArchvieDatabaseQuery);
            ps.setString(1, ZabusControler.getSysOptions().getArchivePostgresDatabase());
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                // Database names are unique on a server, so a count of 1 means the archive exists.
                if(rs.getInt(1) == 1)
                    ret = true;
            } else {
                ret = false;
            }
            rs.close();
            ps.close();
        } catch(SQLException ex) {
            // Any SQL error, for example on a SQLite connection without pg_catalog, is reported as
            // "does not exist" after a warning.
            ret = false;
            Logger.getLogger(ZabusControler.class.getName()).log(Level.WARNING, "Archive database problem:  {0}", ex.getMessage());
        }
        return ret;
    }
    /**
     * Creates the archive database using this database connection.
     * @param db
     * @return true if the database was created, otherwise false.
     */
    public boolean createArchiveDatabasePostgres(Database db) {

  try {
            // Runs on this object's connection. PostgreSQL rejects CREATE DATABASE inside a
            // transaction block, so this needs autocommit on.
            PreparedStatement ps = this.getConnection().prepareStatement(String.format(createArchiveDatabasePostgresQuery,ZabusControler.getSysOptions().getArchivePostgresDatabase()));
            ps.execute();
            ps.close();
            return  true;
        } catch(SQLException ex) {
            // Any failure, such as an existing database with the same name, is logged and returns
            // false.
            Logger.getLogger(Database.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * SQLite has no schemas, so every table is listed. PostgreSQL is limited to the public schema.
     * The caller must close the returned cursor.
     */
    private ResultSet getDatabaseTablesResultSet() throws SQLException {
        DatabaseMetaData dmd = this.conn.getMetaData();

        ResultSet rs;
        if(this.sqlite)
            rs = dmd.getTables(null, null, "%", null);
        else
            rs = dmd.getTables(null, "public", "%", null);
        return  rs;

    }

    /**
     * tableName is a JDBC metadata pattern, so % and _ in it act as wildcards. The schema filter
     * matches getDatabaseTablesResultSet.
     */
    private boolean checkIfTableExistsInDatabase(String tableName) throws SQLException {
        ResultSet rs;
        DatabaseMetaData dmd = this.getConnection().getMetaData();
        
        if(this.sqlite)
            rs = dmd.getTables(null, null, tableName, null);
        else
            rs = dmd.getTables(null, "public", tableName, null);

        // True when at least one table matches. The cursor is closed before returning.
        boolean ret =  rs.next();
        rs.close();
        return ret;
    }

    /**
     * @return the dbName
     */
    public String getDbName() {
        // Set only by createPostgreSQL. A SQLite connection leaves any earlier value in place.
        return dbName;
    }

    /**
     * @return the dbFile
     */
    public String getDbFile() {
        // Set only by a successful createSQLite.
        return dbFile;
    }

    /**
     * @return the dbVersion
     */
    public int getDbVersion() {
        // -1 until checkDatabaseVersion has read a version row.
        return dbVersion;
    }

    /**
     * @return the dbHost
     */
    public String getDbHost() {
        // Set only by createPostgreSQL, whether or not the login succeeded.
        return dbHost;
    }
}
