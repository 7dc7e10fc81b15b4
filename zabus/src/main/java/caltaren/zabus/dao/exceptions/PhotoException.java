package caltaren.zabus.dao.exceptions;

/**
 * A photo could not be read or stored.
 */
public class PhotoException extends Exception {

    public PhotoException(String message, Throwable cause) {
        super(message, cause);
    }
}
