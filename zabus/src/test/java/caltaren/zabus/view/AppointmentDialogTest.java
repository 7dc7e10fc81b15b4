/*
 * Drives the visit dialog and the appointment controller against both database kinds. setUp adds
 * two doctor accounts and one patient. The helpers build entries on days relative to today and
 * save them through the dialog on the event thread. The first test follows one patient's teeth
 * across visits, an edit, a removal and the history rows these leave. The second links one doctor
 * to an insurance profile and watches which insurance checks appear.
 */
package caltaren.zabus.view;

import caltaren.ewus.facade.EWusFacade;
import caltaren.zabus.TestDb;
import caltaren.zabus.dao.Appointment;
import caltaren.zabus.dao.AppointmentController;
import caltaren.zabus.dao.AppointmentHistory;
import caltaren.zabus.dao.AppointmentHistoryController;
import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.PatientController;
import caltaren.zabus.dao.Tooth;
import caltaren.zabus.dao.ToothController;
import caltaren.zabus.dao.User;
import caltaren.zabus.dao.UserController;
import caltaren.zabus.dao.exceptions.AppointmentException;
import caltaren.zabus.security.auth.CurrentUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.*;

/**
 * Visits and tasks saved, edited and removed through the visit dialog, the teeth carried to the
 * next visit, the history, and the insurance check of today's visits.
 */
@RunWith(Parameterized.class)
public class AppointmentDialogTest {

    /**
     * Every test runs once for each database kind returned by TestDb.both().
     */
    @Parameterized.Parameters(name = "{0}")
    public static Iterable<Object[]> data() {
        return TestDb.both();
    }

    private final String type;
    private TestDb t;
    private Patient patient;

    public AppointmentDialogTest(String type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        t = new TestDb(type);
        t.db.installDatabase();
        t.prefs.put("login", "admin");
        // Clears any user left logged in by an earlier test, so the dialog works from the stored
        // login "admin".
        CurrentUser.setCurrentUser(null);
        for (String login : new String[]{"anowak", "bkowal"}) {
            UserController.getInstance().addUser(new User(login, "x", "Lekarz", login, false, true, 0, false));
        }
        patient = new Patient();
        patient.setFirstName("Jan");
        patient.setLastName("Kowalski");
        // The generated key returned by addPatient is stored back, so later lookups by patient ID
        // hit the stored row.
        patient.setID(PatientController.getInstance().addPatient(patient));
    }

    @After
    public void tearDown() throws Exception {
        t.prefs.remove("historicvisits");
        t.close();
    }

    /**
     * Moves today by days and sets the hour with minutes at zero, while seconds and milliseconds
     * stay as they are now. For example, day(-7, 10) is a week ago at 10:00.
     */
    private static Date day(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTime();
    }

    /**
     * An entry with a patient is a visit, and one without is an organizer task. The duration is
     * stored as a Date 1800000 ms, or 30 minutes, after the start.
     */
    private Appointment entry(String login, Patient p, Date date) {
        Appointment a = new Appointment();
        a.setVisitMode(p != null);
        a.setPatient(p);
        a.setLogin(login);
        a.setCreator("admin");
        a.setDate(date);
        a.setDuration(new Date(date.getTime() + 1800000));
        return a;
    }

