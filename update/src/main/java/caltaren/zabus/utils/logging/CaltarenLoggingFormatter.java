package caltaren.zabus.utils.logging;

import java.util.logging.XMLFormatter;

/**
 * Formatter of the log files, which are written as XML.
 */
public class CaltarenLoggingFormatter extends XMLFormatter {
}
