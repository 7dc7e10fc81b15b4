package caltaren.zabus.printing.ex;

/**
 * A built document could not be written to its destination.
 */
public class DocumentExportException extends Exception {

    public DocumentExportException(Throwable cause) {
        super(cause);
    }
}
