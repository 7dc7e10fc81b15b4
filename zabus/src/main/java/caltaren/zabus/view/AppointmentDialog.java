/*
 * Edits one calendar entry, a patient visit or a doctor's task, in a modal dialog, and holds the
 * static actions the main window calls to add, edit and remove entries. Each action prepares an
 * Appointment and passes it to open, which shows the dialog and reloads the day only when save
 * succeeded. The constructor copies the entry into the fields and save copies them back. For a
 * visit, ToothPanel holds the teeth being edited, and the Tool selected in stateBox decides what a
 * tooth click changes.
 */
package caltaren.zabus.view;

import ca.odell.glazedlists.swing.AutoCompleteSupport;

import caltaren.zabus.dao.Appointment;
import caltaren.zabus.dao.AppointmentController;
import caltaren.zabus.dao.Database;
import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.Tooth;
import caltaren.zabus.dao.ToothController;
import caltaren.zabus.dao.User;
import caltaren.zabus.dao.UserController;
import caltaren.zabus.security.auth.CurrentUser;
import caltaren.zabus.utils.logging.Log;
import caltaren.zabus.view.ToothPanel.ToothState;
import caltaren.zabus.view.teeth.ToothType;
import caltaren.zabus.view.teeth.state.State;
import caltaren.zabus.view.teeth.state.ToothStatesControler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerDateModel;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXDatePicker;

/**
 * A visit of a patient or a task of a doctor: doctor, day, start and end, purpose (title of a
 * task), note and, for a visit, its teeth. A click on a tooth sets the chosen state on the clicked
 * area or on the whole tooth, a second click takes it off.
 */
public class AppointmentDialog extends JDialog {

    /**
     * Kinds 0 to 3 in the order state() and toothClicked read them: surface states go on the
     * clicked region, the other three on the whole tooth.
     */
    private static final String[] KINDS = {"Powierzchnia", "Korona", "Proteza", "Brzeg"};
    /**
     * TYPE, one past the last kind, marks the tools that set the tooth type; a kind added to KINDS
     * needs its own case in state() and toothClicked, or it falls into their default branches.
     */
    private static final int TYPE = KINDS.length;

    /**
     * A state to set by a click: its kind (index of KINDS, or TYPE for the tooth type) and id.
     */
    private static class Tool {
        /**
         * A state tool has a null type, and a type tool has id 0, so toothClicked must branch on
         * kind before it reads id or type.
         */
        final int kind;
        final int id;
        final ToothType type;
        final String label;

        Tool(int kind, int id, ToothType type, String label) {
            this.kind = kind;
            this.id = id;
            this.type = type;
            this.label = label;
        }

        /**
         * JComboBox shows its items through toString, so label is the text the user sees in
         * stateBox.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    private final Appointment appointment;
    private final JComboBox<User> doctorBox = new JComboBox<User>();
    private final JXDatePicker dayPicker = new JXDatePicker();
    private final JSpinner startSpinner = timeSpinner();
    private final JSpinner endSpinner = timeSpinner();
    private final JComboBox<String> purposeBox = new JComboBox<String>();
    private final JTextArea noteArea = new JTextArea(4, 30);
    private final JComboBox<Tool> stateBox = new JComboBox<Tool>();
    private final ToothPanel toothPanel = new ToothPanel();
    /**
     * Set by every tooth click; save reads it only for a new visit, to decide whether the teeth
     * edited here replace those addAppointment stored.
     */
    private boolean teethChanged = false;
    /**
     * Read by open once the modal dialog closes; true only after save stored the entry, so Cancel
     * or closing the window leaves the day list as it was.
     */
    private boolean saved = false;

