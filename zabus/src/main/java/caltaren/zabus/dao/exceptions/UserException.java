package caltaren.zabus.dao.exceptions;

/**
 * An operation on users failed.
 */
public class UserException extends Exception {

    private final UserExceptionCode code;

    /**
     * @param source where it happened, e.g. the method name
     * @param code what happened
     */
    public UserException(String source, UserExceptionCode code) {
        super(source + ": " + code);
        this.code = code;
    }

    public UserExceptionCode getCode() {
        return code;
    }
}
