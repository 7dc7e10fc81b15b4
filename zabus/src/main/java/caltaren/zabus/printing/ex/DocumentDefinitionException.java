package caltaren.zabus.printing.ex;

/**
 * The content or layout of a document could not be built.
 */
public class DocumentDefinitionException extends Exception {

    public DocumentDefinitionException(Throwable cause) {
        super(cause);
    }
}
