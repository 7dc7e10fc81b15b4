/*
 * Runs once for each database type that TestDb.both yields, each run on a freshly installed
 * database. In that database setUp stores a footer profile for the admin user, makes that user
 * current and stores one patient. Each test stores visits through addVisit and builds a printable
 * document. pdfText then saves the document from a print preview into a temporary PDF and extracts
 * the text of its pages. assertHolds checks the expected strings and also the footer's name and
 * NIP, so every document is checked to print the footer profile set in setUp.
 */
package caltaren.zabus.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import caltaren.zabus.TestDb;
import caltaren.zabus.dao.Appointment;
import caltaren.zabus.dao.AppointmentController;
import caltaren.zabus.dao.AppointmentHistoryController;
import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.PatientController;
import caltaren.zabus.dao.PrintingFooterSettings;
import caltaren.zabus.dao.PrintingFooterSettingsController;
import caltaren.zabus.dao.Tooth;
import caltaren.zabus.dao.User;
import caltaren.zabus.dao.UserController;
import caltaren.zabus.printing.PrintableDocument;
import caltaren.zabus.printing.doc.CalendarDay;
import caltaren.zabus.printing.doc.HistoryListDocument;
import caltaren.zabus.printing.doc.Oswiadczenie2Document;
import caltaren.zabus.printing.doc.Oswiadczenie3Document;
import caltaren.zabus.printing.doc.Oswiadczenie4Document;
import caltaren.zabus.printing.doc.Oswiadczenie5Document;
import caltaren.zabus.printing.doc.OswiadczenieDocument;
import caltaren.zabus.security.auth.CurrentUser;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Each document of the "Wydruki" menu, made from a database's patients and visits, previews and
 * saves as a PDF holding that data and the footer of the user's profile.
 */
@RunWith(Parameterized.class)
public class PrintActionsTest {

