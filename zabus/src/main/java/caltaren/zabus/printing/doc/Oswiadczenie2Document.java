/*
 * Builds a statement form as a PDF, filled with one patient's data when one is given. The
 * constructor switches on the inherited page numbers and header and sets the header texts from the
 * bundle. writeContent then adds five tables in order and, after a page break, the explanation and
 * instruction paragraphs. Label cells come from getColumnCell, which looks texts up in the
 * resource bundle, while getColumnCell2 prints literal patient values in italics. When p is null,
 * the patient table falls back to blank label cells like those of the first table.
 */
package caltaren.zabus.printing.doc;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.User;
import caltaren.zabus.printing.AbstractDocument;
import caltaren.zabus.printing.ElementAlignment;
import caltaren.zabus.printing.FontStyle;
import caltaren.zabus.printing.util.DocumentUtil;

import java.util.Locale;
import java.util.ResourceBundle;

public class Oswiadczenie2Document extends AbstractDocument {

	/** Resource Bundle for fetching strings and config. */
	private final ResourceBundle resourceBundle;

	/**
	 * Constructor
	 * @param _p Patient the statement concerns, may be null
	 * @param pLocale
	 * @param doctor
	 */
	public Oswiadczenie2Document(Patient _p, Locale pLocale, User doctor) {
		super(pLocale, false);

		// p may be null; writeContent tests it before every read of patient data.
		p = _p;

		// Get the resource bundle labels
		resourceBundle = ResourceBundle.getBundle("incomtech/zabus/printing/i18n/Oswiadczenie", pLocale);

		// Additional options
        addPageNumbers = true;
        addHeader = true;

		// Header content
		headerDoctor     = doctor;
		headerTitle      = resourceBundle.getString("header");
		headerTitle2      = resourceBundle.getString("header3");
		headerTitle3      = resourceBundle.getString("header4");
		// getFont declares a checked exception; a failure is ignored here and leaves that header
		// font field unchanged.
		try {headerFont  = getFont(4f, FontStyle.UNDERLINE);} catch (Exception e){}
		try {headerFont2 = getFont(0f, FontStyle.NORMAL);} catch (Exception e){}

        marginExtra = 6;
        korekta = 20;

    }

	/** Patient */
	private Patient p;


