package caltaren.zabus.printing;

/**
 * Font style of document text, independent of the PDF library. Converted by
 * {@link caltaren.zabus.printing.util.DocumentUtil#convertToLowagieFont(FontStyle)}.
 */
public enum FontStyle {
    NORMAL, BOLD, ITALIC, UNDERLINE
}
