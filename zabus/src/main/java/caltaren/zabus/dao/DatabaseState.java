package caltaren.zabus.dao;

/**
 * Result of {@link Database#checkDatabase()}.
 */
public enum DatabaseState {
    OK, DatabaseIsLocked, DatabaseVersionError, DatabaseSoftwareError, DatabaseNotExists, DatabaseError
}
