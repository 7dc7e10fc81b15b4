/*
 * Holds the program settings shared with the updater. One lazily created instance wraps the Java
 * Preferences user node of the caltaren.incomdent.persistence package. Each getter reads one key
 * with a fixed default, and each setter puts one key. Setters only change the node; values reach
 * the backing store when flushLocalPrefs runs, which the class does itself after storing the
 * appdata marker, the random id, remote properties and the trial start. Default file paths come
 * from FoldersController, which in turn asks this class whether data is per user, so the
 * constructor touches only the Preferences node.
 */
package caltaren.zabus.persistence;

import caltaren.incomdent.persistence.MockPersistence;

import caltaren.zabus.utils.FoldersController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class SysOptions {
    
    public static final String LOGINS_NODE = "logins";
    public static final String PASSES_NODE = "passes";
    private final static Logger logger = Logger.getLogger(SysOptions.class.getName());
    public final static String DEFAULT_SQLITE_FILENAME = "database.db";

    /**
     * Codes stored under the dbtype key; getDbType falls back to DBTYPE_SQLITE when the key is
     * missing, not to DBTYPE_DEFAULT.
     */
    public static final int DBTYPE_POSGRES = 0;
    public static final int DBTYPE_SQLITE = 1;
    public static final int DBTYPE_DEFAULT = 2;
    
    private static final String KEY_LANG = "lang";
    private static final String KEY_UPGRADE_STATE = "upgradestate";
    private static final String KEY_LOCK_FOR_UPGRADE = "lockforupgrade";
    private static final String KEY_OLD_APPDATA = "appdata";
    private static final String KEY_RANDOMID = "randomid";
   
    /**
     * Set by the first getInstance call and reused afterwards, so every caller sees the same
     * cached lang and randomId.
     */
    private static SysOptions instance;
    /**
     * Cache for getRandomId; it stays null while no id is stored, so each call reads the node
     * again until makeRandomId stores one.
     */
    private String randomId = null;

    private Preferences localPrefs;

    private Locale lang;

    public static SysOptions getInstance() {
        if (instance == null) {
            instance = new SysOptions();
        }
        return instance;
    }
    
    private SysOptions() {
        // userNodeForPackage takes the node from the package of MockPersistence, not of this
        // class, so the path is /caltaren/incomdent/persistence in the user tree.
        localPrefs = Preferences.userNodeForPackage(MockPersistence.class);
    }

    public void flushLocalPrefs() {
        try {
            // A failure is logged at SEVERE and not rethrown, so callers carry on as if the values
            // were stored.
            this.localPrefs.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(SysOptions.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Cached once found; when no lang key is stored it gives Polish ("pl").
     */
    public Locale getLang() {
        if (lang == null) {
            // Read once per instance, so a lang value put later is not seen by this instance; the
            // stored text is the language code, e.g. "en" gives the English locale.
            lang = new Locale(localPrefs.get(KEY_LANG, "pl"));
        }
        return lang;
    }

    public String getUpgradeState() {
        // Null until setUpgradeStateToStart or setUpgradeStateToFinished has stored "start" or
        // "finished".
        return localPrefs.get(KEY_UPGRADE_STATE, null);
    }

    public void setUpgradeState(String s) {
        localPrefs.put(KEY_UPGRADE_STATE,s);
    }
    
    public boolean getLockForUpgrade() {
        // A missing key counts as locked (true).
        return localPrefs.getBoolean(KEY_LOCK_FOR_UPGRADE, true);
    }

    public void setUpgradeStateToFinished() {
        this.setUpgradeState("finished");
    }

    public void setUpgradeStateToStart() {
        this.setUpgradeState("start");
    }
    
    public void fixOldAppData() {
        // putBoolean stores the text true or false, so any earlier value, false included, counts
        // as present and is kept; only a node without the key gets true.
        boolean exists = localPrefs.get(KEY_OLD_APPDATA, null) != null;
        if( exists == false ) {
            localPrefs.putBoolean(KEY_OLD_APPDATA,true);
            flushLocalPrefs();
        }
    }

    public boolean getOldAppData() {
        // A missing key also reads as true, so a node without the marker is treated the same as
        // one where fixOldAppData stored it.
        return localPrefs.getBoolean(KEY_OLD_APPDATA,true);
    }

    public boolean isAppDataPerUser() {
        // Per-user folders only when appdata is stored as false; getBoolean gives the default true
        // for a missing key or for text other than true or false, so "no" still means the common
        // folder.
        return this.getOldAppData()==false;
    }
    
    
    public String getRandomId() {
        if( randomId == null ) {
            // Once a stored id is found it is kept, so a later change to the randomid key is not
            // seen by this instance.
            randomId = localPrefs.get(KEY_RANDOMID,null);
        }
        return randomId;
    }

    /**
     * Makes and stores the random id of this installation (16 hex digits: the upgrade lock file
     * compares at most 20 characters) when none is stored yet. The program
     * calls it at start; the updater only reads the id (getRandomId) and exits without one.
     */
    public String makeRandomId() {
        if (getRandomId() == null) {
            // Long.toHexString drops leading zeros, so a small value gives fewer digits (255 gives
            // ff) while a negative one gives all 16.
            localPrefs.put(KEY_RANDOMID, Long.toHexString(new SecureRandom().nextLong()));
            flushLocalPrefs();
        }
        // The cache was null a moment ago, so getRandomId now reads the id just put.
        return getRandomId();
    }

    public Preferences getPrefs() {
        return localPrefs;
    }

    private String dataFile(String name) {
        // Paths follow FoldersController.getProgramCommonAppData, so they move with the per-user
        // setting and the operating system.
        return new File(FoldersController.getInstance().getProgramCommonAppData(), name).getAbsolutePath();
    }

    /** Database type: DBTYPE_POSGRES (0) or DBTYPE_SQLITE (1, the default). */
    public int getDbType() { return localPrefs.getInt("dbtype", DBTYPE_SQLITE); }

    /**
     * The default is computed on each call while no sqlitefilename key is stored, giving
     * database.db inside the program data folder.
     */
    public String getSqliteFileName() { return localPrefs.get("sqlitefilename", dataFile(DEFAULT_SQLITE_FILENAME)); }

    public String getArchiveSqliteFilename() { return localPrefs.get("archivesqlitefilename", dataFile("archive_database.db")); }

    /** Host, optionally with ":port". */
    public String getPostgresHost() { return localPrefs.get("postgreshost", "localhost"); }

    public String getPostgresUser() { return localPrefs.get("postgresuser", "postgres"); }

    public String getPostgresPass() { return localPrefs.get("postgrespass", ""); }

    public String getPostgresDatabase() { return localPrefs.get("postgresdatabase", "incomdent"); }

    public boolean getPostgresSsl() { return localPrefs.getBoolean("postgresssl", false); }

    /** The archive database settings default to those of the main database. */
    public String getArchivePostgresHost() { return localPrefs.get("archivepostgreshost", getPostgresHost()); }

    public String getArchivePostgresUser() { return localPrefs.get("archivepostgresuser", getPostgresUser()); }

    public String getArchivePostgresPass() { return localPrefs.get("archivepostgrespass", getPostgresPass()); }

    /**
     * The archive name follows the main one: an unset postgresdatabase gives incomdent_archive,
     * and a stored main name clinic gives clinic_archive.
     */
    public String getArchivePostgresDatabase() { return localPrefs.get("archivepostgresdatabase", getPostgresDatabase() + "_archive"); }

    public boolean getArchivePostgresSsl() { return localPrefs.getBoolean("archivepostgresssl", getPostgresSsl()); }

    private boolean archiveDatabaseOK = false;

    /** Records whether the archive database could be connected at start. */
    public void setArchiveDatabaseOK(boolean ok) { archiveDatabaseOK = ok; }

    /**
     * Falls back to the bkp subfolder of the program data folder.
     */
    public String getBackupPath() { return localPrefs.get("backuppath", FoldersController.getInstance().getDefaultBackupFolder()); }

    /** Minutes between two hot backups. */
    public int getBackupMinutes() { return localPrefs.getInt("backuphours", 60); }

    /** Back up PostgreSQL with pg_dump when it is available. */
    public boolean getBackupNativeEnabled() { return localPrefs.getBoolean("backupnative", true); }

    public boolean getBackupEnabled() { return localPrefs.getBoolean("backupenabled", true); }

    public boolean getFirstRun() { return localPrefs.getBoolean("firstrun", true); }

    public void setFirstRun(boolean b) { localPrefs.putBoolean("firstrun", b); }

    public String getSerialNumber() { return localPrefs.get("serialnumber", ""); }

    public void setSerialNumber(String s) { localPrefs.put("serialnumber", s); }

    /** Licensee shown in the about box. */
    public String getSerialData() { return localPrefs.get("serialdata", ""); }

    /**
     * Both values default to the empty string, so a node without either key reports false.
     */
    public boolean isRegisterDataAvailable() { return !getSerialNumber().isEmpty() && !getSerialData().isEmpty(); }

    /** Login of the user logged in, null before the first login. */
    public String getLogin() { return localPrefs.get("login", null); }

    public void setLogin(String s) { localPrefs.put("login", s); }

    public String getLastLogin() { return localPrefs.get("lastlogin", null); }

    public void setLastLogin(String s) { localPrefs.put("lastlogin", s); }

    /**
     * Copies the settings given from outside the program (reminder gateway, e-mail texts, licence
     * data) from remote.properties in the program's data folder, when that file exists, into the
     * settings node under the same key names; a setting already stored is kept.
     */
    public void loadRemoteProps() {
        File f = new File(dataFile("remote.properties"));
        // isFile is false for a missing path and for a folder, and then no key changes and nothing
        // is flushed.
        if (!f.isFile()) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "remote.properties", ex);
            // On a read error nothing is copied, not even keys that load had read before failing.
            return;
        }
        for (String key : p.stringPropertyNames()) {
            // Only keys with no stored value are added; a key holding an empty string counts as
            // stored and keeps it.
            if (localPrefs.get(key, null) == null) {
                localPrefs.put(key, p.getProperty(key));
            }
        }
        // Flushes even when every key was already present.
        flushLocalPrefs();
    }

    public boolean getSmsUseDirectProxy() { return localPrefs.getBoolean("smsusedirectproxy", false); }

    public String getEmailSender() { return localPrefs.get("emailsender", ""); }

    public String getNotifyEmailTitle() { return localPrefs.get("notifyemailtitle", "Przypomnienie o wizycie"); }

    public String getNotifyEmailText() { return localPrefs.get("notifyemailtext", ""); }

    /** Calendar field of getSmsSendTime: a reminder goes that long before the visit. */
    public int getSmsSendTimeUnit() { return localPrefs.getInt("smssendtimeunit", Calendar.HOUR_OF_DAY); }

    /**
     * With the default unit Calendar.HOUR_OF_DAY this means 24 hours before the visit.
     */
    public int getSmsSendTime() { return localPrefs.getInt("smssendtime", 24); }

    public boolean getAutoCompletePatientNr() { return localPrefs.getBoolean("autocompletepatientnr", true); }

    public void setAutoCompletePatientNr(boolean b) { localPrefs.putBoolean("autocompletepatientnr", b); }

    public boolean getShowOldPatientReminder() { return localPrefs.getBoolean("showoldpatientreminder", false); }

    public void setShowOldPatientReminder(boolean b) { localPrefs.putBoolean("showoldpatientreminder", b); }

    public boolean isAllPatientsVisible() { return localPrefs.getBoolean("allpatientsvisible", true); }

    public void setAllPatientsVisible(boolean b) { localPrefs.putBoolean("allpatientsvisible", b); }

    public boolean getHistoricVisits() { return localPrefs.getBoolean("historicvisits", true); }

    public void setHistoricVisits(boolean b) { localPrefs.putBoolean("historicvisits", b); }

    public boolean getShowDoctorsVisits() { return localPrefs.getBoolean("showdoctorsvisits", false); }

    public void setShowDoctorsVisits(boolean b) { localPrefs.putBoolean("showdoctorsvisits", b); }

    /** Count of getDefaultReminderPeriod units after which an absent patient is reminded. */
    public int getDefaultReminderTime() { return localPrefs.getInt("defaultremindertime", 6); }

    public void setDefaultReminderTime(int i) { localPrefs.putInt("defaultremindertime", i); }

    /** 0 = months, 1 = weeks. */
    public int getDefaultReminderPeriod() { return localPrefs.getInt("defaultreminderperiod", 0); }

    /**
     * Together with the default count 6 from getDefaultReminderTime, this default of 0 gives a
     * reminder after six months.
     */
    public void setDefaultReminderPeriod(int i) { localPrefs.putInt("defaultreminderperiod", i); }

    public boolean getShowMonthCalendar() { return localPrefs.getBoolean("showmonthcalendar", true); }

    public void setShowMonthCalendar(boolean b) { localPrefs.putBoolean("showmonthcalendar", b); }

    public boolean getShowPatinetInWeek() { return localPrefs.getBoolean("showpatientinweek", false); }

    public void setShowPatientInWeek(boolean b) { localPrefs.putBoolean("showpatientinweek", b); }

    /**
     * The text carries the placeholders %DATA% and %GODZINA% literally; nothing in this class
     * replaces them.
     */
    public String getSmsNotifyText() { return localPrefs.get("smsnotifytext", "Przypominamy o wizycie w gabinecie stomatologicznym %DATA% o godz. %GODZINA%."); }

    public String getSmsGatewayUrl() { return localPrefs.get("smsgatewayurl", "http://localhost:8766"); }

    /**
     * With the default for getSmsSendHourTo, the sending window is 8 to 20, read as hours of the
     * day.
     */
    public int getSmsSendHourFrom() { return localPrefs.getInt("smssendhourfrom", 8); }

    public int getSmsSendHourTo() { return localPrefs.getInt("smssendhourto", 20); }

    /**
     * The first start of the program, from which the demo period counts; stored on the first call.
     */
    public long getTrialStart() {
        // Tested with get because getLong cannot tell a missing key from a stored value equal to
        // its default.
        if (localPrefs.get("trialstart", null) == null) {
            localPrefs.putLong("trialstart", System.currentTimeMillis());
            flushLocalPrefs();
        }
        // Returns the stored value, epoch milliseconds from System.currentTimeMillis.
        return localPrefs.getLong("trialstart", 0);
    }

    /** Minutes between two runs of the SMS reminders while the program runs. */
    public int getSmsRemindInterval() { return localPrefs.getInt("smsremindinterval", 30); }
}
