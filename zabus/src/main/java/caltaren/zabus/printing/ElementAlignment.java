package caltaren.zabus.printing;

/**
 * Alignment of a document element, independent of the PDF library. Converted by
 * {@link caltaren.zabus.printing.util.DocumentUtil#convertToLowagieAlignment(ElementAlignment)}.
 */
public enum ElementAlignment {
    LEFT, CENTER, RIGHT, TOP, MIDDLE
}