    public AppointmentDialog(Frame owner, Appointment appointment) {
        super(owner, appointment.isVisitMode() ? "Wizyta" : "Zadanie", true);
        this.appointment = appointment;
        AppointmentController ctrl = AppointmentController.getInstance();
        try {
            // Only doctors are listed, and the one whose login matches the entry is selected. A
            // failing query is logged, leaving the box without that doctor, so save may store a
            // null login.
            for (User u : UserController.getInstance().getDoctorsOnly()) {
                doctorBox.addItem(u);
                if (u.getLogin().equals(appointment.getLogin())) {
                    doctorBox.setSelectedItem(u);
                }
            }
        } catch (Exception ex) {
            Log.getLogger().log(Level.SEVERE, null, ex);
        }
        dayPicker.setDate(appointment.getDate());
        startSpinner.setValue(appointment.getDate());
        // The duration field holds the end time, not a length: newAppointment sets it to start
        // plus 30 minutes. Both spinners show only HH:mm.
        endSpinner.setValue(appointment.getDuration());
        // Suggestions come from stored visit purposes or task titles, depending on the mode.
        AutoCompleteSupport.install(purposeBox, appointment.isVisitMode() ? ctrl.getAllVisitPurposesToAutoCompleteBox()
                : ctrl.getAllTaskTitleToAutoCompleteBox());
        purposeBox.setSelectedItem(appointment.isVisitMode() ? appointment.getVisitPurpose() : appointment.getOrganizerDescription());
        noteArea.setText(appointment.getDescription());

        JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
        Patient p = appointment.getPatient();
        // The patient row appears only when the entry has a patient; entries made by addTask have
        // none.
        if (p != null) {
            form.add(new JLabel("Pacjent:"));
            form.add(new JLabel(p.getLastName() + " " + p.getFirstName()));
        }
        form.add(new JLabel("Lekarz:"));
        form.add(doctorBox);
        form.add(new JLabel("Dzień:"));
        form.add(dayPicker);
        form.add(new JLabel("Od:"));
        form.add(startSpinner);
        form.add(new JLabel("Do:"));
        form.add(endSpinner);
        form.add(new JLabel(appointment.isVisitMode() ? "Cel wizyty:" : "Tytuł zadania:"));
        form.add(purposeBox);
        JPanel note = new JPanel(new BorderLayout());
        note.add(new JLabel("Uwagi:"), BorderLayout.NORTH);
        note.add(new JScrollPane(noteArea), BorderLayout.CENTER);
        JPanel center = new JPanel(new BorderLayout(4, 4));
        center.add(form, BorderLayout.NORTH);
        center.add(note, BorderLayout.CENTER);
        if (appointment.isVisitMode()) {
            ToothStatesControler states = ToothStatesControler.getInstance();
            for (int kind = 0; kind < TYPE; kind++) {
                // Ids of each kind are tried from 1 up until a lookup returns null, so only states
                // numbered without a gap get a tool.
                for (int id = 1; state(states, kind, id) != null; id++) {
                    stateBox.addItem(new Tool(kind, id, null, KINDS[kind] + ": " + state(states, kind, id).getName()));
                }
            }
            // One tool per ToothType follows the state tools; because at least one item is added,
            // the box always has a selected tool for toothClicked.
            for (ToothType type : ToothType.values()) {
                stateBox.addItem(new Tool(TYPE, 0, type, "Ząb: " + type));
            }
            toothPanel.setTooths(appointment.getTooths());
            // Tooth numbers are shown when nobody is logged in, otherwise as the user's setting
            // says.
            toothPanel.setShowToothNumber(CurrentUser.getCurrentUser() == null || CurrentUser.getCurrentUser().isShowToothNumber());
            toothPanel.addToothListener(this::toothClicked);
            JPanel teeth = new JPanel(new BorderLayout());
            JPanel tool = new JPanel(new FlowLayout(FlowLayout.LEFT));
            tool.add(new JLabel("Kliknięcie na zębie ustawia:"));
            tool.add(stateBox);
            teeth.add(tool, BorderLayout.NORTH);
            teeth.add(toothPanel, BorderLayout.CENTER);
            center.add(teeth, BorderLayout.SOUTH);
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> save());
        JButton cancel = new JButton("Anuluj");
        cancel.addActionListener(e -> dispose());
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(owner);
    }

    private static JSpinner timeSpinner() {
        JSpinner spinner = new JSpinner(new SpinnerDateModel());
        spinner.setEditor(new JSpinner.DateEditor(spinner, "HH:mm"));
        return spinner;
    }

    /**
     * Maps a kind to its lookup; every kind above 2 reads edge states, so the callers pass only 0
     * to 3.
     */
    private static State state(ToothStatesControler states, int kind, int id) {
        switch (kind) {
            case 0:
                return states.getAreaStateById(id);
            case 1:
                return states.getCrownStateById(id);
            case 2:
                return states.getPlateStateById(id);
            default:
                return states.getEdgeStateById(id);
        }
    }

