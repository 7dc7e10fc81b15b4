/*
 * Moves one fully populated patient to the archive database with ArchiveController and back again,
 * on both database types. The tests check that the joined data arrives intact and that the source
 * tables are left empty. addPatient builds the rows through the program's controllers, including a
 * doctor that exists only in the main database. WHOLE joins every related table into one string
 * per patient, so the row appears only if every link survives the move. The second test points the
 * archive settings at an unreachable place and expects the patient to stay.
 */
package caltaren.zabus.dao;

import caltaren.zabus.TestDb;
import caltaren.zabus.dao.exceptions.DatabaseException;
import caltaren.zabus.view.ZabusControler;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.*;

/**
 * Moving a patient with all the patient's rows into the archive database and back.
 */
@RunWith(Parameterized.class)
public class ArchiveControllerTest {

    /** One row per patient that has all of: city, doctor, visit with a tooth, prescription, authorization, photo. */
    private static final String WHOLE = "SELECT p.lastname || c.city || d.login || a.description || t.toothnumber || t.crown_state || r.content"
            + " || z.imie || f.description FROM patient p JOIN city c ON c.cityid = p.cityid JOIN \"user\" d ON d.userid = p.doctorid"
            + " JOIN appointment a ON a.patientid = p.patientid JOIN appointment_tooth t ON t.appointmentid = a.appointmentid"
            + " JOIN prescription r ON r.patient_id = p.patientid JOIN \"authorization\" z ON z.patient_id = p.patientid"
            + " JOIN photo f ON f.patient_id = p.patientid";
    /**
     * Adds up the row counts of six patient-related tables; city and user are not counted, so they
     * may remain after a move. After a full move the source database returns "0".
     */
    private static final String ROWS = "SELECT (SELECT count(*) FROM patient) + (SELECT count(*) FROM appointment)"
            + " + (SELECT count(*) FROM appointment_tooth) + (SELECT count(*) FROM prescription) + (SELECT count(*) FROM photo)"
            + " + (SELECT count(*) FROM \"authorization\")";

    @Parameterized.Parameters(name = "{0}")
    public static Iterable<Object[]> data() {
        return TestDb.both();
    }

    private final String type;
    private TestDb t;
    /**
     * The archive singleton, the same one that TestDb.close closes.
     */
    private final Database arch = Database.getArchInstance();

    public ArchiveControllerTest(String type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        t = new TestDb(type);
        t.db.installDatabase();
        t.prefs.put("login", "admin");
        // The archive has to be connected before any move.
        assertTrue(ZabusControler.getInstance().checkArchiveConnection());
    }

    @After
    public void tearDown() throws Exception {
        t.close();
    }

    private static List<String> query(Database db, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        // Only the first column is read, as a string; both WHOLE and ROWS return a single column.
        try (Statement st = db.getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    /** A patient of a doctor the archive lacks, with a visit, a tooth, a prescription, an authorization and a photo. */
    private int addPatient() throws Exception {
        try (Statement st = t.db.getConnection().createStatement()) {
            // The doctor is inserted directly into the main database only, so the archive does not
            // have this user.
            st.executeUpdate("INSERT INTO \"user\" (login, password, firstname, lastname) VALUES ('lekarz', 'x', 'Jan', 'Lekarz')");
        }
        Patient p = new Patient();
        p.setFirstName("Anna");
        p.setLastName("Nowak");
        p.setCity("Kraków");
        p.setLogin("admin");
        p.setDoctorId(UserController.getInstance().findUserByLogin("lekarz").getID());
        p.setID(PatientController.getInstance().addPatient(p));
        Appointment a = new Appointment();
        a.login = "lekarz";
        a.creator = "admin";
        a.setDescription("plomba");
        // The visit is 30 days ago (86400000 ms per day) and ends 1800000 ms, or 30 minutes,
        // later.
        a.setDate(new Date(System.currentTimeMillis() - 86400000L * 30));
        a.setDuration(new Date(a.getDate().getTime() + 1800000L));
        a.setPatient(p);
        int id = AppointmentController.getInstance().addAppointment(a);
        Tooth tooth = new Tooth(11);
        tooth.setCrownState(3);
        ToothController.getInstance().addTooths(id, Collections.singletonList(tooth));
        Authorization auth = new Authorization();
        auth.setPatientId(p.getID());
        auth.setImie("Ewa");
        AuthorizationController.getInstance().addAuthorization(auth);
        PrescriptionSeries series = new PrescriptionSeries();
        // Series 1 is copied first because the prescription below refers to seriesId 1.
        series.id = 1;
        PrescriptionSeriesController.getInstance().copyPrescriptionSeries(Collections.singletonList(series));
        Prescription r = new Prescription();
        r.patientId = p.getID();
        r.seriesId = 1;
        r.content = "Rp. 1";
        PrescriptionController.getInstance().copyPrescriptions(Collections.singletonList(r));
        Photo photo = new Photo();
        photo.description = "RTG";
        photo.image = new byte[]{1, 2, 3};
        PhotoController.getInstance().copyImages(p, new Photo[]{photo}, "admin");
        return p.getID();
    }

    @Test
    public void movesPatientToArchiveAndBackWhole() throws Exception {
        int id = addPatient();
        // The joined string is: last name, city, doctor login, visit description, tooth number 11
        // followed by crown state 3 (giving "113"), prescription content, authorization first name
        // and photo description.
        List<String> whole = Arrays.asList("NowakKrakówlekarzplomba113Rp. 1EwaRTG");
        assertEquals(whole, query(t.db, WHOLE));

        ArchiveController.getInstance().moveToArchive(id);
        assertEquals(whole, query(arch, WHOLE));
        // A total of "0" means every patient-related row has left the main database.
        assertEquals(Arrays.asList("0"), query(t.db, ROWS));
        assertEquals(0, PatientController.getInstance().getPatients().length);
        Patient archived = PatientController.getArchInstance().getPatients()[0];
        // The doctor's name resolves in the archive, so the user row moved along with the patient.
        assertEquals("Jan Lekarz", archived.getDoctorName());

        ArchiveController.getInstance().moveFromArchive(archived.getID());
        assertEquals(whole, query(t.db, WHOLE));
        assertEquals(Arrays.asList("0"), query(arch, ROWS));
        // The photo bytes come back unchanged after both moves.
        assertArrayEquals(new byte[]{1, 2, 3}, PhotoController.getInstance().findPhotosAndThumbsByPatient(
                PatientController.getInstance().getPatients()[0].getID())[0].image);
    }

    @Test
    public void patientStaysWhenArchiveCannotBeConnected() throws Exception {
        int id = addPatient();
        arch.closeConnection();
        // Both keys are changed so the same test breaks the archive for either database type.
        t.prefs.put("archivesqlitefilename", "/nonexistent/dir/archive.db");
        t.prefs.put("archivepostgresdatabase", t.name + "_none");
        try {
            ArchiveController.getInstance().moveToArchive(id);
            fail();
        } catch (DatabaseException ex) {
            // Exactly one WHOLE row remains: nothing was removed from the main database.
            assertEquals(1, query(t.db, WHOLE).size());
        }
    }
}
