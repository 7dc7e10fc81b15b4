package caltaren.zabus.printing.doc;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import caltaren.zabus.dao.AppointmentHistory;
import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.User;
import caltaren.zabus.printing.AbstractDocument;
import caltaren.zabus.printing.ElementAlignment;
import caltaren.zabus.printing.FontStyle;
import caltaren.zabus.printing.util.DocumentUtil;

import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Lists a patient's appointment change history, split into one section per user.
 */
public class HistoryListDocument extends AbstractDocument {

	/** Title main header font size increase */
	private static final int MAIN_HEADER_FONT_INC = 4;

	/** Resource Bundle for fetching strings and config. */
	private final ResourceBundle resourceBundle;

	private AppointmentHistory history[];
	private Patient patient;

	/**
	 * Constructor
	 * @param h appointment history list
	 * @param p pacjent
	 * @param pLocale
	 */
	public HistoryListDocument(AppointmentHistory h[], Patient p, Locale pLocale, User pDoctor) {
		super(pLocale, true);
		history=h;
		patient=p;
		resourceBundle = ResourceBundle.getBundle("incomtech/zabus/printing/i18n/HistoryList", pLocale);

		// These inherited fields make the page header show the doctor, title and patient.
		addHeader = true;
		headerDoctor = pDoctor;
		headerTitle = resourceBundle.getString("headerTitle");
		headerPatient = patient;
		addPageNumbers = true;
	}

	/**
	 * Process document content.
	 * @throws DocumentException
	 */
	@Override
	protected void writeContent() throws DocumentException {
		addSeparator();
		addParagraph("Pacjent: "+patient.getFirstName()+" "+patient.getLastName()+", pesel: "+patient.getPesel());
		printTable();
	}

	private void printTable() throws DocumentException {

		// Columns width
		float tableRowWidth[] = {0.35f, 0.7f, 0.7f, 0.75f, 3.0f, 3.0f, 2.0f};

		// Default font size
		setDefaultFontSize(11f);

		// Table header row
		PdfPTable table = new PdfPTable(7);
		table.setSpacingBefore(4);
		table.setWidthPercentage(100f);
		table.setWidths(tableRowWidth);

		// Table header cells
		table.addCell(getColumnCell("lp"));
		table.addCell(getColumnCell("data_zmiany"));
		table.addCell(getColumnCell("data_wizyty"));
		table.addCell(getColumnCell("typ"));
		table.addCell(getColumnCell("old"));
		table.addCell(getColumnCell("new"));
		table.addCell(getColumnCell("opis"));

		PdfPTable tableContent = new PdfPTable(7);
		tableContent.setWidthPercentage(100f);
		tableContent.setWidths(tableRowWidth);

		int i = 1;
		// Starts empty, so the first record opens a section unless its getDoktor() is "".
		String usr="";
		// Sections follow runs of equal getDoktor() values, so records of one user that are not
		// adjacent produce several sections; i keeps counting across sections.
		for (AppointmentHistory h : history) {
			
			// New user: flush the rows so far and start a new section with its own header
			if(!usr.equals(h.getDoktor())){
				// On the first section this adds a table with no rows yet.
				addTable(tableContent);
				tableContent = new PdfPTable(7);
				tableContent.setWidthPercentage(100f);
				tableContent.setWidths(tableRowWidth);
				addParagraph("Użytkownik: "+h.getDoktor());
				// The same header table object is added again under each user's paragraph.
				addTable(table);
			}
			
			tableContent.addCell(getContentCell(i, ElementAlignment.LEFT));
			tableContent.addCell(getContentCell(h.getData_zmiany(), ElementAlignment.LEFT));
			tableContent.addCell(getContentCell(h.getData_wizyty(), ElementAlignment.LEFT));
			tableContent.addCell(getContentCell(h.getOpis(), ElementAlignment.LEFT));
			tableContent.addCell(getContentCell(h.getOld_value(), ElementAlignment.LEFT));
			tableContent.addCell(getContentCell(h.getNew_value(), ElementAlignment.LEFT));
			tableContent.addCell(getContentCell(h.getOpis_zmian(), ElementAlignment.LEFT));
			
			usr=h.getDoktor();
			i++;
		}

		// Add remaining table content
		addTable(tableContent);
	}

	/**
	 * Generates iText header cell.
	 * @param pCellName Name of resource bundle property string to use as a column name
	 * @return PdfPCell
	 * @throws DocumentException
	 */
	private PdfPCell getColumnCell(String pCellName) throws DocumentException {
		PdfPCell cell = new PdfPCell();
		cell.setPhrase(new Phrase(resourceBundle.getString(pCellName), getFont(-1f, FontStyle.NORMAL)));
		cell.setHorizontalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.CENTER));
		cell.setVerticalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.MIDDLE));
		cell.setPaddingTop(5);
		cell.setPaddingBottom(5);
		return cell;
	}

	/**
	 * Generates iText content cell.
	 * @param pCellValue Value to put into the cell as a string
	 * @param pAlignment Alignment to use
	 * @return PdfPCell
	 * @throws DocumentException
	 */
	private PdfPCell getContentCell(Object pCellValue, ElementAlignment pAlignment) throws DocumentException {
		String cellValue = "";
		if (pCellValue != null) {
			if (pCellValue instanceof Date) pCellValue = dateFormat.format(pCellValue);
			cellValue = pCellValue.toString();
		}

		PdfPCell cell = new PdfPCell();
		cell.setPhrase(new Phrase(cellValue, getFont(-2f, FontStyle.NORMAL)));
		cell.setHorizontalAlignment(DocumentUtil.convertToLowagieAlignment(pAlignment));
		cell.setVerticalAlignment(DocumentUtil.convertToLowagieAlignment(ElementAlignment.MIDDLE));
		cell.setPaddingTop(5f);
		cell.setPaddingBottom(5f);
		cell.setPaddingLeft(3f);
		return cell;
	}

}
