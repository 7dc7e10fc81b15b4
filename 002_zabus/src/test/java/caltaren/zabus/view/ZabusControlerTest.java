package caltaren.zabus.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import caltaren.zabus.TestDb;
import caltaren.zabus.backup.BackupThread;
import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.PatientController;
import caltaren.zabus.dao.User;
import caltaren.zabus.dao.UserController;
import caltaren.zabus.dao.exceptions.UserExceptionCode;
import caltaren.zabus.security.auth.CurrentUser;

import java.awt.Component;
import java.awt.Container;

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
            t.db.closeConnection();
            if (!t.sqlite) {
                TestDb.pgExecute("DROP DATABASE " + t.name);
            }
            assertTrue(zc.canStart());
            assertTrue(zc.checkPostgreSQLDatabaseExists());
            zc.connectToDatabase();
            assertTrue(zc.checkDBVersion());
            assertTrue(zc.setSoftwareVersion());
            assertTrue(zc.checkSoftVersion());
            assertTrue(zc.removeLocks());
            assertTrue(zc.checkArchiveConnection());

            UserController users = UserController.getInstance();
            assertEquals(UserExceptionCode.LoginIncorrect, users.loginUser("admin", "zle"));
            assertEquals(UserExceptionCode.OK, users.loginUser("admin", "admin"));
            CurrentUser.setCurrentUser(users.findUserByLogin("admin"));
            Patient p = new Patient();
            p.setFirstName("Jan");
            p.setLastName("Kowalski");
            PatientController.getInstance().addPatient(p);

            zc.showMainWindow();
            JTable patients = table(zc.getZabusView().getContentPane());
            assertEquals(1, patients.getRowCount());
            assertEquals("Kowalski", patients.getValueAt(0, 2));

            // A doctor sees only his patients unless all are visible by the options.
            User doctor = new User("lekarz", "x", "Anna", "Lis", false, true, 0, false);
            doctor.setID(7);
            doctor.setDoctor(true);
            CurrentUser.setCurrentUser(doctor);
            p.setDoctorId(7);
            PatientController.getInstance().addPatient(p);
            t.prefs.putBoolean("allpatientsvisible", false);
            zc.getZabusView().reloadPatients();
            assertEquals(1, patients.getRowCount());
            t.prefs.putBoolean("allpatientsvisible", true);
            zc.getZabusView().reloadPatients();
            assertEquals(2, patients.getRowCount());
        } finally {
            BackupThread.stopThread();
            if (zc.getZabusView() != null) {
                SwingUtilities.invokeAndWait(() -> zc.getZabusView().dispose());
            }
            t.close();
        }
    }

    /** The first table of the window: the patients. */
    private static JTable table(Container c) {
        for (Component child : c.getComponents()) {
            JTable found = child instanceof JTable ? (JTable) child
                    : child instanceof Container ? table((Container) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
