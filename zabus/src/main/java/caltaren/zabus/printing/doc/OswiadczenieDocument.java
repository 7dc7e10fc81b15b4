/*
 * Produces a statement form as a PDF: four tables of labels from the shared Oswiadczenie bundle,
 * filled with the patient's name, address and identity document, followed by a new page of
 * explanatory text. The constructor sets the inherited header titles, header fonts, page numbering
 * and marginExtra. writeContent adds the tables in order through addTable, then calls
 * document.newPage and writes titles and paragraphs. Labels come from getColumnCell, which looks
 * up a bundle key. Patient values go through getColumnCell2, which prints its argument as given in
 * italic. Without a patient, the bundle's pusto key fills the value cells.
 */
package caltaren.zabus.printing.doc;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;

import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.User;
import caltaren.zabus.printing.AbstractDocument;
import caltaren.zabus.printing.ElementAlignment;
import caltaren.zabus.printing.FontStyle;
import caltaren.zabus.printing.util.DocumentUtil;

import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

public class OswiadczenieDocument extends AbstractDocument {
    private final ResourceBundle resourceBundle;
    /**
     * Patient supplying name, address, PESEL and document data. It may be null, and then label
     * cells such as pusto, ulica and kod take the place of the values.
     */
    private Patient             p;

    public OswiadczenieDocument(Patient _p, Locale pLocale, User doctor) {
        super(pLocale, false);

        p = _p;

        resourceBundle = ResourceBundle.getBundle("incomtech/zabus/printing/i18n/Oswiadczenie", pLocale);

        addPageNumbers = true;

        addHeader    = true;
        headerDoctor = doctor;
        headerTitle  = resourceBundle.getString("header");
        headerTitle2 = resourceBundle.getString("header2");
        // If getFont throws, the exception is discarded and headerFont, and likewise headerFont2
        // below, keeps the value it already had, so construction does not fail over a font.
        try {
            headerFont = getFont(4.0f, FontStyle.UNDERLINE);
        } catch (Exception e) { ; };
        try {
            headerFont2 = getFont(0.0f, FontStyle.NORMAL);
        } catch (Exception e) { ; };

        marginExtra = 12.0f;

    }

