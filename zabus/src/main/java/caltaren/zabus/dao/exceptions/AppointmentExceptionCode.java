package caltaren.zabus.dao.exceptions;

/**
 * Reason of an AppointmentException.
 */
public enum AppointmentExceptionCode {
    AppointmentNotExists
}
