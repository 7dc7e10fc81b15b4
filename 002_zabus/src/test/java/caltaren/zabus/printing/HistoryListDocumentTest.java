package caltaren.zabus.printing;

import static org.junit.Assert.assertTrue;

import caltaren.zabus.dao.AppointmentHistory;
import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.PrintingFooterSettings;
import caltaren.zabus.dao.User;
import caltaren.zabus.printing.doc.HistoryListDocument;
import caltaren.zabus.security.auth.CurrentUser;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/**
 * A patient's change history saved as a PDF holds the rows, the page header and the practice
 * footer.
 */
public class HistoryListDocumentTest {

    @Test
    public void exportedPdfHoldsHistoryHeaderAndFooter() throws Exception {
        User doctor = new User();
        doctor.setFirstName("Anna");
        doctor.setLastName("Nowak");
        // No footer profile: the document reads none from the database.
        CurrentUser.setCurrentUser(doctor);
        Patient patient = new Patient();
        patient.setFirstName("Jan");
        patient.setLastName("Kowalski");
        patient.setPesel("80010112345");
        AppointmentHistory row = new AppointmentHistory();
        row.setDoktor("Anna Nowak (anowak)");
        row.setOpis("Zmiana opisu");
        row.setOld_value("stary opis");
        row.setNew_value("nowy opis");
        row.setData_zmiany(new Date());

        HistoryListDocument doc = new HistoryListDocument(new AppointmentHistory[] { row }, patient,
                new Locale("pl", "PL"), doctor);
        PrintingFooterSettings footer = new PrintingFooterSettings();
        footer.setName("Gabinet Stomatologiczny");
        footer.setNip("1234567890");
        doc.footer = footer;
        File pdf = File.createTempFile("history", ".pdf");
        try {
            doc.exportToPdf(pdf);
            String text = new PdfTextExtractor(new PdfReader(pdf.getAbsolutePath())).getTextFromPage(1);
            for (String expected : new String[] { "Historia zmian wizyt", "Pacjent: Jan Kowalski, pesel: 80010112345",
                    "Anna Nowak (anowak)", "stary opis", "nowy opis", "Gabinet Stomatologiczny", "NIP: 1234567890",
                    "Strona 1" }) {
                assertTrue(expected + " in " + text, text.contains(expected));
            }
        } finally {
            pdf.delete();
        }
    }
}