    @Override
    protected void writeContent() throws DocumentException {
        setDefaultFontSize(10);

        PdfPTable pt;

        // Four-column table. Each row must add up to 4 columns, counting cells spanned from rows
        // above. Every branch below adds cells of matching widths, so the grid lines up whether or
        // not a patient is given.
        pt = new PdfPTable(4);
        pt.setSpacingBefore(5.0f);
        pt.setWidthPercentage(100);
        pt.addCell(getColumnCell("skladajacy_oswiadczenie", 4, 1, 1));
        pt.addCell(getColumnCell("imie", 1, 1));
        // Objects.toString turns a null name part into "". Example: first name Jan and no last
        // name prints "Jan ".
        if (p!=null)
            pt.addCell(getColumnCell2(Objects.toString(p.getFirstName(), "") + " " + Objects.toString(p.getLastName(), ""), 3, 1));
        else
            pt.addCell(getColumnCell("pusto", 3, 1));
        // The address label spans two rows, so each of the next two rows has 3 free columns. With
        // a patient, the street fills the first row and postcode plus city the second. Without
        // one, three one-column labels fill the first row and kod, spanning 3, fills the second.
        pt.addCell(getColumnCell("adres", 1, 2));
        if (p!=null) {
            pt.addCell(getColumnCell2(p.getStreet(), 3, 1));
            pt.addCell(getColumnCell2(Objects.toString(p.getCityCode(), "") + " " + Objects.toString(p.getCity(), ""), 3, 1));
        }
        else {
            pt.addCell(getColumnCell("ulica", 1, 1));
            pt.addCell(getColumnCell("nr_dom", 1, 1));
            pt.addCell(getColumnCell("nr_miesz", 1, 1));
            pt.addCell(getColumnCell("kod", 3, 1));
        }
        pt.addCell(getColumnCell("pesel", 1, 1));
        if (p!=null) {
            // The PESEL is placed here only when doc_type equals "Pesel" exactly. The comparison
            // is case-sensitive, so any other spelling sends the value to the document rows
            // instead.
            if ((p.getDoc_type()!=null) && (p.getDoc_type().equals("Pesel")))
                pt.addCell(getColumnCell2(p.getPesel(), 3, 1));
            else
                pt.addCell(getColumnCell("pusto", 3, 1));
        }
        else
            pt.addCell(getColumnCell("pusto", 3, 1));
        // The document label spans two rows. Its first row is rodzaj plus a 2-wide value, 1+1+2.
        // Its second row is seria plus a 2-wide value, which is also 1+1+2 once the spanned label
        // is counted.
        pt.addCell(getColumnCell("dokument", 1, 2));
        pt.addCell(getColumnCell("rodzaj", 1, 1));
        if (p!=null) {
            // For any non-null type other than "Pesel", the type name and the getPesel value are
            // printed here. A null doc_type falls to the else branch and leaves both cells as
            // pusto.
            if ((p.getDoc_type()!=null) && (!p.getDoc_type().equals("Pesel"))) {
                pt.addCell(getColumnCell2(p.getDoc_type(), 2, 1));
                pt.addCell(getColumnCell("seria", 1, 1));
                pt.addCell(getColumnCell2(p.getPesel(), 2, 1));
            }
            else {
                pt.addCell(getColumnCell("pusto", 2, 1));
                pt.addCell(getColumnCell("seria", 1, 1));
                pt.addCell(getColumnCell("pusto", 2, 1));
            }
        }
        else {
            pt.addCell(getColumnCell("pusto", 2, 1));
            pt.addCell(getColumnCell("seria", 1, 1));
            pt.addCell(getColumnCell("pusto", 2, 1));
        }

        addTable(pt);

        // Three columns: the header and t1 span the full width. t2 and t3 each span two rows in
        // the first two columns, while t4 and t4x stack in the third column beside them.
        pt = new PdfPTable(3);
        pt.setSpacingBefore(5.0f);
        pt.setWidthPercentage(100);
        pt.addCell(getColumnCell("tresc", 3, 1, 1));
        pt.addCell(getColumnCell("t1", 3, 1));
        pt.addCell(getColumnCell("t2", 1, 2));
        pt.addCell(getColumnCell("t3", 1, 2));
        pt.addCell(getColumnCell("t4", 1, 1));
        pt.addCell(getColumnCell("t4x", 1, 1));

        addTable(pt);

        // Relative widths, one per column, which setWidths requires. The first column gets
        // 0.03/1.03, about 3% of the table, for the empty cell beside each of t5 to t8.
        float[] widths = { 0.03f, 1.0f };
        pt = new PdfPTable(2);
        pt.setSpacingBefore(5.0f);
        pt.setWidthPercentage(100);
        pt.setWidths(widths);
        pt.addCell(getColumnCell("podstawa", 2, 1, 1));
        pt.addCell(getColumnCell("pusto", 1, 1));
        pt.addCell(getColumnCell("t5", 1, 1));
        pt.addCell(getColumnCell("pusto", 1, 1));
        pt.addCell(getColumnCell("t6", 1, 1));
        pt.addCell(getColumnCell("pusto", 1, 1));
        pt.addCell(getColumnCell("t7", 1, 1));
        pt.addCell(getColumnCell("pusto", 1, 1));
        pt.addCell(getColumnCell("t8", 1, 1));

        addTable(pt);

        // The header and t9 take full rows, while t10, t11 and t12 share the last row.
        pt = new PdfPTable(3);
        pt.setSpacingBefore(5.0f);
        pt.setWidthPercentage(100);
        pt.addCell(getColumnCell("swiad", 3, 1, 1));
        pt.addCell(getColumnCell("t9", 3, 1));
        pt.addCell(getColumnCell("t10", 1, 1));
        pt.addCell(getColumnCell("t11", 1, 1));
        pt.addCell(getColumnCell("t12", 1, 1));

        addTable(pt);

        // Starts a new page, so the explanations and instructions always begin below the four
        // tables on their own page.
        document.newPage();


        addTitle(resourceBundle.getString("objasnienia"), getFont(3.0f, FontStyle.NORMAL), ElementAlignment.CENTER);

        addParagraph(resourceBundle.getString("t13"));
        addParagraph(resourceBundle.getString("t14"));
        addParagraph(resourceBundle.getString("t15"));
        addParagraph(resourceBundle.getString("t16"));
        addParagraph(resourceBundle.getString("t17"));

        addSpacingBefore(10.0f);

        addTitle(resourceBundle.getString("pouczenie"), getFont(3.0f, FontStyle.NORMAL), ElementAlignment.CENTER);
        addParagraph(resourceBundle.getString("t18"));

    }

    /**
     * Builds a cell from the bundle value for pCellName. It is aligned left and top, padded 2 at
     * the top and 4 on the other sides, and spans the given columns and rows. Used for every label
     * and for pusto placeholders.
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
     * The section headers call this with fontSize 1, which is widened to float for getFont in
     * place of -1.0f.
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
     * Takes literal patient text, not a bundle key, and sets it in italic so filled-in values
     * stand apart from labels.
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