    /**
     * 0 means no state, so a click toggles: a tooth with crown 2 clicked with crown tool 2 gets 0,
     * with crown tool 3 gets 3.
     */
    private static int toggle(int current, int id) {
        return current == id ? 0 : id;
    }

    /**
     * Sets the chosen state on the tooth, or takes it off when the tooth has it already.
     */
    void toothClicked(int toothNumber, int region) {
        // region matters only for surface tools; the other kinds change the whole tooth.
        Tool tool = (Tool) stateBox.getSelectedItem();
        ToothState t = toothPanel.getTooth(toothNumber);
        switch (tool.kind) {
            case 0:
                t.regions[region] = toggle(t.regions[region], tool.id);
                break;
            case 1:
                t.crown = toggle(t.crown, tool.id);
                break;
            case 2:
                t.plate = toggle(t.plate, tool.id);
                break;
            case 3:
                t.edge = toggle(t.edge, tool.id);
                break;
            default:
                // Type tools toggle too: clicking the tool of the type the tooth already has sets
                // it back to PERMANENT.
                t.type = t.type == tool.type ? ToothType.PERMANENT : tool.type;
        }
        // Any click counts as a change, even one that toggles a state back to its first value.
        teethChanged = true;
        toothPanel.repaint();
    }

    /**
     * @return the day with the time of day of the spinner's value
     */
    private static Date at(Date day, Date time) {
        // Only hour and minute are taken from the spinner value, and seconds and milliseconds are
        // zeroed, so a spinner value of 14:45:30 puts 14:45:00 on the picked day.
        Calendar t = Calendar.getInstance();
        t.setTime(time);
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Takes the fields into the entry and saves it. A new visit gets the teeth of the patient's
     * previous visit from addAppointment, then those set here when they were changed.
     */
    void save() {
        // doctorBox is empty when the doctor query failed, and then the entry gets a null login.
        User doctor = (User) doctorBox.getSelectedItem();
        appointment.setLogin(doctor == null ? null : doctor.getLogin());
        // A cleared date picker falls back to today instead of failing.
        Date day = dayPicker.getDate() == null ? new Date() : dayPicker.getDate();
        appointment.setDate(at(day, (Date) startSpinner.getValue()));
        // Start and end are both put on the picked day, so an entry cannot run past midnight.
        appointment.setDuration(at(day, (Date) endSpinner.getValue()));
        // The editor's text is read rather than the selected item, so text typed but not picked
        // from the suggestions is still saved.
        String text = ((JTextComponent) purposeBox.getEditor().getEditorComponent()).getText();
        if (appointment.isVisitMode()) {
            appointment.setVisitPurpose(text);
        } else {
            appointment.setOrganizerDescription(text);
        }
        appointment.setDescription(noteArea.getText());
        // Only a new visit is checked, and only while historic visits are off in the options; both
        // dates are formatted with Database.getDateFormat and compared as text. Returning keeps
        // the dialog open so the day can be changed.
        if (appointment.getID() == 0 && appointment.isVisitMode() && !ZabusControler.getSysOptions().getHistoricVisits()
                && Database.getDateFormat().format(appointment.getDate()).compareTo(Database.getDateFormat().format(new Date())) < 0) {
            JOptionPane.showMessageDialog(this, "Dodawanie wizyt historycznych jest wyłączone w opcjach.", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            AppointmentController ctrl = AppointmentController.getInstance();
            // ID 0 marks an entry not yet stored. addAppointment runs first so the visit has an ID
            // before updateAppointmentTooths writes the teeth edited here; without a click, the
            // teeth addAppointment gave it stay.
            if (appointment.getID() == 0) {
                ctrl.addAppointment(appointment);
                if (appointment.isVisitMode() && teethChanged) {
                    appointment.setTooths(toothPanel.getTooths());
                    ctrl.updateAppointmentTooths(appointment);
                }
            } else {
                // An existing visit sends the panel's teeth with every update, changed or not.
                if (appointment.isVisitMode()) {
                    appointment.setTooths(toothPanel.getTooths());
                }
                ctrl.updateAppointment(appointment);
            }
            // Reached only when storing succeeded; after an exception the dialog stays open with
            // what the user typed.
            saved = true;
            dispose();
        } catch (Exception ex) {
            Log.getLogger().log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Nie można zapisać: " + ex, getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private static void tell(zabusView view, String message) {
        JOptionPane.showMessageDialog(view, message, view.getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }

    private static void open(zabusView view, Appointment appointment) {
        // setVisible blocks because the dialog is modal, so saved is read only after the user has
        // closed it.
        AppointmentDialog dialog = new AppointmentDialog(view, appointment);
        dialog.setVisible(true);
        if (dialog.saved) {
            view.reloadDay();
        }
    }

    /**
     * A new entry of the day chosen in the main window, at the current hour, for its doctor (or
     * the logged-in user), made by the logged-in user.
     */
    static Appointment newAppointment(zabusView view, boolean visit) {
        Appointment a = new Appointment();
        a.setVisitMode(visit);
        // Without a doctor selected in the main window, the logged-in user is taken; with neither,
        // the login stays null.
        User doctor = view.getSelectedDoctor() != null ? view.getSelectedDoctor() : CurrentUser.getCurrentUser();
        a.setLogin(doctor == null ? null : doctor.getLogin());
        a.setCreator(ZabusControler.getSysOptions().getLogin());
        Calendar c = Calendar.getInstance();
        // The current hour is read before the calendar moves to the chosen day. Example: at 10:37,
        // the entry starts at 10:00 on the chosen day and ends at 10:30.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        c.setTime(view.getSelectedDay());
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        a.setDate(c.getTime());
        c.add(Calendar.MINUTE, 30);
        a.setDuration(c.getTime());
        return a;
    }

    /**
     * @return the teeth of the patient's latest visit before the date, null when there is none
     */
    static List<Tooth> previousTooths(Patient patient, Date date) {
        try {
            // Takes the teeth of the first appointment, in the order findAppointmentsByPatient
            // returns them, that starts before date.
            for (Appointment a : AppointmentController.getInstance().findAppointmentsByPatient(patient)) {
                if (a.getDate().before(date)) {
                    return ToothController.getInstance().getTooths(a.getID());
                }
            }
        } catch (Exception ex) {
            // A failed lookup is logged and treated like no earlier visit, so the panel starts
            // with null teeth.
            Log.getLogger().log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * A new visit of the patient chosen in the main window, showing the teeth of the previous one.
     */
    public static void addVisit(zabusView view) {
        Patient patient = view.getSelectedPatient();
        if (patient == null) {
            tell(view, "Wybierz pacjenta z listy.");
            return;
        }
        Appointment a = newAppointment(view, true);
        a.setPatient(patient);
        // The earlier teeth are only shown here; save stores them itself only after a tooth click.
        a.setTooths(previousTooths(patient, a.getDate()));
        open(view, a);
    }

    public static void addTask(zabusView view) {
        open(view, newAppointment(view, false));
    }

    /**
     * Edits the entry chosen in the day list; a visit's changed note leaves a history row.
     */
    public static void edit(zabusView view) {
        Appointment a = view.getSelectedAppointment();
        if (a == null) {
            tell(view, "Wybierz wizytę z listy dnia.");
            return;
        }
        if (a.isVisitMode()) {
            // The teeth are loaded again by the entry's ID, so the panel starts from what is
            // stored.
            a.setTooths(ToothController.getInstance().getTooths(a.getID()));
        }
        open(view, a);
    }

    /**
     * Removes the entry chosen in the day list after asking.
     */
    public static void remove(zabusView view) {
        Appointment a = view.getSelectedAppointment();
        if (a == null) {
            tell(view, "Wybierz wizytę z listy dnia.");
            return;
        }
        if (JOptionPane.showConfirmDialog(view, "Usunąć wybraną pozycję z dnia?", view.getTitle(),
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // On an error the message is shown, and the day is reloaded either way.
            remove(a);
        } catch (Exception ex) {
            Log.getLogger().log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(view, ex.toString(), view.getTitle(), JOptionPane.ERROR_MESSAGE);
        }
        view.reloadDay();
    }

    /**
     * Writes the removal to the patient's history, then removes the entry with its teeth (and its
     * queued SMS) and recounts the patient's last visit.
     */
    static void remove(Appointment a) throws Exception {
        AppointmentController ctrl = AppointmentController.getInstance();
        // History is written first; if that throws, nothing is removed.
        ctrl.changesDelateAppointment(a);
        ctrl.removeAppointments(new Appointment[] { a });
    }
}
