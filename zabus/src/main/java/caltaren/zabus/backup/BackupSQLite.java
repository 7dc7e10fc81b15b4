/*
 * Backs up SQLite database files by plain file copy. Each doBackup or doArchiveBackup call formats
 * the given name pattern with the current time and writes two copies of the chosen file into
 * backupPath. One copy is gzip-compressed, and the other is a single-entry zip archive.
 */
package caltaren.zabus.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class BackupSQLite extends BackupMain {

    /**
     * Paths of the main and archive database files, fixed at construction.
     */
    private String databasePath;
    private String archiveDatabasePath;

    protected BackupSQLite(String databasePath, String archiveDatabasePath) {
        super();
        this.databasePath = databasePath;
        this.archiveDatabasePath = archiveDatabasePath;
    }

    @Override
    protected void doBackup(String destName) throws IOException {
        // backupPath is the inherited field that getInstance sets right after construction.
        _copyDatabase(databasePath, destName, backupPath);
    }

    @Override
    protected void doArchiveBackup(String destName) throws IOException {
        _copyDatabase(archiveDatabasePath, destName, backupPath);

    }

    /**
     * Create new backup file.
     *
     * @param _databasePath databasePath of db to make backup
     * @param destName backup name
     * @param _backupPath link to backup directory
     * @throws IOException
     */
    protected static void _copyDatabase(String _databasePath, String destName, String _backupPath) throws IOException {
        // destName is a SimpleDateFormat pattern; the same Calendar is formatted for both outputs,
        // so the .gz and .zip files share one base name.
        SimpleDateFormat _sdf = new SimpleDateFormat(destName);
        Calendar cal = Calendar.getInstance();

        // Errors in the gzip copy propagate to the caller as IOException; try-with-resources
        // closes both streams, which also writes the gzip trailer.
        try (FileInputStream in = new FileInputStream(_databasePath);
                GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(_backupPath + File.separatorChar + _sdf.format(cal.getTime()) + ".gz"), 50 * 1024)) {

            //here you can put a counter and update a ProgressBar, if you want...
            byte[] buf = new byte[4096];

            int bytesRead;
            while ((bytesRead = in.read(buf)) != -1) {
                out.write(buf, 0, bytesRead);
            }
        }

        // Any failure in the zip copy is only logged, so a missing .zip never fails the backup
        // call.
        try (FileOutputStream fos = new FileOutputStream(_backupPath + File.separatorChar + _sdf.format(cal.getTime()) + ".zip");
                ZipOutputStream zos = new ZipOutputStream(fos)) {
            byte[] buffer = new byte[1024];

            String name = "database.db";
            // The entry is named archive_database.db only when the source path ends that way; any
            // other file is stored as database.db.
            if (_databasePath.endsWith("archive_database.db")) {
                name = "archive_database.db";
            }
            ZipEntry ze = new ZipEntry(name);
            zos.putNextEntry(ze);

            try (FileInputStream in2 = new FileInputStream(_databasePath)) {
                int len;
                // read returns -1 at end of file, so the > 0 test ends the loop there.
                while ((len = in2.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
            }
            zos.closeEntry();
        } catch (Exception ex) {
            Logger.getLogger(BackupSQLite.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private String getDatabasePath() {
        return databasePath;
    }

    private void setDatabasePath(String databasePath) {
        this.databasePath = databasePath;
    }

    @Override
    protected String getPrefix() {
        // Empty prefix, so SQLite backups keep the bare incomdent and database names.
        return PREFIX_SQLITE;
    }
}
