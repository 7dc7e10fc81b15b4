package caltaren.zabus.dao;

import caltaren.zabus.dao.exceptions.DatabaseException;
import caltaren.zabus.dao.exceptions.DatabaseExceptionCode;
import caltaren.zabus.persistence.SysOptions;
import caltaren.zabus.view.ZabusControler;

/**
 * Connects the main and the archive database as the settings say.
 */
public class DaoUtils {

    /**
     * Name the PostgreSQL sessions of the program carry.
     */
    private static final String APPLICATION_NAME = "incomdent";

    private DaoUtils() {
    }

    /**
     * Connects the given database to the main database of the settings.
     * @throws DatabaseException when the connection cannot be made
     */
    public static void connectToDB(Database db) throws DatabaseException {
        SysOptions o = ZabusControler.getSysOptions();
        check("connectToDB", o.getDbType() == SysOptions.DBTYPE_SQLITE
                ? db.createSQLite(o.getSqliteFileName())
                : db.createPostgreSQL(o.getPostgresHost(), o.getPostgresUser(), o.getPostgresPass(),
                        o.getPostgresDatabase(), o.getPostgresSsl(), APPLICATION_NAME));
    }

    /**
     * Connects the given database to the archive database of the settings and marks it as the
     * archive.
     * @throws DatabaseException when the connection cannot be made
     */
    public static void connectToArchiveDB(Database db) throws DatabaseException {
        SysOptions o = ZabusControler.getSysOptions();
        db.setArchive(true);
        check("connectToArchiveDB", o.getDbType() == SysOptions.DBTYPE_SQLITE
                ? db.createSQLite(o.getArchiveSqliteFilename())
                : db.createPostgreSQL(o.getArchivePostgresHost(), o.getArchivePostgresUser(), o.getArchivePostgresPass(),
                        o.getArchivePostgresDatabase(), o.getArchivePostgresSsl(), APPLICATION_NAME));
    }

    private static void check(String source, DatabaseExceptionCode code) throws DatabaseException {
        if (code != DatabaseExceptionCode.OK) {
            throw new DatabaseException(source, code);
        }
    }
}
