/*
 * Runs once for each database type from TestDb.both. startsUpToTheMainWindow drops the test
 * database and calls the controller's start checks in sequence, expecting each to pass and the
 * database to be made again. It then logs in as admin, opens the main window and reads its patient
 * and day tables after reloads driven by preference flags. The second test builds the login pane
 * on the Swing thread and works its user combo box and remember check box. components walks a
 * container tree and finds components by type in layout order; the tests index into its result.
 */
package caltaren.zabus.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import caltaren.zabus.TestDb;
import caltaren.zabus.backup.BackupThread;
import caltaren.zabus.dao.Appointment;
import caltaren.zabus.dao.AppointmentController;
import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.PatientController;
import caltaren.zabus.dao.User;
import caltaren.zabus.dao.UserController;
import caltaren.zabus.dao.exceptions.UserExceptionCode;
import caltaren.zabus.persistence.SysOptions;
import caltaren.zabus.security.auth.CurrentUser;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The start-up steps as Main runs them, on a database the start makes, up to the main window.
 */
@RunWith(Parameterized.class)
public class ZabusControlerTest {

    @Parameterized.Parameters(name = "{0}")
    public static Iterable<Object[]> data() {
        return TestDb.both();
    }

    private final String type;

    public ZabusControlerTest(String type) {
        this.type = type;
    }

    @Test
    public void startsUpToTheMainWindow() throws Exception {
        TestDb t = new TestDb(type);
        ZabusControler zc = ZabusControler.getInstance();
        try {
            // The connection is closed before the drop, since PostgreSQL won't drop a database
            // that has open connections; for SQLite no drop is issued.
            t.db.closeConnection();
            if (!t.sqlite) {
                TestDb.pgExecute("DROP DATABASE " + t.name);
            }
            // Each step returns true on success and depends on the ones before it: the connection
            // is made only after the existence check and before the version checks.
            assertTrue(zc.canStart());
            assertTrue(zc.checkPostgreSQLDatabaseExists());
            zc.connectToDatabase();
            assertTrue(zc.checkDBVersion());
            assertTrue(zc.setSoftwareVersion());
            assertTrue(zc.checkSoftVersion());
            assertTrue(zc.removeLocks());
            assertTrue(zc.checkArchiveConnection());

            UserController users = UserController.getInstance();
            // A wrong password must give LoginIncorrect before the right one gives OK, both on the
            // admin account the start made.
            assertEquals(UserExceptionCode.LoginIncorrect, users.loginUser("admin", "zle"));
            assertEquals(UserExceptionCode.OK, users.loginUser("admin", "admin"));
            CurrentUser.setCurrentUser(users.findUserByLogin("admin"));
            Patient p = new Patient();
            p.setFirstName("Jan");
            p.setLastName("Kowalski");
            PatientController.getInstance().addPatient(p);

            zc.showMainWindow();
            // The tables are collected once; the later assertions reuse these same JTable objects
            // after reloads, so each reload must refill them in place.
            List<JTable> tables = components(zc.getZabusView().getContentPane(), JTable.class, new ArrayList<JTable>());
            JTable patients = tables.get(0);
            assertEquals(1, patients.getRowCount());
            // Column 2 of the patient table holds the last name.
            assertEquals("Kowalski", patients.getValueAt(0, 2));

            // The day list; who saw the patient is shown by the option.
            Appointment task = new Appointment();
            // With visit mode off this is a task, not a patient visit; its organizer description
            // is expected in column 4 of the day list.
            task.setVisitMode(false);
            task.setLogin("admin");
            task.setCreator("admin");
            task.setDate(new Date());
            task.setDuration(new Date());
            task.setOrganizerDescription("Zamówić materiały");
            AppointmentController.getInstance().addAppointment(task);
            // With the flag on, column 2 of the day row shows the doctor's login, and with it off
            // an empty string; the day list is reloaded after each change of the flag.
            t.prefs.putBoolean("showdoctorsvisits", true);
            zc.getZabusView().reloadDay();
            JTable day = tables.get(1);
            assertEquals("admin", day.getValueAt(0, 2));
            assertEquals("Zamówić materiały", day.getValueAt(0, 4));
            t.prefs.putBoolean("showdoctorsvisits", false);
            zc.getZabusView().reloadDay();
            assertEquals("", day.getValueAt(0, 2));

            // A doctor sees only his patients unless all are visible by the options.
            User doctor = new User("lekarz", "x", "Anna", "Lis", false, true, 0, false);
            doctor.setID(7);
            doctor.setDoctor(true);
            CurrentUser.setCurrentUser(doctor);
            p.setDoctorId(7);
            // Saving the same object again adds a second row, now with doctor id 7, as the count
            // of two below shows.
            PatientController.getInstance().addPatient(p);
            t.prefs.putBoolean("allpatientsvisible", false);
            zc.getZabusView().reloadPatients();
            // With all-patients visibility off, the doctor sees only the row he owns: 1 of 2.
            assertEquals(1, patients.getRowCount());
            t.prefs.putBoolean("allpatientsvisible", true);
            zc.getZabusView().reloadPatients();
            assertEquals(2, patients.getRowCount());
        } finally {
            // Cleanup resets the current user and the visibility flag, stops the backup thread and
            // disposes the window on the Swing thread before the database closes.
            CurrentUser.setCurrentUser(null);
            t.prefs.putBoolean("allpatientsvisible", true);
            BackupThread.stopThread();
            if (zc.getZabusView() != null) {
                SwingUtilities.invokeAndWait(() -> zc.getZabusView().dispose());
            }
            t.close();
        }
    }

    /** In the login window a user who may keep his password can tick "Zapamiętaj hasło"; admin can't. */
    @Test
    public void loginWindowLetsAUserWhoMayKeepHisPasswordTickRemember() throws Exception {
        TestDb t = new TestDb(type);
        try {
            t.db.installDatabase();
            // The only user added here; the check box must be usable for him and not for admin.
            UserController.getInstance().addUser(new User("anowak", "x", "Anna", "Nowak", false, true, 0, true));
            // The pane is built and used on the event dispatch thread, and an assertion failure
            // inside it comes back through invokeAndWait.
            SwingUtilities.invokeAndWait(() -> {
                CustomLoginPane pane = new CustomLoginPane(SysOptions.getInstance(),
                        ResourceBundle.getBundle("caltaren/zabus/internationalization/ZabusControlerBundle"), "test");
                JComboBox<?> name = components(pane.frame.getPanel(), JComboBox.class, new ArrayList<JComboBox>()).get(0);
                JCheckBox remember = components(pane.frame.getPanel(), JCheckBox.class, new ArrayList<JCheckBox>()).get(0);
                name.setSelectedItem("anowak");
                // A click toggles the box, so it is clicked only when not already ticked.
                if (!remember.isSelected()) {
                    remember.doClick();
                }
                assertTrue(remember.isSelected());
                name.setSelectedItem("admin");
                // Switching to admin must both disable and clear the box.
                assertFalse(remember.isEnabled() || remember.isSelected());
                pane.frame.dispose();
            });
        } finally {
            t.close();
        }
    }

    /** The components of a type under c, in their order (the main window's tables: the patients, then the day list). */
    @SuppressWarnings("unchecked")
    private static <T> List<T> components(Container c, Class<? super T> type, List<T> found) {
        // Depth-first in child order; a matching component is not searched further, so components
        // of the same type nested inside a match are skipped.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add((T) child);
            } else if (child instanceof Container) {
                components((Container) child, type, found);
            }
        }
        return found;
    }
}
