/*
 * Declares what every printable document offers: default font colour, size and name, four margins,
 * page size and a document name, plus two outputs built from them. exportToPdf writes a PDF file,
 * and generatePdfFile builds a PDFFile of the PDF renderer library in memory for preview and
 * printing.
 */
package caltaren.zabus.printing;

import com.lowagie.text.Rectangle;
import com.sun.pdfview.PDFFile;

import caltaren.zabus.printing.ex.DocumentDefinitionException;
import caltaren.zabus.printing.ex.DocumentExportException;

import java.awt.Color;
import java.io.File;

/**
 * A document that can be saved as a PDF file or built in memory for preview and printing.
 */
public interface PrintableDocument {

    /**
     * Can fail in two ways: DocumentDefinitionException when the content cannot be built, and
     * DocumentExportException when the file cannot be written. generatePdfFile writes to no
     * destination, so it declares only the first.
     */
    void exportToPdf(File file) throws DocumentDefinitionException, DocumentExportException;

    PDFFile generatePdfFile() throws DocumentDefinitionException;

    Color getDefaultFontColor();

    void setDefaultFontColor(Color pDefaultFontColor);

    float getDefaultFontSize();

    void setDefaultFontSize(float defaultFontSize);

    String getDefaultFontName();

    void setDefaultFontName(String defaultFontName);

    float getMarginBottom();

    void setMarginBottom(float marginBottom);

    float getMarginLeft();

    void setMarginLeft(float marginLeft);

    float getMarginRight();

    void setMarginRight(float marginRight);

    float getMarginTop();

    void setMarginTop(float marginTop);

    Rectangle getPageSize();

    void setPageSize(Rectangle pageSize);

    String getDocumentName();

    void setDocumentName(String pDocumentName);
}