	/*
	 * (non-Javadoc)
	 * @see caltaren.zabus.printing.AbstractDocument#writeContent()
	 */
	@Override
	protected void writeContent() throws DocumentException {

		setDefaultFontSize(10f);

		//PODSTAWOWE DANE - pierwszy informacyjny box
		PdfPTable table           = new PdfPTable(4);
		table.setSpacingBefore(5);
		table.setWidthPercentage(100f);

		
		// Every row of this four-column table must fill exactly four columns: the title spans all
		// four, and each label plus filler sums to four, e.g. imie 1 + pusto 3.
		table.addCell(getColumnCell("skladajacy_oswiadczenie", 4, 1, 1));
		
		table.addCell(getColumnCell("imie", 1,1));
		table.addCell(getColumnCell("pusto", 3,1));
		
		// adres spans two rows, so its first row adds three one-column cells and the second row
		// needs only kod spanning three to reach four.
		table.addCell(getColumnCell("adres", 1,2));
		table.addCell(getColumnCell("ulica", 1,1));
		table.addCell(getColumnCell("nr_dom", 1,1));
		table.addCell(getColumnCell("nr_miesz", 1,1));
		table.addCell(getColumnCell("kod", 3,1));
		
		table.addCell(getColumnCell("pesel", 1,1));
		table.addCell(getColumnCell("pusto", 3,1));
		
		// dokument also spans two rows: rodzaj and a two-column blank fill the first, and seria
		// and another two-column blank fill the second.
		table.addCell(getColumnCell("dokument", 1,2));
		table.addCell(getColumnCell("rodzaj", 1,1));
		table.addCell(getColumnCell("pusto", 2,1));
		table.addCell(getColumnCell("seria", 1,1));
		table.addCell(getColumnCell("pusto", 2,1));
		
		table.addCell(getColumnCell("dzialajac", 1,1));
		table.addCell(getColumnCell("opcje", 3,1));
		
		addTable(table);
		//----------------------------------------------------


		PdfPTable table1 = new PdfPTable(4);
		table1.setSpacingBefore(5);
		table1.setWidthPercentage(100f);

		table1.addCell(getColumnCell("dotyczy_oswiad", 4, 1,1));

		table1.addCell(getColumnCell("imie", 1, 1));
		if(p!=null)table1.addCell(getColumnCell2(p.getFirstName()+" "+p.getLastName(), 3, 1));
		else         table1.addCell(getColumnCell("pusto", 3, 1));
		
		table1.addCell(getColumnCell("adres", 1, 2));
		// With a patient, the two-row adres label is followed by two three-column italic cells,
		// street then postcode and city; without one, the blank labels of the first table are
		// used.
		if(p!=null){
			table1.addCell(getColumnCell2(p.getStreet(), 3, 1));
			table1.addCell(getColumnCell2(p.getCityCode()+" "+p.getCity(), 3, 1));
		} else {
			table1.addCell(getColumnCell("ulica", 1, 1));
			table1.addCell(getColumnCell("nr_dom", 1, 1));
			table1.addCell(getColumnCell("nr_miesz", 1, 1));
			table1.addCell(getColumnCell("kod", 3, 1));
		}

		table1.addCell(getColumnCell("pesel", 1, 1));
		if(p!=null){
			// Only a doc_type exactly equal to Pesel, compared case-sensitively, puts getPesel in
			// this row; null or any other type leaves it blank.
			if(p.getDoc_type()!=null&&p.getDoc_type().equals("Pesel"))table1.addCell(getColumnCell2(p.getPesel(), 3, 1));
			else                       table1.addCell(getColumnCell("pusto", 3, 1));
		} else {
			table1.addCell(getColumnCell("pusto", 3, 1));
		}

		table1.addCell(getColumnCell("dokument", 1, 2));
		table1.addCell(getColumnCell("rodzaj", 1, 1));
		if(p!=null){
			// Any other non-null doc_type fills the rodzaj row with the type and prints getPesel
			// under seria, so that value appears in one place only.
			if(p.getDoc_type()!=null&&!p.getDoc_type().equals("Pesel")){
				table1.addCell(getColumnCell2(p.getDoc_type(), 2, 1));
				table1.addCell(getColumnCell("seria", 1, 1));
				table1.addCell(getColumnCell2(p.getPesel(), 2, 1));
			} else {
				table1.addCell(getColumnCell("pusto", 2, 1));
				table1.addCell(getColumnCell("seria", 1, 1));
				table1.addCell(getColumnCell("pusto", 2, 1));
			}
		} else {
			table1.addCell(getColumnCell("pusto", 2, 1));
			table1.addCell(getColumnCell("seria", 1, 1));
			table1.addCell(getColumnCell("pusto", 2, 1));
		}
		
		addTable(table1);
		//----------------------------------------------------

		PdfPTable table2 = new PdfPTable(3);
		table2.setSpacingBefore(5);
		table2.setWidthPercentage(100f);

		table2.addCell(getColumnCell("tresc2", 3, 1, 1));
		table2.addCell(getColumnCell("t1x", 3, 1));
		
		// t2 and t3 each span two rows of this three-column table, so the second row holds only
		// t4x, placed under t4xx.
		table2.addCell(getColumnCell("t2", 1, 2));
		table2.addCell(getColumnCell("t3", 1, 2));
		table2.addCell(getColumnCell("t4xx", 1, 1));
		table2.addCell(getColumnCell("t4x", 1, 1));

		addTable(table2);
		//----------------------------------------------------


		float widths[] = {0.03f, 1.0f};
		
		
		PdfPTable table3 = new PdfPTable(2);
		table3.setSpacingBefore(5);
		table3.setWidthPercentage(100f);
		// Relative widths 0.03 and 1.0 give the first column about 3% of the width; each pusto
		// there opens a row beside one text cell.
		table3.setWidths(widths);

		table3.addCell(getColumnCell("podstawa2", 2, 1, 1));
		table3.addCell(getColumnCell("pusto", 1, 1));
		table3.addCell(getColumnCell("t5", 1, 1));
		table3.addCell(getColumnCell("pusto", 1, 1));
		table3.addCell(getColumnCell("t6x", 1, 1));
		table3.addCell(getColumnCell("pusto", 1, 1));
		table3.addCell(getColumnCell("t7x", 1, 1));
		table3.addCell(getColumnCell("pusto", 1, 1));
		table3.addCell(getColumnCell("t7xx", 1, 1));
		table3.addCell(getColumnCell("pusto", 1, 1));
		table3.addCell(getColumnCell("t8x", 1, 1));

		addTable(table3);
		//----------------------------------------------------

		
		PdfPTable table4 = new PdfPTable(3);
		table4.setSpacingBefore(5);
		table4.setWidthPercentage(100f);

		// Two full-width rows, then t10, t11 and t12 side by side.
		table4.addCell(getColumnCell("swiad2", 3, 1, 1));
		table4.addCell(getColumnCell("t9x", 3, 1));
		table4.addCell(getColumnCell("t10", 1, 1));
		table4.addCell(getColumnCell("t11", 1, 1));
		table4.addCell(getColumnCell("t12", 1, 1));

		addTable(table4);
		

		// newPage on the inherited iText document puts the explanations and the instruction text
		// on a second page.
		document.newPage();
		addTitle(resourceBundle.getString("objasnienia"), getFont(3f, FontStyle.NORMAL), ElementAlignment.CENTER);
		addParagraph(resourceBundle.getString("t19"));
		addParagraph(resourceBundle.getString("t20"));
		addParagraph(resourceBundle.getString("t21"));
		addParagraph(resourceBundle.getString("t22"));
		addParagraph(resourceBundle.getString("t23"));
		addParagraph(resourceBundle.getString("t24"));
		addParagraph(resourceBundle.getString("t25"));

		addSpacingBefore(10f);
		addTitle(resourceBundle.getString("pouczenie"), getFont(3f, FontStyle.NORMAL), ElementAlignment.CENTER);
		addParagraph(resourceBundle.getString("t18"));

    }

