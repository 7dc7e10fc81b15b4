/*
 * Opens the About dialog once per database kind and reads its labels by component name. The
 * database is installed and checked, and the demo start is placed a few days back. The first
 * dialog has no serial data; the second is built after the serial number and holder have been
 * stored.
 */
package caltaren.zabus.view;

import caltaren.zabus.TestDb;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.*;

/**
 * About: version and database lines, the days left of the demo period, and with registration data
 * the licence line the refusing server leaves without data.
 */
@RunWith(Parameterized.class)
public class AboutDialogTest {

    /**
     * Each run is labelled with its database kind string, which TestDb takes in the constructor.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Iterable<Object[]> data() {
        return TestDb.both();
    }

    private final String type;
    private TestDb t;

    public AboutDialogTest(String type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        t = new TestDb(type);
        t.db.installDatabase();
        t.db.checkDatabase();
        // Three days and one second back, so the dialog is expected to report 27 days left of the
        // demo.
        t.prefs.putLong("trialstart", System.currentTimeMillis() - 86400000L * 3 - 1000);
        // Without a serial number the licence label shows the demo countdown instead of a licence
        // line.
        t.prefs.remove("serialnumber");
        t.prefs.remove("serialdata");
    }

    @After
    public void tearDown() throws Exception {
        // The serial keys are cleared again so a licence stored by the test does not reach later
        // tests that share these preferences.
        t.prefs.remove("serialnumber");
        t.prefs.remove("serialdata");
        t.close();
    }

    @Test
    public void showsVersionDatabaseAndDaysLeft() {
        AboutDialog about = new AboutDialog(null, false);
        String system = label(about, "systemLabel").getText();
        assertTrue(system, system.contains("Revision: 9.2<br>"));
        // SQLite is identified by its directory and PostgreSQL by its database name.
        assertTrue(system, system.contains(t.sqlite ? "DB: SQLite (" + t.dir : "DB: PostgreSQL (" + t.name + ")"));
        assertTrue(system, system.contains("DB version: 63"));
        assertTrue(label(about, "licenseLabel").getText().contains("pozostało <b>27</b> dni"));
        about.dispose();

        t.prefs.put("serialnumber", "N-1");
        t.prefs.put("serialdata", "Gabinet Testowy");
        about = new AboutDialog(null, false);
        String licence = label(about, "licenseLabel").getText();
        assertTrue(licence, licence.contains("Licencja dla: <b>Gabinet Testowy</b>"));
        assertTrue(licence, licence.contains("<b>brak danych</b>"));
        about.dispose();
    }

    /**
     * Depth-first search through nested containers for the first component with this name. It
     * returns null when none matches, and it throws ClassCastException if the matching component
     * is not a JLabel.
     */
    private static JLabel label(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName())) {
                return (JLabel) child;
            }
            if (child instanceof Container) {
                JLabel found = label((Container) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
