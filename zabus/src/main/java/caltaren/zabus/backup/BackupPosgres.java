/*
 * Builds the restore script inside one repeatable-read snapshot, where catalog queries produce
 * most of the SQL text line by line and writeTable adds each table's definition and INSERT rows.
 * dump orders the parts so that each statement finds the objects it needs already created. The
 * same dump serves the main and the archive database, chosen by doBackup or doArchiveBackup from
 * the connection data kept at construction. A subclass can replace dump alone and keep the file
 * naming.
 */
package caltaren.zabus.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

/**
 * PostgreSQL backup over JDBC, used when pg_dump is switched off or missing. It writes the public
 * schema as a plain SQL script (sequences, tables, rows, sequence values, constraints, indexes)
 * that psql restores into an empty database, gzipped into backupPath as {@code <name>.gz}.
 */
class BackupPosgres extends BackupMain {

    /**
     * Main database connection data in the order host, user, password, database name, as dump
     * takes it.
     */
    private final String[] main;
    /**
     * Same layout for the archive database.
     */
    private final String[] archive;
    private final boolean ssl;
    private final boolean archSsl;

    protected BackupPosgres(String host, String user, String pass, String database, boolean ssl,
            String archHost, String archUser, String archPass, String archDatabase, boolean archSsl) {
        super();
        this.main = new String[]{host, user, pass, database};
        this.archive = new String[]{archHost, archUser, archPass, archDatabase};
        this.ssl = ssl;
        this.archSsl = archSsl;
    }

    @Override
    protected void doBackup(String fileName) throws IOException {
        dump(main[0], main[1], main[2], main[3], ssl, backupFile(fileName));
    }

    @Override
    protected void doArchiveBackup(String fileName) throws IOException {
        dump(archive[0], archive[1], archive[2], archive[3], archSsl, backupFile(fileName));
    }

    @Override
    protected String getPrefix() {
        return PREFIX_POSTGRES;
    }

    /**
     * @param pattern file name as a date pattern (see BackupMain), formatted with the current time
     */
    private File backupFile(String pattern) {
        // Letters of the pattern are replaced by the current date and time, quoted text stays as
        // is, and ".gz" is appended; an existing file of that name is overwritten.
        return new File(backupPath, new SimpleDateFormat(pattern).format(new Date()) + ".gz");
    }

