package caltaren.zabus.printing;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import caltaren.zabus.dao.PrintingFooterSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Page event printing the footer of every page: the practice data of the user's footer profile
 * (when there is one), then a line with the producer text on the left and the page number on
 * the right.
 */
public class PageFooter extends PdfPageEventHelper {

    /** Space between the body and the footer */
    private static final float GAP = 4;

    private final Font font;
    private final boolean addPageNumbers;
    private final boolean addProducer;
    private final String producerText;
    private final String pageLabel;
    private final float marginBottom;
    private final float lineHeight;
    private final List<String> lines = new ArrayList<>();

    /**
     * @param document the document the event is registered for
     * @param footer the practice data, null for none
     * @param marginBottom the bottom page margin, below which nothing is printed
     * @param locale locale of the footer labels
     */
    public PageFooter(Document document, Font font, PrintingFooterSettings footer, boolean addPageNumbers,
            boolean addProducer, String producerText, String pageLabel, float marginBottom, Locale locale) {
        this.font = font;
        this.addPageNumbers = addPageNumbers;
        this.addProducer = addProducer;
        this.producerText = producerText;
        this.pageLabel = pageLabel;
        this.marginBottom = marginBottom;
        this.lineHeight = font.getSize() * 1.2f;
        if (footer != null) {
            ResourceBundle b = ResourceBundle.getBundle("incomtech/zabus/printing/i18n/SharedText", locale); // NOI18N
            String city = join(" ", footer.getPostalCode(), footer.getCity());
            lines.add(join(", ", footer.getName(), footer.getStreet(), city));
            lines.add(join(", ", label(b, "footer_nip", footer.getNip()), label(b, "footer_regon", footer.getRegon()),
                    label(b, "footer_nfz", footer.getNrContractNfz()), label(b, "footer_resort_code", footer.getResortCode())));
            lines.add(join(", ", label(b, "footer_phone_reception", footer.getPhoneReception()),
                    label(b, "footer_phone", footer.getPhone()), label(b, "footer_email", footer.getEmail()),
                    label(b, "footer_www", footer.getWebPage())));
            lines.removeIf(String::isEmpty);
        }
    }

    /**
     * @return the vertical space the footer takes, to be added to the bottom margin
     */
    public float getFooterHeight() {
        return GAP + lineHeight * (lines.size() + (addPageNumbers || addProducer ? 1 : 0));
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        PdfContentByte cb = writer.getDirectContent();
        float y = marginBottom + getFooterHeight() - GAP / 2;
        cb.setLineWidth(0.5f);
        cb.moveTo(document.left(), y);
        cb.lineTo(document.right(), y);
        cb.stroke();
        // Baselines sit a quarter of a line above the bottom of each line.
        y -= GAP / 2 + lineHeight * 0.75f;
        for (String line : lines) {
            ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, new Phrase(line, font),
                    (document.left() + document.right()) / 2, y, 0);
            y -= lineHeight;
        }
        if (addProducer) {
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(producerText, font), document.left(), y, 0);
        }
        if (addPageNumbers) {
            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT,
                    new Phrase(pageLabel + " " + writer.getPageNumber(), font), document.right(), y, 0);
        }
    }

    private static String label(ResourceBundle pBundle, String pKey, String pValue) {
        return pValue == null || pValue.trim().isEmpty() ? null : pBundle.getString(pKey) + " " + pValue.trim();
    }

    /**
     * Joins the non-empty parts with the separator.
     */
    private static String join(String pSeparator, String... pParts) {
        StringBuilder sb = new StringBuilder();
        for (String part : pParts) {
            if (part != null && !part.trim().isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(pSeparator);
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }
}
