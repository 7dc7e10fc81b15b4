package caltaren.zabus.printing.util;

import com.lowagie.text.Element;
import com.lowagie.text.Font;

import caltaren.zabus.printing.ElementAlignment;
import caltaren.zabus.printing.FontStyle;

/**
 * Converts the library-neutral printing enums to iText constants.
 */
public final class DocumentUtil {

    private DocumentUtil() {
    }

    /**
     * @return the iText Element.ALIGN_* value, usable for paragraphs, images and cells
     */
    public static int convertToLowagieAlignment(ElementAlignment pAlignment) {
        switch (pAlignment) {
        case CENTER:
            return Element.ALIGN_CENTER;
        case RIGHT:
            return Element.ALIGN_RIGHT;
        case TOP:
            return Element.ALIGN_TOP;
        case MIDDLE:
            return Element.ALIGN_MIDDLE;
        default:
            return Element.ALIGN_LEFT;
        }
    }

    /**
     * @return the iText Font style bits
     */
    public static int convertToLowagieFont(FontStyle pStyle) {
        switch (pStyle) {
        case BOLD:
            return Font.BOLD;
        case ITALIC:
            return Font.ITALIC;
        case UNDERLINE:
            return Font.UNDERLINE;
        default:
            return Font.NORMAL;
        }
    }
}