    /** Opens the dialog on the entry, clicks the teeth given as number and area, presses OK. */
    private static void saveInDialog(Appointment a, int... clicks) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AppointmentDialog d = new AppointmentDialog(null, a);
            for (int i = 0; i < clicks.length; i += 2) {
                d.toothClicked(clicks[i], clicks[i + 1]);
            }
            d.save();
        });
    }

    /**
     * A null login passes a null user ID, so every entry of the day is returned whatever its
     * doctor.
     */
    private static Appointment[] ofDay(Date date, String login) throws Exception {
        Long id = login == null ? null : (long) UserController.getInstance().findUserByLogin(login).getID();
        return AppointmentController.getInstance().findAppointmentsByDate(date, id);
    }

    @Test
    public void visitsAndTasksAddedEditedRemovedWithTeethAndHistory() throws Exception {
        AppointmentController ctrl = AppointmentController.getInstance();
        // With historic visits off by the options, a visit of a past day is refused.
        t.prefs.putBoolean("historicvisits", false);
        Appointment past = entry("anowak", patient, day(-7, 10));
        // save runs through invokeLater so its modal message can be answered from this thread, and
        // the answer returns the message text.
        String refused = Gui.answer(() -> new AppointmentDialog(null, past).save(), JOptionPane.OK_OPTION);
        assertTrue(refused, refused.startsWith("Dodawanie wizyt historycznych"));
        assertEquals(0, ofDay(day(-7, 0), null).length);
        t.prefs.remove("historicvisits");
        // Tooth 11 gets its middle region clicked once and its top region clicked twice.
        saveInDialog(entry("anowak", patient, day(-7, 10)), 11, ToothPanel.REGION_MIDDLE, 11, ToothPanel.REGION_TOP, 11, ToothPanel.REGION_TOP);
        Appointment task = entry("bkowal", null, day(-7, 12));
        task.setOrganizerDescription("Zamówić materiały");
        saveInDialog(task);
        // Both the visit and the task land on the same past day once historic visits are allowed
        // again.
        assertEquals(2, ofDay(day(-7, 0), null).length);
        assertEquals("Zamówić materiały", ofDay(day(-7, 0), "bkowal")[0].getOrganizerDescription());
        assertFalse(ofDay(day(-7, 0), "bkowal")[0].isVisitMode());

        // The next visit starts with the teeth of the previous one: area caries on 11, the top
        // area clicked twice is clear again.
        Appointment next = entry("bkowal", patient, day(-1, 9));
        // Teeth come from the patient's latest visit before this date, which is the one from a
        // week ago.
        next.setTooths(AppointmentDialog.previousTooths(patient, next.getDate()));
        saveInDialog(next);
        Appointment saved = ofDay(day(-1, 0), "bkowal")[0];
        List<Tooth> tooths = ToothController.getInstance().getTooths(saved.getID());
        assertEquals(1, tooths.size());
        assertEquals(11, tooths.get(0).getToothNumber());
        assertArrayEquals(new int[]{1, 0, 0, 0, 0}, tooths.get(0).getAreaStates());
        // Tooth 11 is now in two visits: the week-old one and this copy.
        assertEquals(2, ctrl.findAppointmentsByPatientTooth(patient, 11).length);

        saved.setTooths(tooths);
        saved.setDescription("Leczenie kanałowe");
        // Editing saves the description and the teeth again, plus a new click on the left region
        // of tooth 21.
        saveInDialog(saved, 21, ToothPanel.REGION_LEFT);
        assertEquals("Leczenie kanałowe", ctrl.findAppointmentByID(saved.getID()).getDescription());
        assertEquals(1, ctrl.findAppointmentsByPatientTooth(patient, 21).length);

        Appointment gone = ofDay(day(-7, 0), "anowak")[0];
        AppointmentDialog.remove(gone);
        assertEquals(1, ofDay(day(-7, 0), null).length);
        // Removing the week-old visit leaves only the copy holding tooth 11.
        assertEquals(1, ctrl.findAppointmentsByPatientTooth(patient, 11).length);
        List<String> kinds = new ArrayList<String>();
        for (AppointmentHistory h : AppointmentHistoryController.getInstance().getHistoryForPatient(patient)) {
            kinds.add(h.getOpis() + ": " + h.getNew_value());
        }
        // Sorting makes the comparison independent of the order the history rows come back in.
        Collections.sort(kinds);
        assertEquals(Arrays.asList("historii choroby: Leczenie kanałowe", "usunięcie wizyty: "), kinds);
        // Removed again from a day list shown before: refused, and the connection commits again.
        try {
            AppointmentDialog.remove(gone);
            fail();
        } catch (AppointmentException expected) {
        }
        assertTrue(t.db.getConnection().getAutoCommit());
    }

    @Test
    public void todaysVisitsCheckedForDoctorsWithAutoUpdate() throws Exception {
        // The boolean column takes 1 in SQLite and true in PostgreSQL.
        t.db.getConnection().createStatement().executeUpdate("INSERT INTO ewus_profile (ewus_profile_id, login, auto_update) VALUES (7, 'l', "
                + (t.sqlite ? "1" : "true") + ")");
        // user is quoted because it is a reserved word in PostgreSQL.
        t.db.getConnection().createStatement().executeUpdate("UPDATE \"user\" SET ewus_profile_id = 7 WHERE login = 'anowak'");
        Patient other = new Patient();
        other.setLastName("Nowak");
        other.setID(PatientController.getInstance().addPatient(other));
        AppointmentController ctrl = AppointmentController.getInstance();
        // Snapshot of the checks before the visits are added, so only the checks these visits
        // cause are inspected.
        List<EWusFacade.Check> checks = EWusFacade.getInstance().getChecks();
        ctrl.addAppointment(entry("anowak", patient, day(0, 8)));
        ctrl.addAppointment(entry("bkowal", other, day(0, 9)));
        ctrl.addAppointment(entry("anowak", other, day(1, 9)));
        List<EWusFacade.Check> added = EWusFacade.getInstance().getChecks().subList(checks.size(), EWusFacade.getInstance().getChecks().size());
        assertFalse(added.isEmpty());
        for (EWusFacade.Check c : added) {
            // Only anowak has a profile with auto-update, and only a visit from today counts, so
            // neither bkowal's visit nor tomorrow's visit adds a patient.
            assertEquals(Arrays.asList(patient.getID()), c.patientIds);
            assertEquals("anowak", ((User) c.doctor).getLogin());
        }

        ctrl.addAppointment(entry("anowak", other, day(0, 12)));
        int before = EWusFacade.getInstance().getChecks().size();
        // anowak now has two visits today, so a full status check is expected to add one check
        // covering both patients.
        ZabusControler.getInstance().startCheckEwusStatus();
        List<EWusFacade.Check> all = EWusFacade.getInstance().getChecks();
        assertEquals(before + 1, all.size());
        assertEquals(new HashSet<Integer>(Arrays.asList(patient.getID(), other.getID())), new HashSet<Integer>(all.get(before).patientIds));
    }
}
