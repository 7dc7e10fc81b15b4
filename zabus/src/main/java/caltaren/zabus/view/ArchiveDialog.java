/*
 * Shows the patients held in the archive database in a modal, sortable, single-selection table,
 * and moves the chosen one back to the main database. A static entry point moves the main window's
 * selected patient the other way. Both directions go through the shared move helper, which calls
 * ArchiveController and reports any failure. On success the callers refresh the lists involved:
 * the archive table when moving back, and the main window's patients through view.reloadPatients
 * in both cases. showArchive checks the archive connection first, because the constructor loads
 * the archive patients straight away.
 */
package caltaren.zabus.view;

import caltaren.zabus.dao.ArchiveController;
import caltaren.zabus.dao.Database;
import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.PatientController;
import caltaren.zabus.utils.logging.Log;
import caltaren.zabus.view.utils.SimpleRecordsTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * The patients of the archive database; the chosen one can be moved back to the main database.
 * moveToArchive moves the patient chosen in the main window into the archive.
 */
public class ArchiveDialog extends JDialog {

    private static final String TITLE = "Archiwum pacjentów";
    private final zabusView view;
    /**
     * Starts with an empty array; the constructor fills it from the archive once the components
     * are built.
     */
    private final SimpleRecordsTableModel model = new SimpleRecordsTableModel(new Patient[0],
            new String[]{"Nr", "Imię", "Nazwisko", "Data urodzenia", "Miasto", "Ulica"});
    private final JTable table = new JTable(model);

    public ArchiveDialog(zabusView view) {
        super(view, TITLE, true);
        this.view = view;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Sorting makes view row indexes differ from model indexes, so moveBack has to convert the
        // selected row before reading the model.
        table.setAutoCreateRowSorter(true);
        JButton back = new JButton("Przywróć pacjenta");
        back.addActionListener(e -> moveBack());
        JButton close = new JButton("Zamknij");
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(back);
        buttons.add(close);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.PAGE_END);
        model.setContent(PatientController.getArchInstance().getPatients());
        setPreferredSize(new Dimension(700, 400));
        pack();
        setLocationRelativeTo(view);
    }

    /**
     * Opens the list, or tells that the archive database could not be connected at start.
     */
    public static void showArchive(zabusView view) {
        if (!Database.getArchInstance().isConnected()) {
            JOptionPane.showMessageDialog(view, "Baza archiwum jest niedostępna.", TITLE, JOptionPane.ERROR_MESSAGE);
            return;
        }
        new ArchiveDialog(view).setVisible(true);
    }

    /**
     * Moves the patient chosen in the main window into the archive, once the user agrees.
     */
    public static void moveToArchive(zabusView view) {
        Patient p = view.getSelectedPatient();
        if (p == null) {
            JOptionPane.showMessageDialog(view, "Wybierz pacjenta z listy.", TITLE, JOptionPane.INFORMATION_MESSAGE);
        } else if (JOptionPane.showConfirmDialog(view, "Przenieść pacjenta " + p.getFirstName() + " " + p.getLastName()
                + " do archiwum?", TITLE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION && move(view, p, true)) {
            view.reloadPatients();
        }
    }

    private void moveBack() {
        int row = table.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "Wybierz pacjenta z listy.", TITLE, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Without convertRowIndexToModel, a sorted table would hand the wrong patient to move.
        if (move(this, model.get(table.convertRowIndexToModel(row)), false)) {
            // Re-reads the archive so the restored patient leaves this table, then reloads the
            // main window so it appears there.
            model.setContent(PatientController.getArchInstance().getPatients());
            view.reloadPatients();
        }
    }

    /**
     * @return true when the patient was moved; a failure is logged and shown
     */
    private static boolean move(Component owner, Patient p, boolean toArchive) {
        try {
            if (toArchive) {
                ArchiveController.getInstance().moveToArchive(p.getID());
            } else {
                ArchiveController.getInstance().moveFromArchive(p.getID());
            }
            return true;
        } catch (Exception ex) {
            Log.getLogger().log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(owner, "Nie udało się przenieść pacjenta: " + ex.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
