/*
 * Runs timed backups of a main and an archive database into one directory through a single shared
 * instance, whose engine-specific subclass getInstance picks from the system options. The hot,
 * daily and monthly runs each first prune matching old files with _cleanBackupPath. The daily and
 * monthly runs then skip a copy if one was already made in the current day or month. Each run
 * hands a SimpleDateFormat name pattern to the subclass's doBackup or doArchiveBackup. The running
 * flag is raised for the length of each run and read through isRunning, and all name patterns are
 * built from getPrefix while the object is being constructed.
 */
package caltaren.zabus.backup;

import caltaren.zabus.persistence.SysOptions;
import caltaren.zabus.utils.FoldersController;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BackupMain {

    /**
     * The shared instance; only getInstance assigns it, and only while it is still null, so later
     * calls reuse the first one.
     */
    static protected BackupMain instance = null;

    /**
     * Because _cleanBackupPath matches whole file names, unprefixed SQLite files and pg_ files are
     * pruned separately even when they share a folder.
     */
    static final String PREFIX_SQLITE = "";
    static final String PREFIX_POSTGRES = "pg_";

    /**
     * Number of minutes between backups
     */
    protected int minutes;

    /**
     *  backupPath - where backups files are stored.
     */
    protected String backupPath;

    /**
     *  is native postgres backup available ?
     */
    public static boolean isNativePostgresAvailable()
    {
        // Same check getInstance uses to choose between the native and the plain Postgres backup.
        return FoldersController.getInstance().pgDumpAvail();
    }

    /**
     * Check is backup running
     */
    protected boolean running = false;

    /**
     * False before any instance exists; otherwise true only while a hot, daily or monthly run is
     * in progress, since upgrade backups do not touch the flag.
     */
    public static boolean isRunning() {
        if (instance == null) {
            return false;
        }
        return instance.running;
    }

    /**
     * @param options system options used to create the backup instance.
     * @return instance of backup
     */
    public static BackupMain getInstance(SysOptions options) {
        // Options are read only on the first call; options passed on later calls are ignored.
        if (instance == null) {
            // Each supported branch sets minutes and backup path right after construction; any
            // other database type throws and leaves instance null.
            if  (options.getDbType() == SysOptions.DBTYPE_SQLITE) {
                instance = new BackupSQLite(options.getSqliteFileName(),options.getArchiveSqliteFilename());
                instance.setMinutes(options.getBackupMinutes());
                instance.setBackupPath(options.getBackupPath());
            }
            else if (options.getDbType() == SysOptions.DBTYPE_POSGRES) {
                // The native dump is chosen only when it is enabled in the options and the dump
                // tool is reported available; otherwise the plain Postgres backup gets the same
                // main and archive connection settings.
                if ((options.getBackupNativeEnabled()) && (FoldersController.getInstance().pgDumpAvail())) {
                    instance = new BackupPosgresNative(options.getPostgresHost(),
                           options.getPostgresUser(),
                           options.getPostgresPass(),
                           options.getPostgresDatabase(),
                           options.getPostgresSsl(),
                           options.getArchivePostgresHost(), options.getArchivePostgresUser(), options.getArchivePostgresPass(), options.getArchivePostgresDatabase(), options.getArchivePostgresSsl());
                }
                else {
                    instance = new BackupPosgres(options.getPostgresHost(),
                            options.getPostgresUser(),
                            options.getPostgresPass(),
                            options.getPostgresDatabase(),
                            options.getPostgresSsl(),
                            options.getArchivePostgresHost(), options.getArchivePostgresUser(), options.getArchivePostgresPass(), options.getArchivePostgresDatabase(), options.getArchivePostgresSsl());
                }
                instance.setMinutes(options.getBackupMinutes());
                instance.setBackupPath(options.getBackupPath());
            }
            else {
                throw new UnsupportedOperationException("Backup inicjalize");
            }
        }
        return instance;
    }

    /**
     * Instance is created by getInstance(options)
     */
    protected BackupMain() {
    }

    /**
     * Do upgrade backup of the main database.
     * @param fromVersion
     * @param toVersion
     */
    public void doUpgradeBackup(int fromVersion, int toVersion) {
        // Defaults to the main database.
        doUpgradeBackup(fromVersion, toVersion, false);
    }

    /**
     * Do upgrade backup
     * @param fromVersion
     * @param toVersion
     * @param isArchive true to back up the archive database
     */
    public void doUpgradeBackup(int fromVersion, int toVersion, boolean isArchive) {
        Logger.getLogger(BackupMain.class.getName()).log(Level.INFO, "{0} Database backup- upgrading to version {1}. SARTED!", new Object[]{((!isArchive) ? "Main" : "Archive"), toVersion});
        try {
            if (!isArchive) {
                // String.format fills the two %d slots first and leaves a date pattern; for
                // example, versions 3 and 4 give 'database_'_yyyy_MM_dd
                // HH_mm_ss_'backup_from_3_to_4', which doBackup receives as its name.
                String name = String.format(UPGRADE_FILE_NAME_PATTERN, fromVersion, toVersion);
                doBackup(name);
            } else {
                String name = String.format(UPGRADE_FILE_NAME_ARCHIVE_PATTERN, fromVersion, toVersion);
                doArchiveBackup(name);
            }
        } catch (IOException ex) {
            Logger.getLogger(BackupMain.class.getName()).log(Level.SEVERE, null, ex);
        }
        Logger.getLogger(BackupMain.class.getName()).log(Level.INFO, "{0} Database backup - upgrading to version {1}. FINISHED!", new Object[]{((!isArchive) ? "Main" : "Archive"), toVersion});
    }

    /**
     * Delete old files in backupPath.
     *
     * @param filePattern default file pattern name to check
     * @param _maxFilesInDir max files number allowed in dir
     * @param _oldesFileDiff oldest file diffrence in milliseconds
     */
    protected void _cleanBackupPath(String filePattern, int _maxFilesInDir, long _oldesFileDiff) {
        // If backupPath is not a readable directory, listFiles returns null, and that case is
        // treated like no matching files.
        File f = new File(backupPath);
        File[] filesInDir = f.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // matches requires the whole file name to fit the regex, not just a part of it.
                if (name.matches(filePattern)) {
                    return true;
                } else {
                    return false;
                }

            }
        });
        if (filesInDir == null || filesInDir.length == 0) {
            return;
        }
        //remove files more then maxium
        if (_maxFilesInDir > -1) {
            for (int i = 0; i < filesInDir.length - _maxFilesInDir; i++) {
                _removeOldestFile(filesInDir);
            }
        }
        //remove too old files - specified by params
        if (_oldesFileDiff > 0) {
            Long date = new Date().getTime();
            int count = 0;
            for (int i = 0; i < filesInDir.length; i++) {
                // Files deleted by the count rule stay in the array, so they are skipped here.
                if (!filesInDir[i].exists()) {
                    continue;
                }
                if (((date - filesInDir[i].lastModified()) >= _oldesFileDiff)) {
                    count++;
                }
            }
            for (int i = 0; i < count; i++) {
                _removeOldestFile(filesInDir);
            }
        }
    }

    /**
     * Check if monthly/daily backups exists
     * @param pattern
     * @return true if backup file is created.
     */
    protected boolean checkBackupFilesExists(String pattern) {
        // The pattern mixes date fields with quoted regex text, so formatting it yields a regex
        // for the current period. For example, MONTHLY_FILE_NAME_EXIST_PATTERN becomes
        // incomdent_monthly_ plus this year and month plus _\d{2} \d{2}_\d{2}_\d{2}.gz, which
        // matches any monthly file written this month.
        SimpleDateFormat _sdf = new SimpleDateFormat(pattern);
        Calendar cal = Calendar.getInstance();
        final String filePattern = _sdf.format(cal.getTime());

        File f = new File(backupPath);
        File[] filesInDir = f.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                if (name.matches(filePattern)) {
                    return true;
                } else {
                    return false;
                }

            }
        });
        // An unreadable directory counts the same as no backup yet.
        if (filesInDir == null || filesInDir.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * Remove the oldest file from table of files .
     *
     * @param filesInDir table of files
     * @return timestamp of removed file
     */
    private Long _removeOldestFile(File[] filesInDir) {
        // Scans each entry that still exists for the smallest lastModified, then deletes that
        // file; the delete result is not checked.
        Long minMod = Long.MAX_VALUE;
        File oldestFile = null;
        for (File file : filesInDir) {
            if (!file.exists()) {
                continue;
            }
            Long lastMod = file.lastModified();
            if (lastMod < minMod) { //finding the oldest file == the lowest lastMod date
                minMod = lastMod;
                oldestFile = file;
            }
        }
        oldestFile.delete();
        return minMod;
    }

    /**
     * Remove old backup files and create new.
     *
     * @throws IOException
     */
    public void copyDatabase() throws IOException {
        // The flag is cleared in finally, so a failed run still resets what isRunning reports.
        running = true;
        try {
            Logger.getLogger("caltaren").log(Level.INFO, "Starting hot backup");
            // Old hot files of both databases are pruned before the new pair is written, so the
            // 20-file limit counts only files already present. Hot files at least four days old
            // (345,600,000 ms) are removed as well.
            _cleanBackupPath(HOT_FILE_NAME_SEARCH_PATTERN, MAX_FILES_HOT, OLDEST_FILE_DIFF_HOT);
            _cleanBackupPath(HOT_FILE_NAME_SEARCH_ARCHIVE_PATTERN, MAX_FILES_HOT, OLDEST_FILE_DIFF_HOT);
            doBackup(HOT_FILE_NAME_PATTERN);
            doArchiveBackup(HOT_FILE_NAME_ARCHIVE_PATTERN);
            Logger.getLogger("caltaren").log(Level.INFO, "Finished hot backup");
        } finally {
            running = false;
        }
    }

    /**
     * Package-private, unlike the hot and daily runs.
     */
    void doMonthlyBackup() throws IOException {
        running = true;
        try {
            Logger.getLogger("caltaren").log(Level.INFO, "Starting monthly backup");
            _cleanBackupPath(MONTHLY_FILE_NAME_SEARCH_PATTERN, MAX_FILES_MONTHLY, OLDEST_FILE_DIFF_MONTHLY);
            _cleanBackupPath(MONTHLY_FILE_NAME_SEARCH_ARCHIVE_PATTERN, MAX_FILES_MONTHLY, OLDEST_FILE_DIFF_MONTHLY);
            // A monthly copy is made only if none exists for the current month, and main and
            // archive are checked separately.
            if (checkBackupFilesExists(MONTHLY_FILE_NAME_EXIST_PATTERN) == false) {
                doBackup(MONTHLY_FILE_NAME_PATTERN);
            }
            if (checkBackupFilesExists(MONTHLY_FILE_NAME_ARCHIVE_EXIST_PATTERN) == false) {
                doArchiveBackup(MONTHLY_FILE_NAME_ARCHIVE_PATTERN);
            }
            Logger.getLogger("caltaren").log(Level.INFO, "Finished monthly backup");
        } finally {
            running = false;
        }
    }

    public void doDailyBackup() throws IOException {
        running = true;
        try {
            Logger.getLogger("caltaren").log(Level.INFO, "Starting daily backup");
            _cleanBackupPath(DAILY_FILE_NAME_SEARCH_PATTERN, MAX_FILES_DAILY, OLDEST_FILE_DIFF_DAILY);
            _cleanBackupPath(DAILY_FILE_NAME_SEARCH_ARCHIVE_PATTERN, MAX_FILES_DAILY, OLDEST_FILE_DIFF_DAILY);
            // Same rule as the monthly run, but for the current day; daily files are never removed
            // by age.
            if (checkBackupFilesExists(DAILY_FILE_NAME_EXIST_PATTERN) == false) {
                doBackup(DAILY_FILE_NAME_PATTERN);
            }
            if (checkBackupFilesExists(DAILY_FILE_NAME_ARCHIVE_EXIST_PATTERN) == false) {
                doArchiveBackup(DAILY_FILE_NAME_ARCHIVE_PATTERN);
            }
            Logger.getLogger("caltaren").log(Level.INFO, "Finished daily backup");
        } finally {
            running = false;
        }
    }

    /**
     * Backup database
     * 
     * @param fileName
     * @throws IOException
     */
    abstract protected void doBackup(String fileName) throws IOException;

    /**
     * Backup archive database
     * 
     * @param fileName
     * @throws IOException
     */
    abstract protected void doArchiveBackup(String fileName) throws IOException;

    /**
     * Must return a constant: it is called from field initializers while the base constructor
     * runs, before subclass fields are set.
     */
    abstract protected String getPrefix();

    /**
     * BackupThread treats this value as minutes (it sleeps getMinutes() * 60000 ms).
     */
    public int getMinutes() {
        return minutes;
    }

    /**
     * Only getInstance sets this, right after construction.
     */
    private void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public String getBackupPath() {
        return backupPath;
    }

    private void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }
    /**
     * File name pattern for backups files.
     */
    private final String HOT_FILE_NAME_PATTERN = "'"+getPrefix()+"incomdent'_yyyy_MM_dd HH_mm_ss";
    /**
     * Creation patterns quote the literal text, leave the date fields for SimpleDateFormat and
     * carry no extension; the search regexes expect names ending in .gz.
     */
    private final String HOT_FILE_NAME_ARCHIVE_PATTERN = "'"+getPrefix()+"incomdent_archive'_yyyy_MM_dd HH_mm_ss";
    /**
     * Search patterns are plain regexes that _cleanBackupPath matches against whole file names.
     */
    private final String HOT_FILE_NAME_SEARCH_PATTERN = getPrefix()+"incomdent_\\d{4}_\\d{2}_\\d{2} \\d{2}_\\d{2}_\\d{2}.gz";
    private final String HOT_FILE_NAME_SEARCH_ARCHIVE_PATTERN = getPrefix()+"incomdent_archive_\\d{4}_\\d{2}_\\d{2} \\d{2}_\\d{2}_\\d{2}.gz";
    //number of backup files
    private static final int MAX_FILES_HOT = 20;
    private final String DAILY_FILE_NAME_PATTERN = "'"+getPrefix()+"incomdent_daily'_yyyy_MM_dd HH_mm_ss";
    private final String DAILY_FILE_NAME_ARCHIVE_PATTERN = "'"+getPrefix()+"incomdent_archive_daily'_yyyy_MM_dd HH_mm_ss";
    private final String DAILY_FILE_NAME_SEARCH_PATTERN = getPrefix()+"incomdent_daily_\\d{4}_\\d{2}_\\d{2} \\d{2}_\\d{2}_\\d{2}.gz";
    private final String DAILY_FILE_NAME_SEARCH_ARCHIVE_PATTERN = getPrefix()+"incomdent_archive_daily_\\d{4}_\\d{2}_\\d{2} \\d{2}_\\d{2}_\\d{2}.gz";
    /**
     * if exists file which will be create - no backup will be done
     */
    private final String DAILY_FILE_NAME_EXIST_PATTERN = "'"+getPrefix()+"incomdent_daily'_yyyy_MM_dd' \\d{2}_\\d{2}_\\d{2}.gz'";
    /**
     * Formatted by checkBackupFilesExists into a regex that fixes today's date and accepts any
     * time of day.
     */
    private final String DAILY_FILE_NAME_ARCHIVE_EXIST_PATTERN = "'"+getPrefix()+"incomdent_archive_daily'_yyyy_MM_dd' \\d{2}_\\d{2}_\\d{2}.gz'";
    //number of backup files
    private static final int MAX_FILES_DAILY = 31;
    //0 - no removal of files by age
    private static final int OLDEST_FILE_DIFF_DAILY = 0;
    private final String MONTHLY_FILE_NAME_PATTERN = "'"+getPrefix()+"incomdent_monthly'_yyyy_MM_dd HH_mm_ss";
    private final String MONTHLY_FILE_NAME_ARCHIVE_PATTERN = "'"+getPrefix()+"incomdent_archive_monthly'_yyyy_MM_dd HH_mm_ss";
    private final String MONTHLY_FILE_NAME_SEARCH_PATTERN = getPrefix()+"incomdent_monthly_\\d{4}_\\d{2}_\\d{2} \\d{2}_\\d{2}_\\d{2}.gz";
    private final String MONTHLY_FILE_NAME_SEARCH_ARCHIVE_PATTERN = getPrefix()+"incomdent_archive_monthly_\\d{4}_\\d{2}_\\d{2} \\d{2}_\\d{2}_\\d{2}.gz";
    //if exists file which will be create - no backup will be done
    private final String MONTHLY_FILE_NAME_EXIST_PATTERN = "'"+getPrefix()+"incomdent_monthly'_yyyy_MM_'\\d{2} \\d{2}_\\d{2}_\\d{2}.gz'";
    /**
     * Fixes year and month only, so any day and time in the current month matches.
     */
    private final String MONTHLY_FILE_NAME_ARCHIVE_EXIST_PATTERN = "'"+getPrefix()+"incomdent_archive_monthly'_yyyy_MM_'\\d{2} \\d{2}_\\d{2}_\\d{2}.gz'";
    //number of backup files
    private static final int MAX_FILES_MONTHLY = 12;
    //0 - no removal of files by age
    private static final int OLDEST_FILE_DIFF_MONTHLY = 0;
    //4 days in milliseconds
    private static final int OLDEST_FILE_DIFF_HOT = 4 * 24 * 60 * 60 * 1000;
    /**
     * No search pattern covers these names, so _cleanBackupPath never prunes upgrade backups.
     */
    private final String UPGRADE_FILE_NAME_PATTERN = "'"+getPrefix()+"database_'_yyyy_MM_dd HH_mm_ss_'backup_from_%d_to_%d'";
    private final String UPGRADE_FILE_NAME_ARCHIVE_PATTERN = "'"+getPrefix()+"database_archive_'_yyyy_MM_dd HH_mm_ss_'backup_from_%d_to_%d'";
}