    /**
     * Writes the backup of one database to the file.
     * @param host host, optionally with ":port"
     */
    protected void dump(String host, String user, String pass, String database, boolean ssl, File file) throws IOException {
        Properties props = new Properties();
        props.setProperty("user", user);
        props.setProperty("password", pass);
        if (ssl) {
            props.setProperty("ssl", "true");
        }
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + host + "/" + database, props);
                Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8)) {
            // One snapshot for the whole dump; without auto-commit the rows are fetched in portions.
            c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            c.setAutoCommit(false);
            // With standard_conforming_strings on, backslashes in the quoted row values below are
            // taken literally, so doubling single quotes is the only escaping needed.
            w.write("SET client_encoding = 'UTF8';\nSET standard_conforming_strings = on;\n\n");
            String inPublic = " JOIN pg_namespace n ON n.oid = c.relnamespace WHERE n.nspname = 'public'";
            String sequences = " FROM pg_sequences WHERE schemaname = 'public' ORDER BY 1";
            // Sequences come first so that column defaults calling nextval on them resolve when
            // the tables are created.
            writeLines(c, w, "SELECT 'CREATE SEQUENCE ' || quote_ident(sequencename) || ' AS ' || data_type || ';'" + sequences);
            for (String t : column(c, "SELECT c.relname FROM pg_class c" + inPublic + " AND c.relkind = 'r' ORDER BY 1")) {
                writeTable(c, w, t);
            }
            // Runs after the rows so the counters sit on top of the restored data. A sequence that
            // was never used has no last_value, so it is set to its start with is_called false and
            // the next nextval returns the start; one used up to 42 is set to 42 with is_called
            // true, so nextval returns 43.
            writeLines(c, w, "SELECT 'SELECT pg_catalog.setval(' || quote_literal(quote_ident(sequencename)) || ', '"
                    + " || coalesce(last_value, start_value) || ', ' || (last_value IS NOT NULL) || ');'" + sequences);
            // Links each sequence to the column it serves through its automatic dependency; both
            // must exist, so this follows the tables.
            writeLines(c, w, "SELECT 'ALTER SEQUENCE ' || quote_ident(c.relname) || ' OWNED BY ' || quote_ident(t.relname) || '.' || quote_ident(a.attname) || ';'"
                    + " FROM pg_depend d JOIN pg_class c ON c.oid = d.objid JOIN pg_class t ON t.oid = d.refobjid"
                    + " JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = d.refobjsubid" + inPublic
                    + " AND c.relkind = 'S' AND d.deptype = 'a' ORDER BY 1");
            // Constraints are added after all rows, so inserts are neither checked against nor
            // ordered by foreign keys; sorting on contype = 'f' puts foreign keys last, after the
            // primary and unique keys they reference.
            writeLines(c, w, "SELECT 'ALTER TABLE ONLY ' || quote_ident(c.relname) || ' ADD CONSTRAINT ' || quote_ident(k.conname) || ' ' || pg_get_constraintdef(k.oid) || ';'"
                    + " FROM pg_constraint k JOIN pg_class c ON c.oid = k.conrelid" + inPublic
                    + " AND k.contype IN ('p', 'u', 'c', 'x', 'f') ORDER BY k.contype = 'f', 1");
            // Indexes that back a constraint are skipped because ADD CONSTRAINT above creates
            // them.
            writeLines(c, w, "SELECT pg_get_indexdef(i.indexrelid) || ';' FROM pg_index i JOIN pg_class c ON c.oid = i.indrelid" + inPublic
                    + " AND NOT EXISTS (SELECT 1 FROM pg_constraint k WHERE k.conindid = i.indexrelid) ORDER BY 1");
            // Nothing was changed; the rollback only ends the snapshot transaction before the
            // connection closes.
            c.rollback();
        } catch (SQLException ex) {
            // Database errors reach the caller as an IOException that names the database.
            throw new IOException("Backup of " + database + " failed", ex);
        }
    }

    private void writeTable(Connection c, Writer w, String table) throws SQLException, IOException {
        // One definition per live column in column order: attnum > 0 leaves out system columns,
        // attisdropped leaves out dropped ones, and the type keeps its modifier, e.g. character
        // varying(50).
        List<String> cols = column(c, "SELECT quote_ident(a.attname) || ' ' || format_type(a.atttypid, a.atttypmod)"
                + " || CASE WHEN a.attnotnull THEN ' NOT NULL' ELSE '' END"
                + " || coalesce(' DEFAULT ' || pg_get_expr(d.adbin, d.adrelid), '')"
                + " FROM pg_attribute a LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum"
                + " WHERE a.attrelid = ?::regclass AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum", "public." + id(table));
        w.write("\nCREATE TABLE " + id(table) + " (\n    " + String.join(",\n    ", cols) + "\n);\n\n");
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM public." + id(table))) {
            // With auto-commit off, the driver fetches 200 rows at a time instead of the whole
            // table at once.
            ps.setFetchSize(200);
            ResultSet rs = ps.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder("INSERT INTO ").append(id(table)).append(" VALUES (");
                for (int i = 1; i <= n; i++) {
                    // Every value as a text literal: PostgreSQL reads it as the column's type.
                    String v = rs.getString(i);
                    // A value O'Brien is written as 'O''Brien', and SQL NULL as the bare word
                    // NULL.
                    sb.append(i > 1 ? ", " : "").append(v == null ? "NULL" : "'" + v.replace("'", "''") + "'");
                }
                w.write(sb.append(");\n").toString());
            }
        }
    }

    /**
     * Writes the first column of every row of the query as a line.
     */
    private static void writeLines(Connection c, Writer w, String sql) throws SQLException, IOException {
        for (String line : column(c, sql)) {
            w.write(line + "\n");
        }
    }

    private static String id(String name) {
        // Wraps the name in double quotes and doubles any inner ones, so my"tab becomes "my""tab"
        // and mixed-case names keep their case.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * @return the first column of every row of the query
     */
    private static List<String> column(Connection c, String sql, String... params) throws SQLException {
        List<String> ret = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // Parameters are bound as strings in order, the first to placeholder 1.
                ps.setString(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ret.add(rs.getString(1));
            }
        }
        return ret;
    }
}
