/*
 * Replaces the JDBC dump with a pg_dump run whose standard output is streamed through gzip into
 * the file, keeping the file naming and the main or archive choice of BackupPosgres.
 */
package caltaren.zabus.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * PostgreSQL backup made by the pg_dump program (plain SQL), gzipped into backupPath as
 * {@code <name>.gz}. Used when native backups are enabled and pg_dump can be run.
 */
class BackupPosgresNative extends BackupPosgres {

    protected BackupPosgresNative(String host, String user, String pass, String database, boolean ssl,
            String archHost, String archUser, String archPass, String archDatabase, boolean archSsl) {
        super(host, user, pass, database, ssl, archHost, archUser, archPass, archDatabase, archSsl);
    }

    @Override
    protected void dump(String host, String user, String pass, String database, boolean ssl, File file) throws IOException {
        // "db:5433" gives -h db -p 5433; a host without a colon leaves the port to pg_dump's
        // default.
        String[] hostPort = host.split(":", 2);
        List<String> cmd = new ArrayList<>(List.of("pg_dump", "--no-password", "-h", hostPort[0], "-U", user));
        if (hostPort.length > 1) {
            cmd.add("-p");
            cmd.add(hostPort[1]);
        }
        cmd.add(database);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
        // The password goes through the environment, and --no-password keeps pg_dump from ever
        // stopping to prompt for one.
        pb.environment().put("PGPASSWORD", pass);
        pb.environment().put("PGSSLMODE", ssl ? "require" : "prefer");
        Process p = pb.start();
        try (InputStream in = p.getInputStream();
                OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            // Output is read to the end before waitFor, so pg_dump cannot block on a full pipe.
            in.transferTo(out);
        }
        try {
            // A non-zero exit deletes the incomplete file and fails the backup; an interrupt stops
            // pg_dump.
            if (p.waitFor() != 0) {
                file.delete();
                throw new IOException("pg_dump of " + database + " ended with code " + p.exitValue());
            }
        } catch (InterruptedException ex) {
            p.destroy();
            throw new IOException(ex);
        }
    }
}
