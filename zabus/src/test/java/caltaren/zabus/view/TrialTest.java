/*
 * Reads the stored demo start, checks that the start is allowed, then moves the start 31 days back
 * and stores registration data. canStart2 must then show a message that opens with the demo-period
 * text and return false. The finally block restores the start and removes both registration keys.
 */
package caltaren.zabus.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import caltaren.zabus.persistence.SysOptions;

import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * The demo period stops the start when it is over, also with registration data the licence server
 * does not confirm.
 */
public class TrialTest {

    @Test
    public void overDemoPeriodStopsTheStart() throws Exception {
        Preferences prefs = SysOptions.getInstance().getPrefs();
        long start = SysOptions.getInstance().getTrialStart();
        // The one-element array holds the lambda's result; it starts true, so assertFalse shows
        // that the call ran and returned false.
        boolean[] result = {true};
        try {
            assertTrue(ZabusControler.getInstance().canStart2());
            prefs.putLong("trialstart", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
            prefs.put("serialnumber", "1234");
            prefs.put("serialdata", "Gabinet");
            String message = Gui.answer(() -> result[0] = ZabusControler.getInstance().canStart2(), JOptionPane.OK_OPTION);
            assertTrue(message, message.startsWith("Okres demonstracyjny"));
            assertFalse(result[0]);
        } finally {
            prefs.putLong("trialstart", start);
            prefs.remove("serialnumber");
            prefs.remove("serialdata");
        }
    }
}
