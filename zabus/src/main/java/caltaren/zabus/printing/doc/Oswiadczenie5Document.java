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

public class Oswiadczenie5Document extends AbstractDocument {

    private final ResourceBundle resourceBundle;
    /**
     * Patient whose name and PESEL are printed. It may be null, leaving only the labels.
     */
    private Patient             p;

    public Oswiadczenie5Document(Patient _p, Locale pLocale, User doctor) {
        super(pLocale, false);

        p = _p;

        resourceBundle = ResourceBundle.getBundle("incomtech/zabus/printing/i18n/Oswiadczenie", pLocale);

        addPageNumbers = true;

        addHeader    = true;
        headerDoctor = doctor;
        headerTitle  = resourceBundle.getString("5_header");
        headerTitle2 = resourceBundle.getString("5_header2");
    }

    @Override
    protected void writeContent() throws DocumentException {
        setDefaultFontSize(10);

        // Starts 10 below the header, less than the 30 used by documents 3 and 4. This document
        // also skips the 3_t3 and 3_t4 lines those two print.
        addSpacingBefore(10.0f);

        String s;
        // Name line: label, two spaces, first name, one space, last name, each part dropped when
        // null. Example: first name Ewa, last name Nowak gives label + "  Ewa Nowak".
        s = resourceBundle.getString("3_t1") + "  ";
        if ( (p != null) && (p.getFirstName() != null) ) {
            s += p.getFirstName();
        }
        s += " ";
        if ( (p != null) && (p.getLastName() != null) ) {
            s += p.getLastName();
        }
        addTitle(s, getFont(3.0f, FontStyle.NORMAL), ElementAlignment.LEFT);

        // PESEL line. With no patient or no PESEL it is just the label and two spaces.
        s = resourceBundle.getString("3_t2") + "  ";
        if ( (p != null) && (p.getPesel() != null) ) {
            s += p.getPesel();
        }

        addTitle(s, getFont(3.0f, FontStyle.NORMAL), ElementAlignment.LEFT);

        addSpacingBefore(10.0f);
        // Four body paragraphs follow, from 5_t1 to 5_t4, with the largest gap, 50, before the
        // last.
        addParagraph(resourceBundle.getString("5_t1"));

        addSpacingBefore(10.0f);
        addParagraph(resourceBundle.getString("5_t2"));

        addSpacingBefore(10.0f);
        addParagraph(resourceBundle.getString("5_t3"));

        addSpacingBefore(50.0f);
        addParagraph(resourceBundle.getString("5_t4"));

        addSpacingBefore(15.0f);
        // Closes with the same 3_t6 and 3_t7 lines as document 3, at 15 spacing each instead of 30
        // and 20.
        addTitle(resourceBundle.getString("3_t6"), getFont(2.0f, FontStyle.NORMAL), ElementAlignment.LEFT);

        addSpacingBefore(15.0f);
        addTitle(resourceBundle.getString("3_t7"), getFont(2.0f, FontStyle.NORMAL), ElementAlignment.LEFT);

    }

    /**
     * Builds a cell from the bundle value for pCellName. It is aligned left and top, padded 2 at
     * the top and 4 on the other sides, and spans colspan columns and rowspan rows.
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
     * Same as above, but the font size argument comes from the int fontSize, widened to float.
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
     * Shows pCellName as given, in italic, instead of looking it up in the bundle.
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
