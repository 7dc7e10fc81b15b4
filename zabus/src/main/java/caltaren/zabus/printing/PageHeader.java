package caltaren.zabus.printing;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Page event printing a three-column header above the body of every page: left block (doctor,
 * specialisation, PWZ number), centre block (document titles), right block (print date, doctor,
 * patient), followed by a separator bar.
 * <p>
 * The height is worked out before the document is opened, when only the orientation is known,
 * so it assumes an A4 page with side margins of {@link #SIDE_MARGIN}.
 */
public class PageHeader extends PdfPageEventHelper {

    /** Side margin assumed while the height is worked out */
    private static final float SIDE_MARGIN = 50;

    /** Thickness of the separator bar */
    private static final float BAR_THICKNESS = 1;

    private String textLeft;
    private String textLeft2;
    private String textLeft3;
    private String textCenter;
    private String textCenter2;
    private String textCenter3;
    private String textRight;
    private String textRight2;
    private String textRight3;
    private Font fontLeft = new Font();
    private Font fontCenter = new Font();
    private Font fontCenter2 = new Font();
    private Font fontRight = new Font();

    /** Space between the texts and the bar */
    private float marginExtra = 4;

    /** Extra space reserved below the bar */
    private float korekta = 0;

    private boolean isRotate = false;
    private float headerHeight;

    public void setTextLeft(String textLeft) {
        this.textLeft = textLeft;
    }

    public void setTextLeft2(String textLeft2) {
        this.textLeft2 = textLeft2;
    }

    public void setTextLeft3(String textLeft3) {
        this.textLeft3 = textLeft3;
    }

    public void setFontLeft(Font fontLeft) {
        this.fontLeft = fontLeft;
    }

    public void setTextCenter(String textCenter) {
        this.textCenter = textCenter;
    }

    public void setTextCenter2(String textCenter2) {
        this.textCenter2 = textCenter2;
    }

    public void setTextCenter3(String textCenter3) {
        this.textCenter3 = textCenter3;
    }

    public void setFontCenter(Font fontCenter) {
        this.fontCenter = fontCenter;
    }

    /**
     * Font of the second and third centre lines.
     */
    public void setFontCenter2(Font fontCenter2) {
        this.fontCenter2 = fontCenter2;
    }

    public void setTextRight(String textRight) {
        this.textRight = textRight;
    }

    public void setTextRight2(String textRight2) {
        this.textRight2 = textRight2;
    }

    public void setTextRight3(String textRight3) {
        this.textRight3 = textRight3;
    }

    public void setFontRight(Font fontRight) {
        this.fontRight = fontRight;
    }

    public void setMarginExtra(float marginExtra) {
        this.marginExtra = marginExtra;
    }

    public void setKorekta(float korekta) {
        this.korekta = korekta;
    }

    /**
     * @param isRotate true for a landscape page; the centre column then gets half of the width instead of
     *            three sevenths
     */
    public void setIsRotate(boolean isRotate) {
        this.isRotate = isRotate;
    }

    /**
     * Must be called after all texts and fonts are set and before the document is opened.
     *
     * @return the vertical space the header takes, to be added to the top margin
     */
    public float getHeaderHeight() {
        Rectangle page = isRotate ? PageSize.A4.rotate() : PageSize.A4;
        headerHeight = buildTable(page.getWidth() - 2 * SIDE_MARGIN).getTotalHeight()
                + marginExtra + BAR_THICKNESS + korekta;
        return headerHeight;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        PdfPTable table = buildTable(document.right() - document.left());
        // The document's top margin holds the header, so the header starts headerHeight above
        // the body.
        float top = document.top() + headerHeight;
        PdfContentByte cb = writer.getDirectContent();
        table.writeSelectedRows(0, -1, document.left(), top, cb);
        float barY = top - table.getTotalHeight() - marginExtra - BAR_THICKNESS / 2;
        cb.setLineWidth(BAR_THICKNESS);
        cb.moveTo(document.left(), barY);
        cb.lineTo(document.right(), barY);
        cb.stroke();
    }

    private PdfPTable buildTable(float width) {
        PdfPTable table = new PdfPTable(isRotate ? new float[] { 1, 2, 1 } : new float[] { 1, 1.5f, 1 });
        table.addCell(getCell(Element.ALIGN_LEFT, fontLeft, textLeft, fontLeft, textLeft2, textLeft3));
        table.addCell(getCell(Element.ALIGN_CENTER, fontCenter, textCenter, fontCenter2, textCenter2, textCenter3));
        table.addCell(getCell(Element.ALIGN_RIGHT, fontRight, textRight, fontRight, textRight2, textRight3));
        table.setTotalWidth(width);
        table.setLockedWidth(true);
        return table;
    }

    /**
     * A borderless cell with the first line in pFirstFont and the next lines in pFont. Null or
     * empty lines are left out.
     */
    private PdfPCell getCell(int pAlignment, Font pFirstFont, String pFirst, Font pFont, String... pLines) {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        addLine(cell, pAlignment, pFirst, pFirstFont);
        for (String line : pLines) {
            addLine(cell, pAlignment, line, pFont);
        }
        return cell;
    }

    private void addLine(PdfPCell pCell, int pAlignment, String pText, Font pFont) {
        if (pText != null && !pText.isEmpty()) {
            Paragraph p = new Paragraph(pText, pFont);
            p.setAlignment(pAlignment);
            pCell.addElement(p);
        }
    }
}
