package caltaren.zabus.dao.exceptions;

/**
 * An operation on appointments failed.
 */
public class AppointmentException extends Exception {

    /**
     * @param source where it happened, e.g. the method name
     * @param code what happened
     */
    public AppointmentException(String source, AppointmentExceptionCode code) {
        super(source + ": " + code);
    }
}
