package caltaren.zabus.dao.exceptions;

/**
 * A patient could not be found or stored.
 */
public class PatientException extends Exception {

    public PatientException(String message) {
        super(message);
    }

    public PatientException(String message, Throwable cause) {
        super(message, cause);
    }
}
