package caltaren.zabus.dao.exceptions;

/**
 * Moving a patient to or from the archive failed; the cause tells why.
 */
public class DaoMoveException extends Exception {

    public DaoMoveException(Exception cause) {
        super(cause);
    }
}
