/*
 * The program's main window. Its menu items each run a Runnable that hands off to a dialog or
 * action class. On the left is a sortable patients table; on the right are the appointments of one
 * day, chosen with a date picker and a doctor combo box; along the bottom is a list of notices.
 * The patients list mirrors patientsModel, and dayAppointments mirrors the rows of dayModel, so
 * the public selection getters can map a selected row back to its object. Changing the picker or
 * the combo calls reloadDay, and reloadDoctors detaches those listeners while it refills the
 * combo.
 */
package caltaren.zabus.view;

import caltaren.zabus.Main;
import caltaren.zabus.autoupdate.UpdateAction;
import caltaren.zabus.autoupdate.VersionChecker;
import caltaren.zabus.dao.Appointment;
import caltaren.zabus.dao.AppointmentController;
import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.PatientController;
import caltaren.zabus.dao.User;
import caltaren.zabus.dao.UserController;
import caltaren.zabus.enums.NotifyErrorType;
import caltaren.zabus.printing.doc.Oswiadczenie2Document;
import caltaren.zabus.printing.doc.Oswiadczenie3Document;
import caltaren.zabus.printing.doc.Oswiadczenie4Document;
import caltaren.zabus.printing.doc.Oswiadczenie5Document;
import caltaren.zabus.printing.doc.OswiadczenieDocument;
import caltaren.zabus.reminder.SmsReminders;
import caltaren.zabus.reminder.enums.ErrorType;
import caltaren.zabus.security.auth.CurrentUser;
import caltaren.zabus.utils.logging.Log;
import caltaren.zabus.view.AddEditPatientDialog2.PatientDialogMode;
import caltaren.zabus.view.options.OptionsDialog;
import caltaren.zabus.view.options.UserActions;
import caltaren.zabus.view.utils.SimpleRecordsTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Main window of the program: the patients, the visits of a day and the notices.
 */
public class zabusView extends JFrame {

    private static final String[] PATIENT_COLUMNS = {"Nr", "Imię", "Nazwisko", "Data urodzenia", "Miasto", "Ulica"};
    /**
     * Holds the patients currently shown in patientsModel, so addPatientToRecordsModel can append
     * a row without fetching the list again.
     */
    private final List<Patient> patients = new ArrayList<Patient>();
    private final SimpleRecordsTableModel patientsModel = new SimpleRecordsTableModel(new Patient[0], PATIENT_COLUMNS);
    private final JTable patientsTable = new JTable(patientsModel);
    private final JXDatePicker dayPicker = new JXDatePicker(new Date());
    /**
     * A raw combo box: the first item is the "all doctors" string and the rest are User objects,
     * which getSelectedDoctor tells apart by type.
     */
    private final JComboBox doctorBox = new JComboBox();
    private final DefaultTableModel dayModel = new DefaultTableModel(new Object[]{"Od", "Do", "Lekarz", "Pacjent", "Cel / tytuł", "Uwagi"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            // Every cell is read-only, so the day table can be used only for selection.
            return false;
        }
    };
    private final JTable dayTable = new JTable(dayModel);
    /**
     * Row i of dayModel was built from dayAppointments[i]. Since dayTable has no row sorter, a
     * view row is also an index into this array.
     */
    private Appointment[] dayAppointments = new Appointment[0];
    private final DefaultListModel<String> notices = new DefaultListModel<String>();
    protected final JMenu programMenu = new JMenu("Program");
    protected final JMenu patientsMenu = new JMenu("Pacjenci");
    protected final JMenu visitsMenu = new JMenu("Wizyty");
    protected final JMenu printMenu = new JMenu("Wydruki");

