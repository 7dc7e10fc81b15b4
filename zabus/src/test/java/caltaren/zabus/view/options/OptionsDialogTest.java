/*
 * okSavesOnlyValidOptions stores known option values, builds the options dialog through edt and
 * fills its fields, which find locates by component name. It calls ok through answer twice with
 * invalid input, checking the start of each message and that the stored option stays unchanged. It
 * then makes a valid call, after which the options are saved and a new dialog reads them back.
 * passwordDueAfterThirtyDays calls mustChangePassword with a fixed current time.
 */
package caltaren.zabus.view.options;

import caltaren.zabus.dao.User;
import caltaren.zabus.persistence.SysOptions;

import java.awt.Component;
import java.awt.Container;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

import static caltaren.zabus.view.Gui.*;
import static org.junit.Assert.*;

/**
 * The options dialog and the 30-day password rule.
 */
public class OptionsDialogTest {

    /**
     * Depth-first search by component name, returning the first match or null; the cast is
     * unchecked, so a wrong type fails only at the caller's cast.
     */
    private static <T> T find(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName())) {
                return (T) child;
            }
            if (child instanceof Container) {
                T found = find((Container) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void okSavesOnlyValidOptions() throws Exception {
        SysOptions o = SysOptions.getInstance();
        o.setAllPatientsVisible(true);
        o.setDefaultReminderTime(6);
        OptionsDialog dialog = edt(() -> new OptionsDialog(null));
        edt(() -> {
            ((JCheckBox) find(dialog, "allPatientsVisibleCB")).setSelected(false);
            ((JComboBox) find(dialog, "intervalTypeCB")).setSelectedIndex(0);
            ((JTextField) find(dialog, "notifyOldTimeTE")).setText("13");
            return null;
        });
        // 13 with the first interval type is over its maximum, so ok shows a message and nothing
        // is saved: allPatientsVisible stays true although its box was cleared.
        assertTrue(answer(dialog::ok, JOptionPane.OK_OPTION).startsWith("Maksymalna"));
        assertTrue(o.isAllPatientsVisible());
        // Weeks have no maximum, but an empty field is no number either.
        edt(() -> {
            ((JComboBox) find(dialog, "intervalTypeCB")).setSelectedIndex(1);
            ((JTextField) find(dialog, "notifyOldTimeTE")).setText("");
            return null;
        });
        assertTrue(answer(dialog::ok, JOptionPane.OK_OPTION).startsWith("Nieprawidłowa"));
        assertTrue(o.isAllPatientsVisible());
        edt(() -> {
            ((JComboBox) find(dialog, "intervalTypeCB")).setSelectedIndex(0);
            ((JTextField) find(dialog, "notifyOldTimeTE")).setText("12");
            return null;
        });
        // With 12, ok returns true through edt and all the fields are saved together.
        assertTrue(edt(dialog::ok));
        assertFalse(o.isAllPatientsVisible());
        assertEquals(12, o.getDefaultReminderTime());
        OptionsDialog again = edt(() -> new OptionsDialog(null));
        assertFalse(((JCheckBox) find(again, "allPatientsVisibleCB")).isSelected());
        // Restores the shared option after the test.
        o.setAllPatientsVisible(true);
    }

    @Test
    public void passwordDueAfterThirtyDays() {
        User u = new User("lekarz", "x", "", "", false, false, 0, false);
        Date now = new Date();
        u.setLast_change(new Date(now.getTime() - TimeUnit.DAYS.toMillis(31)));
        // Age alone doesn't make the change due: without the must-change flag, 31 days gives
        // false; with the flag, 31 days is due and 29 is not.
        assertFalse(UserActions.mustChangePassword(u, now));
        u.setPass_must_changed(true);
        assertTrue(UserActions.mustChangePassword(u, now));
        u.setLast_change(new Date(now.getTime() - TimeUnit.DAYS.toMillis(29)));
        assertFalse(UserActions.mustChangePassword(u, now));
    }
}
