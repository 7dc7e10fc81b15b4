/*
 * Shows a modal list of the patients returned by AppointmentController.findOldPatients, with their
 * contact data, last visit date and reminder interval. The user can mark the selected patients as
 * reminded or stop reminders for them. The patients array matches the table rows one to one, so
 * after each change reload rebuilds both before view.reloadPatients runs. showAtStart builds the
 * dialog on the event thread and shows it only when the loaded list is not empty.
 */
package caltaren.zabus.view;

import caltaren.zabus.dao.AppointmentController;
import caltaren.zabus.dao.DatabaseUtils;
import caltaren.zabus.dao.Patient;
import caltaren.zabus.view.utils.Pair;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The patients not seen for their reminder interval (AppointmentController.findOldPatients): the
 * chosen ones are marked reminded, or are no longer reminded, and the main window's patients are
 * read again so that an edit started there keeps the mark.
 */
public class OldPatientsDialog extends JDialog {

    private final DefaultTableModel model = new DefaultTableModel(
            new Object[]{"Imię", "Nazwisko", "Telefon", "E-mail", "Ostatnia wizyta", "Przypominać po"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable table = new JTable(model);
    /**
     * Replaced by each reload; table row i always shows patients[i].
     */
    private Patient[] patients = new Patient[0];
    private final zabusView view;

    public OldPatientsDialog(zabusView view) {
        super(view, "Pacjenci do przypomnienia o wizycie", true);
        this.view = view;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JButton reminded = new JButton("Oznacz jako przypomnianych");
        reminded.addActionListener(e -> {
            Patient[] chosen = getChosen();
            if (chosen != null) {
                AppointmentController.getInstance().setOldPatientsRemindSent(chosen);
                reload();
                view.reloadPatients();
            }
        });
        JButton noMore = new JButton("Nie przypominaj więcej");
        noMore.addActionListener(e -> {
            Patient[] chosen = getChosen();
            if (chosen != null) {
                AppointmentController.getInstance().setPatientSendOldReminds(chosen, false);
                reload();
                view.reloadPatients();
            }
        });
        JButton close = new JButton("Zamknij");
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(reminded);
        buttons.add(noMore);
        buttons.add(close);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.PAGE_END);
        setPreferredSize(new Dimension(800, 400));
        pack();
        setLocationRelativeTo(view);
        // reload runs last in the constructor, so showAtStart can check patients.length as soon as
        // the dialog exists.
        reload();
    }

    private void reload() {
        patients = AppointmentController.getInstance().findOldPatients();
        // Dates are shown as yyyy-MM-dd; a patient with no last visit gets an empty cell.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        model.setRowCount(0);
        for (Patient p : patients) {
            model.addRow(new Object[]{p.getFirstName(), p.getLastName(), p.getPhoneNumber(), p.getEmail(),
                p.getLastVisitDate() == null ? "" : date.format(p.getLastVisitDate()), interval(p.getRemindOldTime())});
        }
    }

    /**
     * Turns the stored interval into text through DatabaseUtils.getInterval; a null value gives an
     * empty cell. Months get " mies." and any other type gets " tyg.", so a count of 6 with Months
     * shows as "6 mies.".
     */
    private static String interval(String stored) {
        if (stored == null) {
            return "";
        }
        Pair<DatabaseUtils.IntervalType, Integer> i = DatabaseUtils.getInterval(stored);
        return i.getSecond() + (i.getFirst() == DatabaseUtils.IntervalType.Months ? " mies." : " tyg.");
    }

    /**
     * @return the patients chosen in the table, null (after a message) when none is
     */
    private Patient[] getChosen() {
        // The JTable default allows several rows to be selected. Since there is no sorter, each
        // row index is also an index into patients.
        int[] rows = table.getSelectedRows();
        if (rows.length == 0) {
            JOptionPane.showMessageDialog(this, "Zaznacz pacjentów na liście.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        Patient[] chosen = new Patient[rows.length];
        for (int i = 0; i < rows.length; i++) {
            chosen[i] = patients[rows[i]];
        }
        return chosen;
    }

    /**
     * After login, when the option is on and someone is due.
     */
    public static void showAtStart(final zabusView parent) {
        if (ZabusControler.getSysOptions().getShowOldPatientReminder()) {
            // Construction is deferred to the event thread. The database query runs even when
            // nobody is due, and the unused dialog is then disposed.
            SwingUtilities.invokeLater(() -> {
                OldPatientsDialog dialog = new OldPatientsDialog(parent);
                if (dialog.patients.length > 0) {
                    dialog.setVisible(true);
                } else {
                    dialog.dispose();
                }
            });
        }
    }
}
