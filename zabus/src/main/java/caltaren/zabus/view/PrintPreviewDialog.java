package caltaren.zabus.view;

import caltaren.zabus.printing.PrintableDocument;
import caltaren.zabus.printing.ex.DocumentDefinitionException;
import caltaren.zabus.utils.logging.Log;

import com.lowagie.text.Rectangle;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PagePanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Preview of a printed document, one page at a time, with printing and saving as PDF.
 */
public class PrintPreviewDialog extends JDialog {

    private final PrintableDocument document;
    private final PDFFile pdf;
    private final PagePanel pagePanel = new PagePanel();
    private final JLabel pageLabel = new JLabel();
    private int page;

    /**
     * @throws DocumentDefinitionException when the document can not be made
     */
    public PrintPreviewDialog(Frame parent, PrintableDocument document) throws DocumentDefinitionException {
        super(parent, "Podgląd wydruku", true);
        this.document = document;
        this.pdf = document.generatePdfFile();
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        addButton(bar, "Drukuj", e -> print());
        addButton(bar, "Zapisz jako PDF", e -> save());
        bar.addSeparator();
        addButton(bar, "<", e -> showPage(page - 1));
        bar.add(pageLabel);
        addButton(bar, ">", e -> showPage(page + 1));
        bar.addSeparator();
        addButton(bar, "Zamknij", e -> dispose());
        getContentPane().add(bar, BorderLayout.NORTH);
        getContentPane().add(pagePanel, BorderLayout.CENTER);
        // The panel draws a page only at a known size, so the page is drawn again at each new size.
        pagePanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                showPage(page);
            }
        });
        setSize(700, 860);
        setLocationRelativeTo(parent);
        showPage(1);
    }

    private static void addButton(JToolBar bar, String text, ActionListener action) {
        JButton button = new JButton(text);
        button.addActionListener(action);
        bar.add(button);
    }

    /**
     * Shows the page with the given number (from 1); a number outside the document is ignored.
     */
    void showPage(int number) {
        if (number < 1 || number > pdf.getNumPages()) {
            return;
        }
        page = number;
        pageLabel.setText(" Strona " + page + " z " + pdf.getNumPages() + " ");
        pagePanel.showPage(pdf.getPage(page));
    }

    /**
     * Prints all pages on the printer chosen in the print dialog, landscape for a landscape document.
     */
    private void print() {
        PrinterJob job = PrinterJob.getPrinterJob();
        PageFormat format = job.defaultPage();
        Rectangle size = document.getPageSize();
        if (size.getWidth() > size.getHeight()) {
            format.setOrientation(PageFormat.LANDSCAPE);
        }
        job.setPrintable(this::printPage, format);
        if (job.printDialog()) {
            try {
                job.print();
            } catch (Exception ex) {
                showError(ex);
            }
        }
    }

    /**
     * Draws a page fitted into the printable area, from an image of about 300 dpi (PDFPrintPage
     * draws at the wrong scale on printer graphics).
     */
    private int printPage(Graphics g, PageFormat format, int index) {
        if (index >= pdf.getNumPages()) {
            return Printable.NO_SUCH_PAGE;
        }
        PDFPage pdfPage = pdf.getPage(index + 1, true);
        double scale = Math.min(format.getImageableWidth() / pdfPage.getWidth(), format.getImageableHeight() / pdfPage.getHeight());
        int width = (int) (pdfPage.getWidth() * scale);
        int height = (int) (pdfPage.getHeight() * scale);
        Image image = pdfPage.getImage(width * 4, height * 4, null, null, true, true);
        g.drawImage(image, (int) format.getImageableX(), (int) format.getImageableY(), width, height, null);
        return Printable.PAGE_EXISTS;
    }

    private void save() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("PDF", "pdf"));
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            save(file.getName().toLowerCase().endsWith(".pdf") ? file : new File(file.getPath() + ".pdf"));
        }
    }

    /**
     * Saves the document as a PDF file; a failure is shown in a message.
     */
    void save(File file) {
        try {
            document.exportToPdf(file);
        } catch (Exception ex) {
            showError(ex);
        }
    }

    private void showError(Exception ex) {
        Log.getLogger().log(Level.SEVERE, null, ex);
        JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
}
