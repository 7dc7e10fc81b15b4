/*
 * Static entry points for printouts. Each reads the view's current selection, shows an information
 * message when a required selection is missing, and otherwise passes a Callable to preview.
 * preview builds the document and opens it in PrintPreviewDialog. Building the document inside the
 * Callable lets preview catch any failure while making it, log it and show its message.
 * visitDocument and toothPanel are package-visible helpers that assemble a visit printout with its
 * teeth drawing.
 */
package caltaren.zabus.view;

import caltaren.zabus.dao.Appointment;
import caltaren.zabus.dao.AppointmentHistoryController;
import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.Tooth;
import caltaren.zabus.dao.ToothController;
import caltaren.zabus.dao.User;
import caltaren.zabus.printing.PrintableDocument;
import caltaren.zabus.printing.doc.CalendarDay;
import caltaren.zabus.printing.doc.HistoryListDocument;
import caltaren.zabus.printing.doc.VisitPrintDocument;
import caltaren.zabus.security.auth.CurrentUser;
import caltaren.zabus.utils.logging.Log;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/**
 * The documents of the main window's "Wydruki" menu, made from its selection and shown in
 * {@link PrintPreviewDialog}.
 */
public final class PrintActions {

    /**
     * Every document made here uses this fixed Polish locale, whatever the default locale is.
     */
    static final Locale LOCALE = new Locale("pl", "PL");

    /**
     * A statement form for a patient (null gives a blank form), printed by a user.
     */
    public interface PatientDocument {
        PrintableDocument make(Patient patient, Locale locale, User user);
    }

    private PrintActions() {
    }

    /**
     * The visits of the chosen day of the chosen doctor.
     */
    public static void day(zabusView view) {
        User doctor = view.getSelectedDoctor();
        if (doctor == null) {
            tell(view, "Wybierz lekarza.");
            return;
        }
        preview(view, () -> new CalendarDay(LOCALE, doctor, view.getSelectedDay()));
    }

    /**
     * The visit selected in the day list, with its teeth.
     */
    public static void visit(zabusView view) {
        Appointment appointment = view.getSelectedAppointment();
        // A visit without a patient is refused too, because visitDocument dereferences
        // appointment.getPatient().
        if (appointment == null || appointment.getPatient() == null) {
            tell(view, "Wybierz wizytę z listy dnia.");
            return;
        }
        preview(view, () -> visitDocument(appointment));
    }

    /**
     * The change history of the selected patient.
     */
    public static void history(zabusView view) {
        Patient patient = view.getSelectedPatient();
        if (patient == null) {
            tell(view, "Wybierz pacjenta z listy.");
            return;
        }
        preview(view, () -> new HistoryListDocument(AppointmentHistoryController.getInstance().getHistoryForPatient(patient),
                patient, LOCALE, CurrentUser.getCurrentUser()));
    }

    /**
     * A statement for the selected patient, blank when none is selected.
     */
    public static void statement(zabusView view, PatientDocument form) {
        // The selected patient may be null, which gives a blank form under the PatientDocument
        // contract.
        preview(view, () -> form.make(view.getSelectedPatient(), LOCALE, CurrentUser.getCurrentUser()));
    }

    static VisitPrintDocument visitDocument(Appointment appointment) {
        ToothPanel panel = toothPanel(ToothController.getInstance().getTooths(appointment.getID()));
        Patient patient = appointment.getPatient();
        // A missing creation date is passed as null; otherwise it is formatted in the default
        // locale's MEDIUM style, not in LOCALE.
        String created = patient.getCreateDate() == null ? null
                : DateFormat.getDateInstance(DateFormat.MEDIUM).format(patient.getCreateDate());
        // getUsedToothStates is read only after toothPanel has set the teeth, so it reflects this
        // visit.
        return new VisitPrintDocument(panel, patient, appointment, panel.getUsedToothStates(),
                CurrentUser.getCurrentUser(), LOCALE, created);
    }

    static ToothPanel toothPanel(List<Tooth> tooths) {
        ToothPanel panel = new ToothPanel();
        // The panel gets its preferred size because it is never placed in a shown container here.
        panel.setSize(panel.getPreferredSize());
        panel.setTooths(tooths);
        return panel;
    }

    private static void preview(zabusView view, Callable<PrintableDocument> document) {
        try {
            new PrintPreviewDialog(view, document.call()).setVisible(true);
        } catch (Exception ex) {
            Log.getLogger().log(Level.SEVERE, null, ex);
            // String.valueOf turns a null exception message into the text "null" instead of
            // passing null to the dialog.
            JOptionPane.showMessageDialog(view, String.valueOf(ex.getMessage()), view.getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private static void tell(zabusView view, String text) {
        JOptionPane.showMessageDialog(view, text, view.getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }
}