	/**
	 * Generates iText header cell.
	 * @param pCellName Name of resource bundle property string to use as a column name
	 * @return PdfPCell
	 * @throws DocumentException
	 */
	private PdfPCell getColumnCell(String pCellName, int colspan, int rowspan) throws DocumentException {
		// Looks pCellName up in the bundle, so an unknown key throws MissingResourceException; the
		// font argument is fixed at -1, and the text is left- and top-aligned with 4-point side
		// and bottom padding.
		PdfPCell cell = new PdfPCell();
		cell.setPhrase(new Phrase(resourceBundle.getString(pCellName), getFont(-1f, FontStyle.NORMAL)));
		cell.setHorizontalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.LEFT));
		cell.setVerticalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.TOP));
		cell.setPaddingTop(2);
		cell.setPaddingBottom(4);
		cell.setPaddingRight(4);
		cell.setPaddingLeft(4);
		cell.setColspan(colspan);
		cell.setRowspan(rowspan);
		return cell;
	}
	/**
	 * Same cell as the three-argument form except that fontSize is passed to getFont in place of
	 * -1; every call passes 1, and each one is a section title spanning the full row.
	 */
	private PdfPCell getColumnCell(String pCellName, int colspan, int rowspan, int fontSize) throws DocumentException {
		PdfPCell cell = new PdfPCell();
		cell.setPhrase(new Phrase(resourceBundle.getString(pCellName), getFont(fontSize, FontStyle.NORMAL)));
		cell.setHorizontalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.LEFT));
		cell.setVerticalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.TOP));
		cell.setPaddingTop(2);
		cell.setPaddingBottom(4);
		cell.setPaddingRight(4);
		cell.setPaddingLeft(4);
		cell.setColspan(colspan);
		cell.setRowspan(rowspan);
		return cell;
	}

	/**
	 * pCellName here is the printed text itself, not a bundle key, set in italics; it carries the
	 * patient values into the second table.
	 */
	private PdfPCell getColumnCell2(String pCellName, int colspan, int rowspan) throws DocumentException {
		PdfPCell cell = new PdfPCell();
		cell.setPhrase(new Phrase(pCellName, getFont(-1f, FontStyle.ITALIC)));
		cell.setHorizontalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.LEFT));
		cell.setVerticalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.TOP));
		cell.setPaddingTop(2);
		cell.setPaddingBottom(4);
		cell.setPaddingRight(4);
		cell.setPaddingLeft(4);
		cell.setColspan(colspan);
		cell.setRowspan(rowspan);
		return cell;
	}

}
