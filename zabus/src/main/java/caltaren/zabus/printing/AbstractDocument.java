/*
 * Base class for PDF documents built with iText: a subclass supplies writeContent, and the
 * protected add methods append titles, paragraphs, separators, two-column text tables, images,
 * lists and patient or doctor data to the shared Document. exportToPdf writes to a file and
 * generatePdfFile renders to memory. Each creates a new Document, may register a page footer and a
 * page header as page events, records their heights, and then calls defineDocument. defineDocument
 * sets page size and margins, writes metadata, opens the document, runs writeContent and closes
 * it. Spacing requested through addSpacingBefore and addSpacingAfter is held in two fields until
 * the next paragraph, image or text-pair table takes it. Font sizes are relative to a default size
 * that is reset at the start of each export.
 */
package caltaren.zabus.printing;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.LineSeparator;
import com.sun.pdfview.PDFFile;

import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.PrintingFooterSettings;
import caltaren.zabus.dao.PrintingFooterSettingsController;
import caltaren.zabus.dao.User;
import caltaren.zabus.printing.ex.DocumentDefinitionException;
import caltaren.zabus.printing.ex.DocumentExportException;
import caltaren.zabus.printing.util.DocumentUtil;
import caltaren.zabus.security.auth.CurrentUser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class AbstractDocument implements PrintableDocument {

	/**
	 * Default thickness of the separator line
	 */
	protected static final float DEFAULT_SEPARATOR_THICKNESS = 5.0F;
	
	/**
	 * Increase the size of the title font by this value when matching it to the normal font
	 */
	protected static final float TITLE_FONTSIZE_INCREASE = 4.0F;

	/**
	 * Created anew by each export method and null before the first one; the add methods write into
	 * it, which works once defineDocument has opened it, that is from within writeContent.
	 */
	protected Document document;
	
	/**
	 * Written as the PDF title metadata by writeMetaData; empty unless setDocumentName is called.
	 */
	private String documentName = "";
	/**
	 * Filled by getBaseFont on first use and kept for the life of the instance.
	 */
	private BaseFont baseFont;
	
	private float marginLeft;
	private float marginRight;
	/**
	 * Base top margin in points; writerPaperProperties adds headerHeight to it, just as
	 * footerHeight is added to marginBottom.
	 */
	protected float marginTop;
	protected float marginBottom;
	private Rectangle pageSize;

	/**
	 * getFont adds its relative size to defaultFontSize, and resetDefaultFontSize copies
	 * DEFAULT_FONT_SIZE back before each export, so every export starts from 14 points.
	 */
	private float DEFAULT_FONT_SIZE = 14;
	private float defaultFontSize = DEFAULT_FONT_SIZE;

	private Color defaultFontColor = Color.BLACK;

	// Times-Bold, Times-Italic, Times-Roman, Courier, Courier-Bold, Courier-Italic, Helvetica, Helvetica-Bold, Helvetica-BoldOblique, Helvetica-Oblique
	// Symbol, ZapfDingbats
	private String defaultFontName = "Times-Roman";

	/**
	 * Pending one-time spacing in points, summed by addSpacingAfter and addSpacingBefore and set
	 * back to zero by the useSpacing methods once an element takes it.
	 */
	private float spacingAfter;
    private float spacingBefore;
	/**
	 * Setting addPageNumbers or addProducer makes the exports register a PageFooter; addHeader
	 * makes them register a PageHeader built from the header fields below.
	 */
	protected boolean addPageNumbers = false;
	protected boolean addProducer = true;
	protected boolean addHeader = false;
	/**
	 * Supplies the date format, doctor line and fonts of the page header; when null,
	 * addHeaderDataAllPage sets none of them and only the centered texts reach the header.
	 */
	protected User headerDoctor;
	protected String headerTitle = "";
	protected String headerTitle2 = "";
	protected String headerTitle3 = "";
	/**
	 * Fonts for the first and second centered header lines; when null, the exports use an
	 * underlined font 6 points above the default size.
	 */
	protected Font headerFont;
	protected Font headerFont2;
	//o ile minimalnie przesuwa belke w przypadku zmiany custom size na portrait/landscape - wspolczynnik paramentrem odnoszonym do turowia PageHeader
	protected float marginExtra = 0;
	//korekta - algorytm w PageHeader
	protected float korekta = 0;
	/**
	 * When set, adds a patient line to the right side of the page header.
	 */
	protected Patient headerPatient;
	protected String headerDoctorVisit;
	protected String headerDoctorVisitSpec;
	protected String headerDoctorVisitNr;
	/**
	 * Handed to the page header; only the rotating constructor sets it to true.
	 */
	private boolean isRotate = false;
	
	/**
	 * Replaced by a new PageHeader on every export with addHeader, so texts from an earlier export
	 * do not carry over.
	 */
	PageHeader header = new PageHeader();

	/**
	 * Medium-length date format in the JVM default locale, available to subclasses.
	 */
	protected DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

	// ResourceBundle with common localizations
	protected ResourceBundle commonResourceBundle;

	private User loggedUser;

	/**
	 * Footer profile of the logged-in user, looked up by loadProperties and passed to PageFooter.
	 */
	protected PrintingFooterSettings footer = null;
	/**
	 * Passed to PageFooter; the shared bundle is loaded for the same locale, while the header
	 * dates are formatted in the JVM default locale.
	 */
	protected final Locale locale;

	/**
	 * Heights reported by PageFooter and PageHeader during an export and added to the bottom and
	 * top margins; they keep their last values between exports.
	 */
	protected float footerHeight = 0;
	protected float headerHeight = 0;

	/**
	 * Portrait A4 with 50-point side margins and 25-point top and bottom margins; loadProperties
	 * runs last, so a current user has to be available when the document is constructed.
	 */
	public AbstractDocument(Locale pLocale) {
		this.pageSize = PageSize.A4;

		marginLeft = 50;
		marginRight = 50;
		marginTop = 25;
		marginBottom = 25;
		
		commonResourceBundle = ResourceBundle.getBundle(
				"incomtech/zabus/printing/i18n/SharedText", pLocale); // NOI18N
		this.locale = pLocale;
		loadProperties();
	}

	/**
	 * With rotate true the page is A4 turned to landscape and isRotate is recorded for the page
	 * header; otherwise the result matches the Locale-only constructor.
	 */
	public AbstractDocument(Locale pLocale, boolean rotate) {		
		if (rotate) {
			this.pageSize = PageSize.A4.rotate();
		} else {
			this.pageSize = PageSize.A4;
		}
		
		this.isRotate = rotate;

		marginLeft = 50;
		marginRight = 50;
		marginTop = 25;
		marginBottom = 25;
		
		commonResourceBundle = ResourceBundle.getBundle(
				"incomtech/zabus/printing/i18n/SharedText", pLocale); // NOI18N
		this.locale = pLocale;
		loadProperties();
	}
	
	/**
	 * Uses the given page size as is; isRotate stays false, so the header is told the page is not
	 * rotated.
	 */
	public AbstractDocument(Locale pLocale, Rectangle pageSize) {
		this.pageSize = pageSize;

		marginLeft = 50;
		marginRight = 50;
		marginTop = 25;
		marginBottom = 25;
		
		commonResourceBundle = ResourceBundle.getBundle(
				"incomtech/zabus/printing/i18n/SharedText", pLocale); // NOI18N
		this.locale = pLocale;
		loadProperties();
	}	
	
	/**
	 * Adds the pending spacing to what the element already has, then clears it so it applies to
	 * one element only; the other five overloads follow the same pattern. Example: pending 10 and
	 * a paragraph already at 4 gives 14, and the pending value becomes 0.
	 */
	private void useSpacingAfter(Paragraph pParagraph) {
		pParagraph.setSpacingAfter(pParagraph.getSpacingAfter() + spacingAfter);
		spacingAfter = 0;
	}
	
	private void useSpacingBefore(Paragraph pParagraph) {
		pParagraph.setSpacingBefore(pParagraph.getSpacingBefore() + spacingBefore);		
		spacingBefore = 0;
	}
	
	private void useSpacingAfter(Image pImage) {
		pImage.setSpacingAfter(pImage.getSpacingAfter() + spacingAfter);
		spacingAfter = 0;
	}
	
	private void useSpacingBefore(Image pImage) {
		pImage.setSpacingBefore(pImage.getSpacingBefore() + spacingBefore);		
		spacingBefore = 0;
	}
	
	private void useSpacingAfter(PdfPTable pTable) {
		pTable.setSpacingAfter(pTable.spacingAfter() + spacingAfter);
		spacingAfter = 0;
	}
	
	private void useSpacingBefore(PdfPTable pTable) {
		pTable.setSpacingBefore(pTable.spacingBefore() + spacingBefore);		
		spacingBefore = 0;
	}	
	
	/**
	 * Creates the base font from defaultFontName with Cp1250 encoding and embedding requested,
	 * then returns the cached font on later calls, so defaultFontName is read only the first time.
	 * An IOException surfaces as an unchecked RuntimeException rather than a DocumentException.
	 */
	private BaseFont getBaseFont() throws DocumentException {
		try {
			if (this.baseFont == null) {
				this.baseFont = BaseFont.createFont(this.defaultFontName,
						"Cp1250", true);// NOI18N
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		return baseFont;
	}

	/**
	 * The method creates simple icon in color "color" with dimensions
	 * "iconSize".
	 */
	private Chunk getRectangleIcon(int iconSize, Color color)
			throws DocumentException {

		// Draws a solid square of the given colour into an RGB image and wraps it as an image
		// chunk with zero offsets, so it sits on the baseline and the line leading adapts to its
		// height.
		BufferedImage img = new BufferedImage(iconSize, iconSize,
				BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, iconSize, iconSize);
		Image rect;
		try {
			rect = Image.getInstance(img, null);
		} catch (BadElementException ex) {
			throw new DocumentException(ex);
		} catch (IOException ex) {
			throw new DocumentException(ex);
		}
		return new Chunk(rect, 0, 0, true);
	}

	/**
	 * The method loads classes properties, which could depend on the external
	 * settings.
	 */
	protected void loadProperties() {
		// Runs from every constructor and again before the header data is built, so the footer
		// profile follows whoever is logged in at that moment.
		this.loggedUser = CurrentUser.getCurrentUser();
		this.footer = PrintingFooterSettingsController.getInstance().getProfileById(this.loggedUser.getPrintingFooterProfileId());
	}

	protected void defineDocument() throws DocumentException {		
		// Page size and margins must be set before open, because open starts the first page with
		// them; the margins include headerHeight and footerHeight, which the export methods
		// compute before calling here. Metadata is also added before open, when iText writes it.
		writerPaperProperties();
		writeMetaData();
		document.open();
		writeContent();
		document.close();
	}

	private void writerPaperProperties() {
		document.setPageSize(pageSize);
		// Example: the default top margin 25 with a header height of 40 gives 65 points, leaving
		// the header room above the body.
		document.setMargins(marginLeft, marginRight, marginTop + headerHeight, marginBottom + footerHeight);
	}

	private void writeMetaData() {
		document.addTitle(documentName);
		document.addCreationDate();
		document.addCreator("incomDENT");
	}

	/**
	 * Subclasses add their body here through the add methods; it runs after open, with the default
	 * font size already reset.
	 */
	protected abstract void writeContent() throws DocumentException;

	/**
	 * Null, empty and whitespace-only strings all count as empty.
	 */
	protected boolean isValueNotEmpty(String pValue) {
		return pValue != null
				&& !(pValue.trim().isEmpty());
	}

	/**
	 * Size is defaultFontSize plus pRelativeSize: with the default 14, getFont(4) gives 18 for
	 * titles, getFont(-2) gives 12 for the footer and getFont(6) gives 20 for the header titles.
	 * All fonts share the one cached base font.
	 */
	protected Font getFont(float pRelativeSize, FontStyle pStyle, Color pColor)
			throws DocumentException {
		return new Font(this.getBaseFont(), this.defaultFontSize
				+ pRelativeSize, DocumentUtil
				.convertToLowagieFont(pStyle), pColor);
	}
	
	protected Font getFont(float pRelativeSize, FontStyle pStyle)
			throws DocumentException {
		return getFont(pRelativeSize, pStyle, this.defaultFontColor);
	}	
	
	protected Font getFont(float relSize) throws DocumentException {
		return getFont(relSize, FontStyle.NORMAL, this.defaultFontColor);
	}

	/**
	 * Default title is bold, 4 points above the default size and left aligned.
	 */
	protected void addTitle(String pTitle) throws DocumentException {
		addTitle(pTitle, getFont(TITLE_FONTSIZE_INCREASE, FontStyle.BOLD));
	}
	
	protected void addTitle(String pTitle, Font pFont)
			throws DocumentException {
		addTitle(pTitle, pFont, ElementAlignment.LEFT);
	}
	
	/**
	 * Takes the pending spacing, as the paragraph, separator, image and text-pair table methods
	 * do.
	 */
	protected void addTitle(String pTitle, Font pFont, ElementAlignment pAlignment) throws DocumentException {
		Paragraph p = new Paragraph(new Chunk(pTitle, pFont));// NOI18N
		p.setAlignment(DocumentUtil.convertToLowagieAlignment(pAlignment));
		useSpacingAfter(p);
		useSpacingBefore(p);
		document.add(p);
	}

	protected void addSeparator() throws DocumentException {
		addSeparator("", null);
	}

	protected void addSeparator(String pSeparatorText)
			throws DocumentException {
		addSeparator(pSeparatorText, getFont(0));
	}

	/**
	 * An empty text gives a single line; otherwise the text sits between two line separators in
	 * one paragraph. pSeparatorText must not be null, and pFont is used only when the text is
	 * non-empty, which is why the no-argument overload can pass null.
	 */
	protected void addSeparator(String pSeparatorText, Font pFont)
			throws DocumentException {
		Paragraph p = new Paragraph();
		p.add(new Chunk(new LineSeparator()));
		if (!pSeparatorText.equals("")) {// NOI18N
			p.add(new Chunk(pSeparatorText, pFont));
			p.add(new Chunk(new LineSeparator()));
		}
		useSpacingAfter(p);
		useSpacingBefore(p);
		document.add(p);
	}

	protected void addParagraph(String pParagraphText) throws DocumentException {
		addParagraph(pParagraphText, getFont(0));
	}

	/**
	 * Takes a paragraph built by the caller and adds the pending spacing on top of its own.
	 */
	protected void addParagraph(Paragraph pParagraph) throws DocumentException {
		useSpacingAfter(pParagraph);
		useSpacingBefore(pParagraph);
		document.add(pParagraph);
	}
	
	protected void addParagraph(String pParagraphText, Font pFont)
			throws DocumentException {
		addParagraph(pParagraphText, pFont, ElementAlignment.LEFT);
	}
	
	protected void addParagraph(String pParagraphText, Font pFont, ElementAlignment pAlignment) throws DocumentException {
		Paragraph p = new Paragraph(pParagraphText, pFont);
		p.setAlignment(DocumentUtil.convertToLowagieAlignment(pAlignment));
		useSpacingAfter(p);
		useSpacingBefore(p);
		document.add(p);
	}

	/**
	 * indentationLeft is in points and applies to the whole paragraph.
	 */
	protected void addParagraph(String pParagraphText, Font pFont, ElementAlignment pAlignment, float indentationLeft) throws DocumentException {
		Paragraph p = new Paragraph(pParagraphText, pFont);
		p.setAlignment(DocumentUtil.convertToLowagieAlignment(pAlignment));
		p.setIndentationLeft(indentationLeft);
		useSpacingAfter(p);
		useSpacingBefore(p);
		document.add(p);
	}
	
	/**
	 * Label and value split evenly, 50 and 50.
	 */
	protected void addTextPairTable(String pLeftText, Font pLeftFont, String pRightText, Font pRightFont) throws DocumentException {
		addTextPairTable(pLeftText, pLeftFont, pRightText, pRightFont, 50);
	}
	
	protected void addTextPairTable(String leftText, Font leftFont,
			String rightText, Font rightFont, float pFirstColWidthPercentage)
			throws DocumentException {
		addTextPairTable(leftText, leftFont, rightText, rightFont, pFirstColWidthPercentage, ElementAlignment.LEFT);
	}
	
	/**
	 * Both texts run together in one paragraph with nothing between them, so any space must be
	 * part of the strings.
	 */
	protected void addTextPair (String leftText, Font leftFont,
			String rightText, Font rightFont, ElementAlignment alignment)
			throws DocumentException {
		Paragraph p = new Paragraph();
		p.add(new Chunk(leftText, leftFont));
		p.add(new Chunk(rightText, rightFont));
		p.setAlignment(DocumentUtil.convertToLowagieAlignment(alignment));
		addParagraph(p);
	}
	
	protected void addTextPairTable(String leftText, Font leftFont,
			String rightText, Font rightFont,
			float firstColWidthPercentage,
			ElementAlignment rightElAlignment) throws DocumentException {
		// Two borderless cells in a full-width table; widths are relative, so 15 gives columns of
		// 15 and 85. The left cell is always left aligned; only the right cell takes
		// rightElAlignment.
		PdfPTable myTable = new PdfPTable(2);
		myTable.setWidthPercentage(100);
		myTable.setWidths(new float[] { firstColWidthPercentage,
				100 - firstColWidthPercentage });
		
		PdfPCell firstCell = new PdfPCell(new Phrase(leftText, leftFont));
		firstCell.setBorder(Rectangle.NO_BORDER);
		firstCell.setHorizontalAlignment(Element.ALIGN_LEFT);
		
		PdfPCell secondCell = new PdfPCell(new Phrase(rightText, rightFont));
		secondCell.setBorder(Rectangle.NO_BORDER);
		secondCell.setHorizontalAlignment(DocumentUtil.convertToLowagieAlignment(rightElAlignment));
		
		myTable.addCell(firstCell);
		myTable.addCell(secondCell);
		
		useSpacingAfter(myTable);
		useSpacingBefore(myTable);
		document.add(myTable);
	}
	
	/**
	 * Converts the AWT image to an iText image, aligns it and adds it with the pending spacing;
	 * conversion failures become DocumentException.
	 */
	protected void addImage(java.awt.Image pImage, ElementAlignment pAlignment)
			throws DocumentException {
		try {
			com.lowagie.text.Image img = com.lowagie.text.Image.getInstance(
					pImage, null);
			img.setAlignment(DocumentUtil.convertToLowagieAlignment(pAlignment));
			useSpacingAfter(img);
			useSpacingBefore(img);
			document.add(img);
		} catch (BadElementException ex) {
			throw new DocumentException(ex);
		} catch (IOException ex) {
			throw new DocumentException(ex);
		}
	}

	/**
	 * Adds the table as given; unlike the methods above it leaves pending spacing for the next
	 * element that takes it, as addList and addEmptyLines do.
	 */
	protected void addTable(PdfPTable pTable) throws DocumentException {
		try {
			document.add(pTable);
		} catch (DocumentException ex) {
			throw new DocumentException(ex);
		}
	}

	/**
	 * Builds a label paragraph without adding it. With a colour it reads the label, an opening
	 * bracket, the coloured square and a closing bracket, as in Label(■); with a null colour only
	 * the label appears and pIconSize is not used.
	 */
	protected Paragraph getRectangleIcon(int pIconSize, Color pColor,
			String pLabel, Font pLabelFont) throws DocumentException {
		Paragraph ph = new Paragraph();
		if (pColor != null) {
			pLabel = pLabel + "(";// NOI18N
		}
		ph.add(new Chunk(pLabel, pLabelFont));
		if (pColor != null) {
			ph.add(getRectangleIcon(pIconSize, pColor));
			ph.add(new Chunk(")", pLabelFont));// NOI18N
		}
		return ph;

	}

	/**
	 * pIndent is the room given to the list symbol, while the list as a whole is indented 20
	 * points from the left; pending spacing is not applied.
	 */
	protected void addList(String[] pElements, float pIndent, String pListSymbol, Font pFont)
			throws DocumentException {
		List list = new List(pIndent);
		list.setListSymbol(pListSymbol);
		list.setIndentationLeft(20);
		for (String el : pElements) {
			list.add(new ListItem(el, pFont));
		}
		document.add(list);
	}
	
	/**
	 * Adds the given number of empty lines to the document
	 * @param count the number of lines to add
	 */
	protected void addEmptyLines(int count) throws DocumentException {
		// Each line is a paragraph holding one space, so its height follows the default paragraph
		// font; zero or a negative count adds nothing.
		for (int i = 0; i < count; i++) {
			document.add(new Paragraph(" "));
		}
	}
	
	/**
	 * Adds spacing at the end of the next object added to the document.
	 * Spacing is one-time - each call to this function adds a new spacing to
	 * the pile of earlier spacings that are to be added.
	 * Function has to be called once for each of the objects, that is
	 * after each of the adding methods that still require additional spacing.
	 *
	 * @param pSpacing - spacing size
	 */
	protected void addSpacingAfter(float pSpacing) {
		spacingAfter += pSpacing;
	}
	
	/**
	 * Adds spacing before the next object added to the document.
	 * Spacing is one-time - each call to this function adds a new spacing to
	 * the pile of earlier spacings that are to be added.
	 * Function has to be called once for each of the objects, that is
	 * after each of the adding methods that still require additional spacing.
	 *
	 * @param pSpacing - spacing size
	 */
	protected void addSpacingBefore(float pSpacing) {
		spacingBefore += pSpacing;
	}
	
	/**
	 * Writes doctor data into the body, not the page header: a prepared-by line, a specialization
	 * line, then a table with the license number on the left and today's date on the right. Each
	 * bundle label is joined to its value with nothing in between.
	 */
	protected void addHeaderData(User pDoctor) throws DocumentException {
		loadProperties();
		String dataFormat = pDoctor.getDateFormat();
		DateFormat dateHeaderFormat;
		// Any value other than FULL or LONG, including null, falls back to MEDIUM. The date is
		// formatted in the JVM default locale, not the document's locale.
		if ("MEDIUM".equals(dataFormat)) {
			dateHeaderFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		} else if ("FULL".equals(dataFormat)) {
			dateHeaderFormat = DateFormat.getDateInstance(DateFormat.FULL);
		} else if ("LONG".equals(dataFormat)) {
			dateHeaderFormat = DateFormat.getDateInstance(DateFormat.LONG);
		} else {
			dateHeaderFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		}
		StringBuilder line1 = new StringBuilder();
		line1.append(this.commonResourceBundle.getString("print_prepared_by")); // NOI18N
		line1.append(pDoctor.getFirstName()).append(" ").append(pDoctor.getLastName());// NOI18N
		addParagraph(line1.toString());
		StringBuilder line2 = new StringBuilder();
		line2.append(this.commonResourceBundle.getString("specjalizations"));// NOI18N
		line2.append(pDoctor.getSpecialization());// NOI18N
		addParagraph(line2.toString());
		StringBuilder nrPwz = new StringBuilder();
		nrPwz.append(this.commonResourceBundle.getString("nr_pwz")); // NOI18N
		nrPwz.append(pDoctor.getNrpwz());// NOI18N
		String actualDate = this.commonResourceBundle
				.getString("print_prepared_day")
				+ " "
				+ dateHeaderFormat.format(new Date());// NOI18N

		addTextPairTable(nrPwz.toString(), getFont(0, FontStyle.NORMAL),
				actualDate, getFont(0, FontStyle.NORMAL), 50,
				ElementAlignment.RIGHT);
	}

	/**
	 *
	 * sposob na dodanie naglowka na wszystkie kartki
	 *
	 * @param pDoctor
	 * @throws DocumentException
	 */
	private void addHeaderDataAllPage(User pDoctor) throws DocumentException {
		// Fills the page header for an export with addHeader: the right side gets today's date,
		// the doctor and, when set, the patient; the left side gets the visit doctor's
		// prepared-by, specialization and number lines.
		if (pDoctor != null) {
			loadProperties();
			String dataFormat = pDoctor.getDateFormat();
			DateFormat dateHeaderFormat;
			if ("MEDIUM".equals(dataFormat)) {
				dateHeaderFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			} else if ("FULL".equals(dataFormat)) {
				dateHeaderFormat = DateFormat.getDateInstance(DateFormat.FULL);
			} else if ("LONG".equals(dataFormat)) {
				dateHeaderFormat = DateFormat.getDateInstance(DateFormat.LONG);
			} else {
				dateHeaderFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			}

			// The date follows the doctor's format setting, with the same MEDIUM fallback as
			// addHeaderData.
			header.setTextRight(this.commonResourceBundle.getString("print_prepared_day") + " " + dateHeaderFormat.format(new Date()));
			header.setFontRight(getFont(0, FontStyle.NORMAL));

			if (headerPatient != null) {
				header.setTextRight3(this.commonResourceBundle.getString("pacjent") + " " + headerPatient.getFirstName() + " " 
								+ headerPatient.getLastName());
			}

			header.setTextRight2(this.commonResourceBundle.getString("doctor_visit") + " " + pDoctor.getFirstName() + " " + pDoctor.getLastName());

			// Only VisitPrintDocument sets the visit doctor; other documents leave the block empty.
			if (headerDoctorVisit != null) {
			StringBuilder left = new StringBuilder();			
			left.append(this.commonResourceBundle.getString("print_prepared_by"));
			left.append(headerDoctorVisit);
			header.setTextLeft(left.toString());

			StringBuilder left2 = new StringBuilder();
			left2.append(this.commonResourceBundle.getString("specjalizations"));//NOI18N
			left2.append(headerDoctorVisitSpec);
			header.setTextLeft2(left2.toString());

			StringBuilder left3 = new StringBuilder();
			left3.append(this.commonResourceBundle.getString("nr_pwz"));//NOI18N
			left3.append(headerDoctorVisitNr);
			header.setTextLeft3(left3.toString());
			}

			// The left font is set even when the left texts stay empty.
			header.setFontLeft(getFont(0, FontStyle.NORMAL));

		}
	}
	
	/**
	 * Example: first name F and last name L give "F L"; only a last name gives " L" with a leading
	 * space; both null give "".
	 */
	protected String getDoctorName(User pDoctor) throws DocumentException {
		String doctorName = "";
		if (pDoctor.getFirstName() != null) {
			doctorName = doctorName + pDoctor.getFirstName();
		}
		if (pDoctor.getLastName() != null) {
			doctorName = doctorName + " ";
			doctorName = doctorName + pDoctor.getLastName();
		}
		return doctorName;
	}

	/**
	 * Gets patient's address in the format "street, postal-code city".
	 * <p>
	 * If neither street nor city is set, the method returns an empty string.
	 *
	 */
	protected String getFormattedPatientAddress(Patient pPatient) {
		// Example: street "S 1", code "C" and city "T" give "S 1, C T", and a street alone gives
		// "S 1"; the code appears only together with a city, and each part is trimmed.
		StringBuilder sb = new StringBuilder();
		if (this.isValueNotEmpty(pPatient.getStreet())) {
			sb.append(pPatient.getStreet().trim());
		}
		if (this.isValueNotEmpty(pPatient.getCity())) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			if (this.isValueNotEmpty(pPatient.getCityCode())) {
				sb.append(pPatient.getCityCode().trim()).append(" ");
			}
			sb.append(pPatient.getCity().trim());
		}
		return sb.toString();
	}
	
	/**
	 * Prints in one paragraph:
	 * first name, last name, age,
	 * pesel and patient's
	 * create date, followed by the
	 * patient's address.
	 *
	 */
	protected void printMainPatientData(Patient pPatient,
			ResourceBundle pResourceBundle, String createDate) throws DocumentException {

		// The line starts with the name; age, pesel and create date follow, each after a comma and
		// its label from pResourceBundle, and a missing birth day, empty pesel or empty createDate
		// drops that part.
		StringBuilder sb = new StringBuilder(25);
		sb.append(pPatient.getFirstName()).append(" ").append(pPatient.getLastName());
		if(pPatient.getBirthDay() != null) {
			Calendar nowCal = GregorianCalendar.getInstance();
			Calendar birthCal = GregorianCalendar.getInstance();
			birthCal.setTime(pPatient.getBirthDay());
			// Age is worked out by subtracting the birth year, month and day from today in turn,
			// so the borrows carry into the year field. For example, born 20 Oct 2000 and printed
			// on 5 Mar 2024: minus 2000 years gives 5 Mar 24, minus 9 months gives 5 Jun 23, and
			// minus 19 days gives 17 May 23, so the age is 23; on the birthday the day stays the
			// 1st, in the new year. Both month values are 0-based, so the offset cancels.
			nowCal.add(Calendar.YEAR, -birthCal.get(Calendar.YEAR));
			nowCal.add(Calendar.MONTH, -birthCal.get(Calendar.MONTH));
			nowCal.add(Calendar.DAY_OF_MONTH, 1 - birthCal.get(Calendar.DAY_OF_MONTH));
			sb.append(", ").append(pResourceBundle.getString("age")).append(" ");
			sb.append(nowCal.get(Calendar.YEAR)).append(" ");
			sb.append(pResourceBundle.getString("years"));
		}
		if(isValueNotEmpty(pPatient.getPesel())) {
			sb.append(", ").append(pResourceBundle.getString("pesel"))
			.append(" ").append(pPatient.getPesel());
		}
		if (isValueNotEmpty(createDate)) {
			sb.append(", ").append(pResourceBundle.getString("createDate")).append(" ").append(createDate);
		}
		// Printed as a label-value table with a 15 percent label column; the address follows on
		// its own row with an empty label only when city or street is set.
		printPersonalData(pResourceBundle.getString("patient"), sb.toString(), false);
		if(isValueNotEmpty(pPatient.getCity()) || isValueNotEmpty(pPatient.getStreet())) {
			printPersonalData("", getFormattedPatientAddress(pPatient), false);
		}
	}
	
	/**
	 * pIsUnderline only changes the label font; the text is always in the normal default-size
	 * font.
	 */
	protected void printPersonalData(String pLabel, String pText, boolean pIsUnderline)
			throws DocumentException {
		if (pIsUnderline) {
			addTextPairTable(pLabel, getFont(0, FontStyle.UNDERLINE), pText, getFont(0), 15);
		} else {
			addTextPairTable(pLabel, getFont(0, FontStyle.NORMAL), pText, getFont(0), 15);
		}
	}
	
	@Override
	public void exportToPdf(File file) throws DocumentDefinitionException,
	DocumentExportException {
		// A fresh Document is created on every export, and the header is rebuilt when addHeader is
		// set, so the same instance can be exported more than once.
		// writeContent may have changed the font size during an earlier export.
		resetDefaultFontSize();
		document = new Document();
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			PdfWriter writer = PdfWriter.getInstance(document, os);
			// The footer is registered first so its height is known before defineDocument sets the
			// bottom margin; when neither flag is set, footerHeight keeps its earlier value.
			if(addPageNumbers || addProducer) {
				PageFooter event = new PageFooter(document, getFont(-2), footer, addPageNumbers, addProducer, this.commonResourceBundle.getString("producer"), this.commonResourceBundle.getString("page"), marginBottom, locale);
				footerHeight = event.getFooterHeight();
				writer.setPageEvent(event);
			}
			if (addHeader) {	
				// All header texts and fonts are set before its height is read, and that height
				// then goes into the top margin.
				header = new PageHeader();
				addHeaderDataAllPage(headerDoctor);
								
				header.setTextCenter(headerTitle);
				header.setTextCenter2(headerTitle2);
				header.setTextCenter3(headerTitle3);
				
				if (headerFont != null) {
					header.setFontCenter(headerFont);
				} else {
					header.setFontCenter(getFont(6, FontStyle.UNDERLINE));
				}

				if (headerFont2 != null) {
					header.setFontCenter2(headerFont2);
				} else {
					header.setFontCenter2(getFont(6, FontStyle.UNDERLINE));
				}
				// marginExtra is passed only when positive and korekta only when non-zero;
				// otherwise the header keeps its own values.
				if (marginExtra > 0) {
					header.setMarginExtra(marginExtra);
				}
				if (korekta != 0) {
					header.setKorekta(korekta);
				}
				
				header.setIsRotate(isRotate);
				headerHeight = header.getHeaderHeight();
				writer.setPageEvent(header);
			}
			defineDocument();
		} catch (DocumentException ex) {
			// On a definition failure the file stream is closed, ignoring any close error, before
			// the cause is wrapped.
			try {
				if (os != null) os.close();
			} catch (IOException ioex) {
			}
			throw new DocumentDefinitionException(ex);
		} catch (FileNotFoundException fex) {
			// A file that cannot be opened for writing becomes a DocumentExportException instead.
			throw new DocumentExportException(fex);
		}
	}

	@Override
	public PDFFile generatePdfFile() throws DocumentDefinitionException {
		// writeContent may have changed the font size during an earlier export.
		resetDefaultFontSize();
		document = new Document();
		// Same setup as exportToPdf, but the PDF is built in memory and its bytes are parsed into
		// a PDFFile; an IOException from that parsing becomes a DocumentDefinitionException.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			PdfWriter writer = PdfWriter.getInstance(document, baos);
			if (addPageNumbers || addProducer) {
				PageFooter event = new PageFooter(document, getFont(-2), footer, addPageNumbers, addProducer, this.commonResourceBundle.getString("producer"), this.commonResourceBundle.getString("page"), marginBottom, locale);
				footerHeight = event.getFooterHeight();
				writer.setPageEvent(event);
			}
			if (addHeader) {
				header = new PageHeader();
				addHeaderDataAllPage(headerDoctor);
								
				header.setTextCenter(headerTitle);
				header.setTextCenter2(headerTitle2);
				header.setTextCenter3(headerTitle3);
				
				if (headerFont != null) {
					header.setFontCenter(headerFont);
				} else {
					header.setFontCenter(getFont(6, FontStyle.UNDERLINE));
				}

				if (headerFont2 != null) {
					header.setFontCenter2(headerFont2);
				} else {
					header.setFontCenter2(getFont(6, FontStyle.UNDERLINE));
				}
				if (marginExtra > 0) {
					header.setMarginExtra(marginExtra);
				}
				if (korekta != 0) {
					header.setKorekta(korekta);
				}
				header.setIsRotate(isRotate);
				headerHeight = header.getHeaderHeight();
				writer.setPageEvent(header);
			}
			defineDocument();
			// The bytes are complete only after defineDocument has closed the document, so they
			// are read after it returns.
			return new PDFFile(ByteBuffer.wrap(baos.toByteArray()));
		} catch (IOException ex) {
			throw new DocumentDefinitionException(ex);
		} catch (DocumentException ex) {
			throw new DocumentDefinitionException(ex);
		}
	}

	@Override
	public Color getDefaultFontColor() {
		return this.defaultFontColor;
	}

	@Override
	public void setDefaultFontColor(Color pDefaultFontColor) {
		this.defaultFontColor = pDefaultFontColor;
	}

	@Override
	public float getDefaultFontSize() {
		return this.defaultFontSize;
	}

	@Override
	public void setDefaultFontSize(float defaultFontSize) {
		// Affects fonts created afterwards; the next export resets it to the default.
		this.defaultFontSize = defaultFontSize;
	}
	
	protected void resetDefaultFontSize() {
		this.defaultFontSize = this.DEFAULT_FONT_SIZE;
	}

	@Override
	public String getDefaultFontName() {
		return this.defaultFontName;
	}

	@Override
	public void setDefaultFontName(String defaultFontName) {
		// Takes effect only before getBaseFont first creates and caches the base font.
		this.defaultFontName = defaultFontName;
	}

	@Override
	public float getMarginBottom() {
		return this.marginBottom;
	}

	@Override
	public void setMarginBottom(float marginBottom) {
		// Base margin only; the footer height is added on top when the document is defined.
		this.marginBottom = marginBottom;
	}

	@Override
	public float getMarginLeft() {
		return this.marginLeft;
	}

	@Override
	public void setMarginLeft(float marginLeft) {
		this.marginLeft = marginLeft;
	}

	@Override
	public float getMarginRight() {
		return this.marginRight;
	}

	@Override
	public void setMarginRight(float marginRight) {
		this.marginRight = marginRight;
	}

	@Override
	public float getMarginTop() {
		return this.marginTop;
	}

	@Override
	public void setMarginTop(float marginTop) {
		// Base margin only; the header height is added on top when the document is defined.
		this.marginTop = marginTop;
	}
	
	@Override
	public Rectangle getPageSize() {
		return this.pageSize;
	}

	@Override
	public void setPageSize(Rectangle pageSize) {
		// Read by writerPaperProperties at the next export; it does not change isRotate, which the
		// header receives.
		this.pageSize = pageSize;
	}

	@Override
	public String getDocumentName() {
		return this.documentName;
	}

	@Override
	public void setDocumentName(String pDocumentName) {
		// Becomes the PDF title metadata at the next export.
		this.documentName = pDocumentName;
	}
}
