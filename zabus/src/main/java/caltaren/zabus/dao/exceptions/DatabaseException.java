package caltaren.zabus.dao.exceptions;

/**
 * A database could not be reached.
 */
public class DatabaseException extends Exception {

    private final DatabaseExceptionCode code;

    /**
     * @param source where it happened, e.g. the method name
     * @param code what happened
     */
    public DatabaseException(String source, DatabaseExceptionCode code) {
        super(source + ": " + code);
        this.code = code;
    }

    public DatabaseExceptionCode getCode() {
        return code;
    }
}