    public zabusView() {
        // The title is the program name, then " 1.", then the local "version" property. For
        // example, a property value of 7 makes the title end in "1.7".
        super(ZabusControler.PROG_NAME + " 1." + VersionChecker.getLocalVersionProperties().getProperty("version"));
        // With DO_NOTHING_ON_CLOSE the frame does not close itself; the listener below hands
        // window closing to Main.closeApp, the same call made by the Zamknij menu item.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                Main.closeApp();
            }
        });

        JMenuBar bar = new JMenuBar();
        bar.add(programMenu);
        bar.add(patientsMenu);
        bar.add(visitsMenu);
        bar.add(printMenu);
        setJMenuBar(bar);
        addMenuItem(patientsMenu, "Dodaj pacjenta", () -> showPatientDialog(PatientDialogMode.addPatient));
        addMenuItem(patientsMenu, "Dodaj podobnego pacjenta", () -> showPatientDialog(PatientDialogMode.addSimilarPatient));
        addMenuItem(patientsMenu, "Edytuj pacjenta", () -> showPatientDialog(PatientDialogMode.editPatient));
        addMenuItem(patientsMenu, "Pokaż pacjenta", () -> showPatientDialog(PatientDialogMode.showPatient));
        addMenuItem(patientsMenu, "Pacjenci do przypomnienia o wizycie", () -> new OldPatientsDialog(this).setVisible(true));
        addMenuItem(patientsMenu, "Przenieś pacjenta do archiwum", () -> ArchiveDialog.moveToArchive(this));
        addMenuItem(patientsMenu, "Archiwum pacjentów", () -> ArchiveDialog.showArchive(this));
        addMenuItem(visitsMenu, "Dodaj wizytę", () -> AppointmentDialog.addVisit(this));
        addMenuItem(visitsMenu, "Dodaj zadanie", () -> AppointmentDialog.addTask(this));
        addMenuItem(visitsMenu, "Edytuj", () -> AppointmentDialog.edit(this));
        addMenuItem(visitsMenu, "Usuń", () -> AppointmentDialog.remove(this));
        addMenuItem(visitsMenu, "Wyślij przypomnienia SMS", () -> SmsReminders.sendFromMenu(this));
        addMenuItem(programMenu, "Zmień hasło", () -> UserActions.changePassword(this, true));
        addMenuItem(programMenu, "Użytkownicy", () -> UserActions.manageUsers(this));
        addMenuItem(programMenu, "Nowy użytkownik", () -> UserActions.newUserWizard());
        addMenuItem(programMenu, "Opcje", () -> OptionsDialog.showOptions(this));
        addMenuItem(programMenu, "Sprawdź aktualizacje", () -> UpdateAction.checkForUpdates(this));
        addMenuItem(programMenu, "O programie", () -> new AboutDialog(this, true).setVisible(true));
        addMenuItem(programMenu, "Zamknij", () -> Main.closeApp());
        addMenuItem(printMenu, "Plan dnia lekarza", () -> PrintActions.day(this));
        addMenuItem(printMenu, "Karta wizyty", () -> PrintActions.visit(this));
        addMenuItem(printMenu, "Historia zmian pacjenta", () -> PrintActions.history(this));
        addMenuItem(printMenu, "Oświadczenie o prawie do świadczeń", () -> PrintActions.statement(this, OswiadczenieDocument::new));
        addMenuItem(printMenu, "Oświadczenie o prawie innej osoby do świadczeń", () -> PrintActions.statement(this, Oswiadczenie2Document::new));
        addMenuItem(printMenu, "Zgoda na leczenie stomatologiczne", () -> PrintActions.statement(this, Oswiadczenie3Document::new));
        addMenuItem(printMenu, "Zgoda na badanie rentgenowskie", () -> PrintActions.statement(this, Oswiadczenie4Document::new));
        addMenuItem(printMenu, "Oświadczenie o odmowie leczenia", () -> PrintActions.statement(this, Oswiadczenie5Document::new));

        patientsTable.setAutoCreateRowSorter(true);
        patientsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        dayTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Filled before the action listeners are added, so the initial fill does not call
        // reloadDay. The logged-in user is preselected only if he appears among the doctors.
        reloadDoctors(CurrentUser.getCurrentUser());
        dayPicker.addActionListener(e -> reloadDay());
        doctorBox.addActionListener(e -> reloadDay());
        // Doctors added meanwhile show up when the list opens.
        doctorBox.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The current choice is passed in so a refill keeps it. If "all" was chosen, null
                // is passed; nothing then matches, and the first item, "all", is selected again.
                reloadDoctors(getSelectedDoctor());
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        JPanel dayTop = new JPanel(new FlowLayout(FlowLayout.LEFT));
        dayTop.add(new JLabel("Dzień:"));
        dayTop.add(dayPicker);
        dayTop.add(new JLabel("Lekarz:"));
        dayTop.add(doctorBox);
        JPanel day = new JPanel(new BorderLayout());
        day.add(dayTop, BorderLayout.NORTH);
        day.add(new JScrollPane(dayTable), BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(patientsTable), day);
        // Extra width is shared equally between the patients table and the day panel.
        split.setResizeWeight(0.5);
        JList<String> noticeList = new JList<String>(notices);
        noticeList.setVisibleRowCount(4);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(new JScrollPane(noticeList), BorderLayout.SOUTH);

        // Both tables are loaded only after all their components have been built.
        reloadPatients();
        reloadDay();
        setPreferredSize(new Dimension(1100, 700));
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Adds a text-only item that runs the action on click, and returns the item so the caller can
     * adjust it further.
     */
    protected JMenuItem addMenuItem(JMenu menu, String text, final Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(e -> action.run());
        menu.add(item);
        return item;
    }

    /**
     * Patients of the list: all of them, or by the option only the logged-in doctor's.
     */
    public void reloadPatients() {
        patients.clear();
        User current = CurrentUser.getCurrentUser();
        // Every patient is shown when the option is set, when nobody is logged in or when the user
        // is not a doctor. A logged-in doctor with the option off sees only his own patients.
        boolean all = ZabusControler.getSysOptions().isAllPatientsVisible() || current == null || !current.isDoctor();
        for (Patient p : PatientController.getInstance().getPatients()) {
            // Here current is non-null because of the short-circuit above. equals compares the ids
            // by value and returns false for a null doctor id.
            if (all || Integer.valueOf(current.getID()).equals(p.getDoctorId())) {
                patients.add(p);
            }
        }
        // The model receives a fresh array copy of the list, replacing its previous contents.
        patientsModel.setContent(patients.toArray(new Patient[0]));
    }

    /**
     * The visits and tasks of the chosen day, for the chosen doctor or for all; who saw the patient
     * is shown by the option.
     */
    public void reloadDay() {
        // A cleared picker falls back to today, just as getSelectedDay does.
        Date date = dayPicker.getDate() == null ? new Date() : dayPicker.getDate();
        User doctor = getSelectedDoctor();
        // When "all doctors" is chosen, null is passed as the user id.
        Long userId = doctor == null ? null : Long.valueOf(doctor.getID());
        boolean showDoctor = ZabusControler.getSysOptions().getShowDoctorsVisits();
        try {
            dayAppointments = AppointmentController.getInstance().findAppointmentsByDate(date, userId);
        } catch (Exception ex) {
            Log.getLogger().log(Level.SEVERE, null, ex);
            // On failure the table is emptied, and the array and the model stay in step.
            dayAppointments = new Appointment[0];
        }
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        dayModel.setRowCount(0);
        for (Appointment a : dayAppointments) {
            Patient p = a.getPatient();
            // The value of getDuration is formatted as a clock time in the "Do" (to) column. The
            // doctor's login is shown only when the option is on. When there is no visit purpose,
            // the organizer description is shown instead.
            dayModel.addRow(new Object[]{time.format(a.getDate()), time.format(a.getDuration()), showDoctor ? a.getLogin() : "",
                p == null ? "" : p.getLastName() + " " + p.getFirstName(),
                a.getVisitPurpose() != null ? a.getVisitPurpose() : a.getOrganizerDescription(), a.getDescription()});
        }
    }

    /**
     * Fills the doctors' list, choosing the given user when he is a doctor.
     */
    private void reloadDoctors(User selected) {
        ActionListener[] listeners = doctorBox.getActionListeners();
        for (ActionListener l : listeners) {
            // With the listeners detached, removeAllItems, addItem and setSelectedItem do not
            // trigger reloadDay once per change. The listeners are put back after the try block,
            // so this holds even when the fetch fails.
            doctorBox.removeActionListener(l);
        }
        doctorBox.removeAllItems();
        // Once the combo is emptied, the first item added becomes the selection, so "all" stays
        // selected when no doctor matches.
        doctorBox.addItem("Wszyscy lekarze");
        try {
            for (User u : UserController.getInstance().getDoctorsOnly()) {
                doctorBox.addItem(u);
                // Users are matched by id rather than by object, because each fetch returns new
                // User instances.
                if (selected != null && u.getID() == selected.getID()) {
                    doctorBox.setSelectedItem(u);
                }
            }
        } catch (Exception ex) {
            Log.getLogger().log(Level.SEVERE, null, ex);
        }
        for (ActionListener l : listeners) {
            doctorBox.addActionListener(l);
        }
    }

    public Patient getSelectedPatient() {
        int row = patientsTable.getSelectedRow();
        // The patients table can be sorted by the user, so the view row is converted to its model
        // index before the lookup.
        return row < 0 ? null : patientsModel.get(patientsTable.convertRowIndexToModel(row));
    }

    public Appointment getSelectedAppointment() {
        int row = dayTable.getSelectedRow();
        // No index conversion is needed, because the day table has no sorter.
        return row < 0 ? null : dayAppointments[row];
    }

    public Date getSelectedDay() {
        return dayPicker.getDate() == null ? new Date() : dayPicker.getDate();
    }

    /**
     * @return the chosen doctor, null for all
     */
    public User getSelectedDoctor() {
        Object o = doctorBox.getSelectedItem();
        // Returns null when the "all doctors" string is selected.
        return o instanceof User ? (User) o : null;
    }

    /**
     * Opens the patient dialog; a new patient is saved by OK, an edit writes its history first.
     */
    private void showPatientDialog(PatientDialogMode mode) {
        Patient selected = getSelectedPatient();
        // Only adding a brand-new patient can proceed without a row being selected.
        if (mode != PatientDialogMode.addPatient && selected == null) {
            JOptionPane.showMessageDialog(this, "Wybierz pacjenta z listy.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        AddEditPatientDialog2 dialog = new AddEditPatientDialog2(this, true);
        // The mode first: setPatient leaves out the document number of an add-similar template.
        dialog.setDialogMode(mode);
        if (selected != null && mode != PatientDialogMode.addPatient) {
            dialog.setPatient(selected);
        }
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // The method stops here on cancel, and always in show mode, which never saves anything.
        if (dialog.getReturnStatus() != AddEditPatientDialog2.RET_OK || mode == PatientDialogMode.showPatient) {
            return;
        }
        Patient patient = dialog.getPatient();
        if (mode == PatientDialogMode.editPatient) {
            // The dialog builds a new object: the edited row and its creator come from the list.
            patient.setID(selected.getID());
            patient.setLogin(selected.getLogin());
            try {
                AppointmentController.getInstance().changesPatient(patient);
                PatientController.getInstance().updatePatient(patient);
            } catch (Exception ex) {
                Log.getLogger().log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            }
            // The whole list is reloaded even after a failed save, so the table shows what the
            // store actually holds.
            reloadPatients();
        } else {
            // After saving, the patient is added to the table only if the save gave it a nonzero
            // id.
            addPatientToDB(patient);
            addPatientToRecordsModel(patient);
        }
    }

    /**
     * Saves a new patient, created now by the logged-in user.
     */
    public void addPatientToDB(Patient patient) {
        // The creator's login comes from the system options, not from CurrentUser.
        patient.setLogin(ZabusControler.getSysOptions().getLogin());
        patient.setCreateDate(new Date());
        try {
            // If addPatient throws, setID is never called, and addPatientToRecordsModel then sees
            // the id the patient already had.
            patient.setID(PatientController.getInstance().addPatient(patient));
        } catch (Exception ex) {
            Log.getLogger().log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    public void addPatientToRecordsModel(Patient patient) {
        // An id of 0 is treated as not saved, so no table row is added.
        if (patient.getID() == 0) {
            return;
        }
        patients.add(patient);
        // The new row is added regardless of the doctor filter that reloadPatients applies, and it
        // stays until the next reload.
        patientsModel.setContent(patients.toArray(new Patient[0]));
    }

    /**
     * Shows a notice in the window and logs it.
     */
    public void addNotifyMessage(final Date when, final Exception ex, final NotifyErrorType type, final ErrorType code) {
        // The notice is logged right away on the calling thread.
        Log.getLogger().log(Level.WARNING, when + " " + type + " " + code, ex);
        // invokeLater moves the list change onto the Swing event thread, whichever thread calls
        // this method. Each notice is inserted at index 0, so the newest is on top. It shows the
        // exception message, or the code when there is no exception.
        SwingUtilities.invokeLater(() -> notices.add(0, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(when) + "  "
                + type + ": " + (ex == null ? code : ex.getMessage())));
    }
}
