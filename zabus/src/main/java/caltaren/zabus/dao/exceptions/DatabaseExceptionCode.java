package caltaren.zabus.dao.exceptions;

/**
 * Result of connecting to, installing or upgrading a database.
 */
public enum DatabaseExceptionCode {
    OK, CannotOpenFile, LoginIncorrect
}
