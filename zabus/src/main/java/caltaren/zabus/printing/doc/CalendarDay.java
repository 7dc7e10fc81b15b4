/*
 * Renders one user's appointments for a single day as a PDF. writeContent writes the titles and
 * the print time, fetches that day's appointments for the user's ID into list, and only then calls
 * printTable. printTable reads that field to build a header table and a content table that share
 * the same column widths. getDate, getGodz and zero turn Dates into zero-padded text for the
 * titles and cells, and a DAO failure aborts the document.
 */
package caltaren.zabus.printing.doc;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import caltaren.zabus.dao.Appointment;
import caltaren.zabus.dao.AppointmentController;
import caltaren.zabus.dao.User;
import caltaren.zabus.dao.exceptions.AppointmentException;
import caltaren.zabus.dao.exceptions.DatabaseException;
import caltaren.zabus.printing.AbstractDocument;
import caltaren.zabus.printing.ElementAlignment;
import caltaren.zabus.printing.FontStyle;
import caltaren.zabus.printing.util.DocumentUtil;

import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CalendarDay extends AbstractDocument {

	/** Title main header font size increase */
	private static final int MAIN_HEADER_FONT_INC = 4;

	/** Resource Bundle for fetching strings and config. */
	private final ResourceBundle resourceBundle;

	/**
	 * usr and data are fixed by the constructor; list stays null until writeContent fills it, so
	 * printTable must only run after that fetch.
	 */
	private User usr;
	private Date data;
	private Appointment list[];

	/**
	 * Constructor
	 * @param pLocale
	 */
	public CalendarDay(Locale pLocale, User _usr, Date _dat) {
		super(pLocale, false);
		usr = _usr;
		data = _dat;
		// Get the resource bundle labels
		resourceBundle = ResourceBundle.getBundle("incomtech/zabus/printing/i18n/CalendarDay", pLocale);
	}

	/**
	 * Process document content.
	 * @throws DocumentException
	 */
	@Override
	protected void writeContent() throws DocumentException {
		// Some preparation
		Date now = new Date();

		// Main document title
		addSpacingBefore(20);
		String mainTitle = "Wydruk przygotowany dla: " + usr.getFirstName() + " " + usr.getLastName();
		addTitle(mainTitle, getFont(MAIN_HEADER_FONT_INC, FontStyle.NORMAL), ElementAlignment.CENTER);

		// Day of the listed appointments
		addTitle("wizyty w dniu: " + getDate(data), getFont(MAIN_HEADER_FONT_INC, FontStyle.NORMAL), ElementAlignment.CENTER);

		addSpacingBefore(10);

		// Document defaults
		setDefaultFontSize(10f);
		addParagraph("wydruk sporządzono w dniu: " + getDate(now) + " "+ getGodz(now));
		addSpacingBefore(20);

		// A DAO failure is logged and fails the document, which would otherwise lack the table.
		try {
			// The user's ID is passed boxed as a Long, and the returned array is kept in list for
			// printTable.
			list = AppointmentController.getInstance().findAppointmentsByDate(data, Long.valueOf(usr.getID()));
			printTable();
		} catch (DatabaseException ex) {
			Logger.getLogger(CalendarDay.class.getName()).log(Level.SEVERE, null, ex);
			throw new DocumentException(ex);
		} catch (AppointmentException ex) {
			Logger.getLogger(CalendarDay.class.getName()).log(Level.SEVERE, null, ex);
			throw new DocumentException(ex);
		}
	}

	/**
	 * The header row goes into its own table and the rows into a second one; both get the same
	 * seven relative widths, so their columns line up.
	 */
	private void printTable() throws DocumentException {

		// Columns width
		float tableRowWidth[] = {0.35f, 0.5f, 0.7f, 0.7f, 0.75f, 0.9f, 3.0f};

		// Default font size
		setDefaultFontSize(11f);

		// Table header row
		PdfPTable table = new PdfPTable(7);
		table.setSpacingBefore(4);
		table.setWidthPercentage(100f);
		// Widths are relative weights summing to 6.9, so the last column gets 3.0/6.9, about 43%
		// of the page width.
		table.setWidths(tableRowWidth);

		// Table header cells
		table.addCell(getColumnCell("lp"));
		table.addCell(getColumnCell("nr"));
		table.addCell(getColumnCell("imie"));
		table.addCell(getColumnCell("nazwisko"));
		table.addCell(getColumnCell("godziny"));
		table.addCell(getColumnCell("cel"));
		table.addCell(getColumnCell("uwagi"));

		// Add table header
		addTable(table);

		PdfPTable tableContent = new PdfPTable(7);
		tableContent.setWidthPercentage(100f);
		tableContent.setWidths(tableRowWidth);

		int i = 1;
		Appointment a;
		// Walks the array from its last element to its first, so row 1 shows the final element; an
		// empty array adds no rows.
		for (int j = list.length-1; j>=0; j--) {
			a = list[j];
			tableContent.addCell(getContentCell(i, ElementAlignment.LEFT));
			// Each cell has its own catch: any exception while reading a value, such as a null
			// patient, yields an empty cell, so every row still gets seven cells and later rows
			// stay aligned.
			try{tableContent.addCell(getContentCell(a.getPatient().getNr(), ElementAlignment.LEFT));} catch(Exception ex){tableContent.addCell(getContentCell("", ElementAlignment.LEFT));}
			try{tableContent.addCell(getContentCell(a.getPatient().getFirstName(), ElementAlignment.LEFT));} catch(Exception ex){tableContent.addCell(getContentCell("", ElementAlignment.LEFT));}
			try{tableContent.addCell(getContentCell(a.getPatient().getLastName(), ElementAlignment.LEFT));} catch(Exception ex){tableContent.addCell(getContentCell("", ElementAlignment.LEFT));}
			// Start time and getDuration are both formatted with getGodz as hours and minutes; a
			// null one just leaves its side of the dash empty.
			try{tableContent.addCell(getContentCell(getGodz(a.getDate())+" - "+getGodz(a.getDuration()), ElementAlignment.LEFT));} catch(Exception ex){tableContent.addCell(getContentCell("", ElementAlignment.LEFT));}
			try{tableContent.addCell(getContentCell(a.getVisitPurpose(), ElementAlignment.LEFT));} catch(Exception ex){tableContent.addCell(getContentCell("", ElementAlignment.LEFT));}
			try{tableContent.addCell(getContentCell(a.getOrganizerDescription(), ElementAlignment.LEFT));} catch(Exception ex){tableContent.addCell(getContentCell("", ElementAlignment.LEFT));}
			i++;
		}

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
		// Null gives an empty cell; a Date is formatted with the inherited dateFormat first, and
		// anything else, such as the boxed row number, uses toString.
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

	/**
	 * Hours are left unpadded and minutes are padded to two digits, e.g. 9 and 5 give 9:05; null
	 * gives an empty string.
	 */
	private String getGodz(Date in){
		String out = "";
		if(in!=null){
			out+=Integer.toString(in.getHours())+":"+zero(in.getMinutes());
		}
		return out;
	}

	/**
	 * Date counts years from 1900 and months from 0, hence +1900 and +1, so month index 0 prints
	 * as 01; null gives an empty string.
	 */
	private String getDate(Date in){
		String out = "";
		if(in != null){
			out+=Integer.toString(in.getYear()+1900)+"-"+zero(in.getMonth()+1)+"-"+zero(in.getDate());
		}
		return out;
	}

	/**
	 * Adds one leading zero below 10, so 7 gives 07 and 12 stays 12.
	 */
	private String zero(int in){
		String out = "";
		if(in<10){
			out = "0"+in;
		}else{
			out = Integer.toString(in);
		}
		return out;
	}

}
