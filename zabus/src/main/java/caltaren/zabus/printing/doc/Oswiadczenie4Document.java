/*
 * Produces the fourth statement PDF for a patient, built like document 3. The constructor loads
 * the shared Oswiadczenie bundle and sets page numbering and three header titles from the 4_header
 * keys. writeContent prints the patient name and PESEL block using document 3's keys 3_t1 to 3_t4,
 * then a paragraph and three lines from keys 4_t1 to 4_t4. The cell helpers at the end build table
 * cells from a bundle key or from literal text, with one fixed padding and alignment.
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

public class Oswiadczenie4Document extends AbstractDocument {

    private final ResourceBundle resourceBundle;
    /**
     * Patient whose name and PESEL fill the opening lines. A null value is tolerated, and then
     * only the labels are printed.
     */
    private Patient             p;

    public Oswiadczenie4Document(Patient _p, Locale pLocale, User doctor) {
        super(pLocale, false);

        p = _p;

        // Same bundle as the other statement documents. This class reads keys from both the 4_ and
        // 3_ sets, so both must be present for pLocale or its fallback.
        resourceBundle = ResourceBundle.getBundle("incomtech/zabus/printing/i18n/Oswiadczenie", pLocale);

        addPageNumbers = true;

        addHeader    = true;
        headerDoctor = doctor;
        headerTitle  = resourceBundle.getString("4_header");
        headerTitle2 = resourceBundle.getString("4_header2");
        // Unlike documents 3 and 5, a third header title is set, read from 4_header3.
        headerTitle3 = resourceBundle.getString("4_header3");
    }

    @Override
    protected void writeContent() throws DocumentException {
        setDefaultFontSize(10);

        addSpacingBefore(30.0f);

        String s;
        // The patient block reuses keys 3_t1 to 3_t4, so editing those bundle entries changes this
        // document and document 3 alike. Example: last name Kowalski with no first name gives the
        // label, three spaces, then Kowalski.
        s = resourceBundle.getString("3_t1") + "  ";
        if ( (p != null) && (p.getFirstName() != null) ) {
            s += p.getFirstName();
        }
        s += " ";
        if ( (p != null) && (p.getLastName() != null) ) {
            s += p.getLastName();
        }
        addTitle(s, getFont(3.0f, FontStyle.NORMAL), ElementAlignment.LEFT);

        // A null patient or PESEL leaves the label followed by two spaces.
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
        // From here on, text comes from the 4_ keys: one paragraph, then three lines. The widest
        // gap, 50, comes before 4_t3.
        addParagraph(resourceBundle.getString("4_t1"));

        addSpacingBefore(20.0f);
        addTitle(resourceBundle.getString("4_t2"), getFont(2.0f, FontStyle.NORMAL), ElementAlignment.LEFT);

        addSpacingBefore(50.0f);
        addTitle(resourceBundle.getString("4_t3"), getFont(2.0f, FontStyle.NORMAL), ElementAlignment.LEFT);

        addSpacingBefore(20.0f);
        addTitle(resourceBundle.getString("4_t4"), getFont(2.0f, FontStyle.NORMAL), ElementAlignment.LEFT);

    }

    /**
     * Builds a cell from the bundle value for pCellName. It is aligned left and top, padded 2 at
     * the top and 4 elsewhere, and spans the given columns and rows.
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
     * Variant that passes the caller's int fontSize to getFont, widened to float, in place of
     * -1.0f.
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
     * Prints pCellName itself in italic, not a bundle lookup, with the same padding and alignment
     * as getColumnCell.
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