    /**
     * JUnit makes one test instance for each array returned here and passes its element to the
     * constructor; the name pattern labels each run by that value.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Iterable<Object[]> data() {
        return TestDb.both();
    }

    /**
     * Minute precision in the default time zone; it parses both visit bounds and the day given to
     * CalendarDay.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private final String type;
    private TestDb t;
    private User doctor;
    private Patient patient;

    public PrintActionsTest(String type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        // A new TestDb for each test; the install must run before the controller calls below,
        // which read and write this database.
        t = new TestDb(type);
        t.db.installDatabase();
        ZabusControler.getSysOptions().setLogin("admin");
        // The admin account comes from the install, so no user is added here.
        doctor = UserController.getInstance().findUserByLogin("admin");
        PrintingFooterSettings footer = new PrintingFooterSettings();
        footer.setName("Gabinet Uśmiech");
        footer.setStreet("Długa 5");
        footer.setPostalCode("00-950");
        footer.setCity("Warszawa");
        footer.setNip("5261040828");
        footer.setWebPage("");
        footer.setResortCode("");
        // The id returned by the insert links the footer profile to the in-memory doctor, and
        // CurrentUser then receives that same object.
        doctor.setPrintingFooterProfileId(PrintingFooterSettingsController.getInstance().addPrintingFoooterSettings(footer));
        CurrentUser.setCurrentUser(doctor);
        patient = new Patient();
        patient.setFirstName("Zofia");
        patient.setLastName("Kwiatkowska");
        patient.setPesel("85031512345");
        patient.setDoc_type("Pesel");
        patient.setCity("Kraków");
        patient.setStreet("Lipowa 7");
        // The generated id is written back, so visits and the history lookup refer to the stored
        // row.
        patient.setID(PatientController.getInstance().addPatient(patient));
    }

    @After
    public void tearDown() throws Exception {
        t.close();
    }

    private Appointment addVisit(String start, String end, String purpose, String note) throws Exception {
        // The visit dialog sets the doctor's and creator's logins; here the fields are set directly.
        Appointment a = new Appointment() {
            {
                login = "admin";
                creator = "admin";
            }
        };
        a.setVisitMode(true);
        a.setPatient(patient);
        a.setDate(TIME.parse(start));
        // setDuration takes the end time, not a length: 11:00 and 11:45 print as "11:00 - 11:45".
        a.setDuration(TIME.parse(end));
        a.setVisitPurpose(purpose);
        a.setOrganizerDescription(note);
        // The same note goes into both description fields, so a test finds it whichever field a
        // document prints.
        a.setDescription(note);
        // The stored id lets later updates of teeth or description target this row.
        a.setID(AppointmentController.getInstance().addAppointment(a));
        return a;
    }

    /** Previews the document, saves it from the preview and returns the text of its pages. */
    private static String pdfText(PrintableDocument doc) throws Exception {
        // One temp file per call, deleted in finally even when saving or reading fails.
        File file = File.createTempFile("print", ".pdf");
        try {
            new PrintPreviewDialog(null, doc).save(file);
            PdfReader reader = new PdfReader(file.getPath());
            StringBuilder text = new StringBuilder();
            // PDF pages are numbered from 1, so the loop runs up to and including
            // getNumberOfPages, with a newline after each page.
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                text.append(new PdfTextExtractor(reader).getTextFromPage(i)).append('\n');
            }
            return text.toString();
        } finally {
            file.delete();
        }
    }

    private static void assertHolds(String text, String... expected) {
        for (String e : expected) {
            // The failure message names the missing string and shows the whole extracted text.
            assertTrue(e + " in " + text, text.contains(e));
        }
        // Checked for every document, whatever strings the caller passes.
        assertTrue(text, text.contains("Gabinet Uśmiech") && text.contains("5261040828"));
    }

    @Test
    public void dayPlanListsTheDoctorsVisitsOfThatDayInOrder() throws Exception {
        // The visits are inserted out of time order, and the third falls on the next day, so the
        // plan must sort by start and keep only the chosen day.
        addVisit("2031-05-06 11:00", "2031-05-06 11:45", "Ekstrakcja", "na czczo");
        addVisit("2031-05-06 09:00", "2031-05-06 09:30", "Przegląd", "pierwsza wizyta");
        addVisit("2031-05-07 09:00", "2031-05-07 09:30", "Wybielanie", "");
        String text = pdfText(new CalendarDay(PrintActions.LOCALE, doctor, TIME.parse("2031-05-06 00:00")));
        // "Kwiatkows" is a prefix, so this check still passes if the printed surname is cut short.
        assertHolds(text, "Zofia", "Kwiatkows", "9:00 - 9:30", "11:00 - 11:45", "pierwsza wizyta", "na czczo");
        // The 9:00 visit was inserted after the 11:00 one, so this order shows the plan sorts by
        // time.
        assertTrue(text, text.indexOf("Przegląd") < text.indexOf("Ekstrakcja"));
        assertFalse(text, text.contains("Wybielanie"));
    }

    @Test
    public void visitCardHoldsPatientTeethLegendAndDescription() throws Exception {
        Appointment a = addVisit("2031-05-06 10:00", "2031-05-06 10:30", "Leczenie", "Wypełnienie zęba 16");
        // Two teeth with different states, so that the legend strings asserted below have entries
        // to come from.
        Tooth caries = new Tooth(16);
        caries.setAreaStates(new int[] { 1, 0, 0, 0, 0 });
        Tooth crown = new Tooth(21);
        crown.setCrownState(2);
        crown.setToothType("MILK");
        a.setTooths(Arrays.asList(caries, crown));
        // The teeth are saved through their own update on the visit's id.
        AppointmentController.getInstance().updateAppointmentTooths(a);
        String text = pdfText(PrintActions.visitDocument(a));
        assertHolds(text, "Zofia Kwiatkowska", "85031512345", "próchnica", "korona metalowa", "ząb mleczny",
                "Wypełnienie zęba 16", "WIZYTA:");
        // A patient saved without an address, as the patient dialog leaves it, read back as the day list reads it.
        Patient homeless = new Patient();
        homeless.setFirstName("Jan");
        homeless.setLastName("Bezadresowy");
        // Read back by id, so the visit carries the patient as loaded from the database; addVisit
        // uses this field, so this and the later visits belong to Jan.
        patient = PatientController.getInstance().findPatientByID(PatientController.getInstance().addPatient(homeless));
        assertHolds(pdfText(PrintActions.visitDocument(addVisit("2031-05-06 11:00", "2031-05-06 11:30", "Przegląd", "bez adresu"))),
                "Jan Bezadresowy", "bez adresu", "WIZYTA:");
        // One stored earlier with no street at all.
        t.db.getConnection().createStatement().executeUpdate("UPDATE patient SET street = NULL WHERE patientid = " + patient.getID());
        // Reloaded so that the in-memory patient holds the null street.
        patient = PatientController.getInstance().findPatientByID(patient.getID());
        assertHolds(pdfText(PrintActions.visitDocument(addVisit("2031-05-06 12:00", "2031-05-06 12:30", "Przegląd", "bez ulicy"))),
                "Jan Bezadresowy", "bez ulicy");
    }

    @Test
    public void historyListsEachChangeOfThePatientsVisits() throws Exception {
        // One insert and two updates of the same visit give three descriptions that the history
        // must list.
        Appointment a = addVisit("2031-05-06 10:00", "2031-05-06 10:30", "Leczenie", "opis pierwszy");
        for (String description : new String[] { "opis drugi", "opis trzeci" }) {
            a.setDescription(description);
            AppointmentController.getInstance().updateAppointment(a);
        }
        String text = pdfText(new HistoryListDocument(AppointmentHistoryController.getInstance().getHistoryForPatient(patient),
                patient, PrintActions.LOCALE, doctor));
        assertHolds(text, "Pacjent: Zofia Kwiatkowska, pesel: 85031512345", "opis pierwszy", "opis drugi", "opis trzeci");
    }

    @Test
    public void statementsHoldThePatientsNameAndPesel() throws Exception {
        // Each statement constructor fits PatientDocument.make(patient, locale, user), so all five
        // forms run through one loop, each into its own PDF.
        for (PrintActions.PatientDocument form : new PrintActions.PatientDocument[] { OswiadczenieDocument::new,
                Oswiadczenie2Document::new, Oswiadczenie3Document::new, Oswiadczenie4Document::new, Oswiadczenie5Document::new }) {
            assertHolds(pdfText(form.make(patient, PrintActions.LOCALE, doctor)), "Zofia", "Kwiatkowska", "85031512345");
        }
    }
}
