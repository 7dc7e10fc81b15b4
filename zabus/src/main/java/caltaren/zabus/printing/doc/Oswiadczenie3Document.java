/*
 * Produces a statement PDF for a patient on top of AbstractDocument. The constructor loads the
 * shared Oswiadczenie bundle and sets the inherited page-number and header fields. The
 * writeContent override then adds spacing, title lines and one paragraph taken from keys prefixed
 * 3_, with the patient's first name, last name and PESEL appended to the first two lines. The
 * private helpers at the end build table cells with fixed alignment and padding, either from a
 * bundle key or from literal text.
 */
package caltaren.zabus.printing.doc;

import com.lowagie.text.DocumentException;

import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.User;
import caltaren.zabus.printing.AbstractDocument;
import caltaren.zabus.printing.ElementAlignment;
import caltaren.zabus.printing.FontStyle;
import caltaren.zabus.printing.util.DocumentUtil;

import java.util.Locale;
import java.util.ResourceBundle;

public class Oswiadczenie3Document extends AbstractDocument {

    private final ResourceBundle resourceBundle;
    /**
     * Patient whose name and PESEL are printed. It may be null, and then writeContent prints only
     * the labels.
     */
    private Patient             p;

    public Oswiadczenie3Document(Patient _p, Locale pLocale, User doctor) {
        super(pLocale, false);

        p = _p;

        // All five Oswiadczenie documents share this bundle. Every key read below must exist for
        // pLocale or its fallback, because getString throws MissingResourceException on a missing
        // key.
        resourceBundle = ResourceBundle.getBundle("incomtech/zabus/printing/i18n/Oswiadczenie", pLocale);

        addPageNumbers = true;

        // The header fields are assigned only after resourceBundle is loaded, because both titles
        // are read from it.
        addHeader    = true;
        headerDoctor = doctor;
        headerTitle  = resourceBundle.getString("3_header");
        headerTitle2 = resourceBundle.getString("3_header2");
    }

    @Override
    protected void writeContent() throws DocumentException {
        setDefaultFontSize(10);

        addSpacingBefore(30.0f);

        String s;
        // Name line: label, two spaces, first name, one space, last name. Each name part is
        // skipped when the patient or that part is null. Example: first name Jan and last name
        // null give the label followed by "  Jan ". A null patient gives the label and three
        // spaces.
        s = resourceBundle.getString("3_t1") + "  ";
        if ( (p != null) && (p.getFirstName() != null) ) {
            s += p.getFirstName();
        }
        s += " ";
        if ( (p != null) && (p.getLastName() != null) ) {
            s += p.getLastName();
        }
        addTitle(s, getFont(3.0f, FontStyle.NORMAL), ElementAlignment.LEFT);

        // The PESEL line is built the same way. A null patient or PESEL leaves the label with two
        // trailing spaces.
        s = resourceBundle.getString("3_t2") + "  ";
        if ( (p != null) && (p.getPesel() != null) ) {
            s += p.getPesel();
        }

        addTitle(s, getFont(3.0f, FontStyle.NORMAL), ElementAlignment.LEFT);

        addSpacingBefore(10.0f);
        addTitle(resourceBundle.getString("3_t3"), getFont(3.0f, FontStyle.NORMAL), ElementAlignment.LEFT);

        addSpacingBefore(10.0f);
        addTitle(resourceBundle.getString("3_t4"), getFont(3.0f, FontStyle.NORMAL), ElementAlignment.LEFT);

        addSpacingBefore(20.0f);
        // 3_t5 is the only body element here added through addParagraph, with no explicit font or
        // alignment passed.
        addParagraph(resourceBundle.getString("3_t5"));

        addSpacingBefore(30.0f);
        addTitle(resourceBundle.getString("3_t6"), getFont(2.0f, FontStyle.NORMAL), ElementAlignment.LEFT);

        addSpacingBefore(20.0f);
        addTitle(resourceBundle.getString("3_t7"), getFont(2.0f, FontStyle.NORMAL), ElementAlignment.LEFT);

    }

    /**
     * Builds a cell whose text is the bundle value for pCellName. It is aligned left and top,
     * padded 2 at the top and 4 on the other sides, and spans colspan columns and rowspan rows.
     */
    private com.lowagie.text.pdf.PdfPCell getColumnCell(String pCellName, int colspan, int rowspan) throws DocumentException {
        com.lowagie.text.pdf.PdfPCell c1;
        c1 = new com.lowagie.text.pdf.PdfPCell();
        c1.setPhrase(new com.lowagie.text.Phrase(resourceBundle.getString(pCellName), getFont(-1.0f, FontStyle.NORMAL)));
        c1.setHorizontalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.LEFT));
        c1.setVerticalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.TOP));
        c1.setPaddingTop(2.0f);
        c1.setPaddingBottom(4.0f);
        c1.setPaddingRight(4.0f);
        c1.setPaddingLeft(4.0f);
        c1.setColspan(colspan);
        c1.setRowspan(rowspan);
        return c1;
    }

    /**
     * Same as the three-argument form, except the int fontSize is passed to getFont, widened to
     * float, instead of the fixed -1.0f.
     */
    private com.lowagie.text.pdf.PdfPCell getColumnCell(String pCellName, int colspan, int rowspan, int fontSize) throws DocumentException {
        com.lowagie.text.pdf.PdfPCell c1;
        c1 = new com.lowagie.text.pdf.PdfPCell();
        c1.setPhrase(new com.lowagie.text.Phrase(resourceBundle.getString(pCellName), getFont(fontSize, FontStyle.NORMAL)));
        c1.setHorizontalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.LEFT));
        c1.setVerticalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.TOP));
        c1.setPaddingTop(2.0f);
        c1.setPaddingBottom(4.0f);
        c1.setPaddingRight(4.0f);
        c1.setPaddingLeft(4.0f);
        c1.setColspan(colspan);
        c1.setRowspan(rowspan);
        return c1;
    }

    /**
     * Unlike getColumnCell, pCellName here is the literal text to print, not a bundle key, and it
     * is set in italic.
     */
    private com.lowagie.text.pdf.PdfPCell getColumnCell2(String pCellName, int colspan, int rowspan) throws DocumentException {
        com.lowagie.text.pdf.PdfPCell c1;
        c1 = new com.lowagie.text.pdf.PdfPCell();
        c1.setPhrase(new com.lowagie.text.Phrase(pCellName, getFont(-1.0f, FontStyle.ITALIC)));
        c1.setHorizontalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.LEFT));
        c1.setVerticalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.TOP));
        c1.setPaddingTop(2.0f);
        c1.setPaddingBottom(4.0f);
        c1.setPaddingRight(4.0f);
        c1.setPaddingLeft(4.0f);
        c1.setColspan(colspan);
        c1.setRowspan(rowspan);
        return c1;
    }
}
