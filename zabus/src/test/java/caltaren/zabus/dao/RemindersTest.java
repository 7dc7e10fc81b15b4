/*
 * Drives SmsReminders and the appointment code against a local SMS gateway that records messages
 * and lists them at /list, on both database types. setUp installs the database, points the gateway
 * URL preference at it and opens the sending hours to the whole day. tearDown removes those keys
 * because preferences outlive the test. Patients and visits are added through the controllers, and
 * reminder_sms_sent is read back in appointment-id order, which is the order the visits were
 * created. Two tests build the main window themselves and plant it in ZabusControler by
 * reflection, so notices and dialogs have a window without starting the background runs.
 */
package caltaren.zabus.dao;

import caltaren.zabus.TestDb;
import caltaren.zabus.reminder.SendSMS;
import caltaren.zabus.reminder.SmsReminders;
import caltaren.zabus.view.AddEditPatientDialog2;
import caltaren.zabus.view.Gui;
import caltaren.zabus.view.OldPatientsDialog;
import caltaren.zabus.view.ZabusControler;
import caltaren.zabus.view.zabusView;

import java.awt.Window;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import smsgateway.SmsGateway;

import static org.junit.Assert.*;

/**
 * SMS reminders of the coming visits through the gateway stand-in, and the absent-patient list, on
 * SQLite and PostgreSQL.
 */
@RunWith(Parameterized.class)
public class RemindersTest {

    @Parameterized.Parameters(name = "{0}")
    public static Iterable<Object[]> data() {
        return TestDb.both();
    }

    private final String type;
    private TestDb t;
    private SmsGateway gateway;
    private String url;

    public RemindersTest(String type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        t = new TestDb(type);
        t.db.installDatabase();
        // Port 0 gives the gateway a free port; its file is created under the test folder.
        gateway = new SmsGateway(0, Files.createTempFile(t.dir.toPath(), "sms", ".txt"));
        url = "http://localhost:" + gateway.getPort();
        t.prefs.put("smsgatewayurl", url);
        // The hours 0 to 24 cover the whole day, so sending is never held back unless a test
        // narrows the window.
        t.prefs.putInt("smssendhourfrom", 0);
        t.prefs.putInt("smssendhourto", 24);
    }

    @After
    public void tearDown() throws Exception {
        gateway.stop();
        // These keys are removed because Preferences persist beyond the test.
        for (String key : new String[]{"smsgatewayurl", "smssendhourfrom", "smssendhourto", "smsusedirectproxy"}) {
            t.prefs.remove(key);
        }
        t.close();
    }

    private static String get(String address) throws Exception {
        try (InputStream in = new URL(address).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Each of the two phone numbers has its own SMS flag; remindOld decides whether the patient
     * can appear on the absent list.
     */
    private Patient patient(String lastName, String phone, boolean sms, String phone2, boolean sms2, boolean remindOld) throws Exception {
        Patient p = new Patient();
        p.firstName = "Łucja";
        p.lastName = lastName;
        p.city = "Kraków";
        p.phoneNumber = phone;
        p.phoneNumber2 = phone2;
        p.reminderSms = sms;
        p.reminderSms2 = sms2;
        p.remindOld = remindOld;
        p.login = "admin";
        p.ID = PatientController.getInstance().addPatient(p);
        return p;
    }

    /**
     * The visit starts hoursFromNow hours from the current time, negative for a past visit, and
     * ends 30 minutes later.
     */
    private Appointment visit(Patient p, int hoursFromNow) throws Exception {
        Appointment a = new Appointment();
        a.patient = p;
        a.login = "admin";
        a.creator = "admin";
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hoursFromNow);
        a.date = c.getTime();
        c.add(Calendar.MINUTE, 30);
        a.duration = c.getTime();
        AppointmentController.getInstance().addAppointment(a);
        return a;
    }

    private List<Boolean> sentFlags() throws Exception {
        List<Boolean> flags = new ArrayList<>();
        try (Statement st = t.db.getConnection().createStatement();
             ResultSet rs = st.executeQuery("SELECT reminder_sms_sent FROM appointment ORDER BY appointmentid")) {
            while (rs.next()) {
                flags.add(rs.getBoolean(1));
            }
        }
        return flags;
    }

    @Test
    public void sendsOneSmsPerComingVisitInSendHoursOnly() throws Exception {
        // Visits, worked: the first is in 5 hours with SMS on its first phone and the second in 20
        // hours with SMS on its second phone. The third has SMS off, and the fourth is 50 hours
        // away. Only the first two are expected at the gateway, one message each to the numbers
        // that have their flag set.
        visit(patient("Kowalska", "500100100", true, "600100100", false, false), 5);
        visit(patient("Nowak", "500200200", false, "600200200", true, false), 20);
        visit(patient("Zięba", "500300300", false, null, false, false), 6);
        visit(patient("Wiśniewska", "500400400", true, null, false, false), 50);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // With from equal to to, the first send must send nothing, as the empty /list shows.
        t.prefs.putInt("smssendhourfrom", hour);
        t.prefs.putInt("smssendhourto", hour);
        SmsReminders.send();
        assertEquals("", get(url + "/list"));

        t.prefs.putInt("smssendhourto", 24);
        SmsReminders.send();
        // The second send must not repeat any message, so /list still has two lines.
        SmsReminders.send();
        String sent = get(url + "/list");
        assertEquals(sent, 2, sent.split("\n").length);
        assertTrue(sent, sent.contains("\t\t500100100\tPrzypominamy o wizycie w gabinecie stomatologicznym "));
        assertTrue(sent, sent.contains("\t\t600200200\tPrzypominamy"));
        // Flags follow creation order: the first two visits are marked sent, the visit without SMS
        // and the one 50 hours away are not.
        assertEquals(List.of(true, true, false, false), sentFlags());
    }

    @Test
    public void gatewayDownLeavesVisitUnsentWithNoticeInMainWindow() throws Exception {
        visit(patient("Kowalska", "500100100", true, null, false, false), 5);
        // The socket is closed when the block ends, so the URL points at a port where nothing is
        // listening.
        try (ServerSocket free = new ServerSocket(0)) {
            t.prefs.put("smsgatewayurl", "http://localhost:" + free.getLocalPort());
        }
        // The main window as showMainWindow makes it, without starting the runs in the background.
        zabusView[] view = new zabusView[1];
        SwingUtilities.invokeAndWait(() -> view[0] = new zabusView());
        Field field = ZabusControler.class.getDeclaredField("view");
        field.setAccessible(true);
        field.set(ZabusControler.getInstance(), view[0]);
        try {
            SmsReminders.send();
            // The empty task waits until the event thread has handled what send queued, including
            // the notice.
            SwingUtilities.invokeAndWait(() -> { });
            Field notices = zabusView.class.getDeclaredField("notices");
            notices.setAccessible(true);
            assertTrue(((DefaultListModel<?>) notices.get(view[0])).get(0).toString().contains("SMS: "));
            assertEquals(List.of(false), sentFlags());
        } finally {
            view[0].dispose();
            field.set(ZabusControler.getInstance(), null);
        }
    }

    @Test
    public void removedVisitDropsItsQueuedSmsOnlyWhenDirect() throws Exception {
        Patient p = patient("Kowalska", "500100100", true, null, false, false);
        Appointment[] visits = {visit(p, 30), visit(p, 40)};
        for (Appointment a : visits) {
            // Queues one message per visit at the gateway through the notify link with the visit
            // id appended; the gateway answers "OK".
            assertEquals("OK", get(SendSMS.getInstance().getNotifySmsSendLink("Łucja", "Kowalska", "500100100", a.date) + "&id=" + a.ID));
        }
        AppointmentController.getInstance().removeAppointments(new Appointment[]{visits[0]});
        // Without smsusedirectproxy, removing the first visit leaves both queued messages.
        assertEquals(2, get(url + "/list").split("\n").length);
        t.prefs.putBoolean("smsusedirectproxy", true);
        AppointmentController.getInstance().removeAppointments(new Appointment[]{visits[1]});
        String[] held = get(url + "/list").split("\n");
        assertEquals(1, held.length);
        // With the setting on, removing the second visit deletes its message; only the first
        // visit's message remains, found by its id.
        assertTrue(held[0], held[0].contains("\t" + visits[0].ID + "\t500100100\tPrzypominamy o wizycie"));
    }

    @Test
    public void absentPatientsListedUntilMarkedOrNoLongerReminded() throws Exception {
        // Four patients: one whose visit was a year ago, one whose visit was a week ago, one with
        // no visit, and one with remindOld off. Only the year-old visit and the patient with no
        // visit are expected on the list.
        visit(patient("Dawna", null, false, null, false, true), -24 * 365);
        visit(patient("Niedawna", null, false, null, false, true), -24 * 7);
        patient("Nigdy", null, false, null, false, true);
        patient("Bez", null, false, null, false, false);
        AppointmentController c = AppointmentController.getInstance();
        Patient[] absent = c.findOldPatients();
        List<String> names = new ArrayList<>();
        for (Patient p : absent) {
            names.add(p.getLastName());
        }
        names.sort(null);
        assertEquals(List.of("Dawna", "Nigdy"), names);
        // The list's buttons on its first row: marked reminded, then the one left no longer reminded;
        // an edit of the latter from the main window keeps the mark.
        zabusView view = Gui.edt(zabusView::new);
        OldPatientsDialog dialog = Gui.edt(() -> new OldPatientsDialog(view));
        JTable table = Gui.field(dialog, "table");
        // Component 1 of the content pane holds the buttons; buttons 0 and 1 are each applied to
        // whichever patient is in row 0 at that moment.
        JPanel buttons = (JPanel) dialog.getContentPane().getComponent(1);
        Object[] noMore = new Object[1];
        for (int button = 0; button < 2; button++) {
            JButton mark = (JButton) buttons.getComponent(button);
            Gui.edt(() -> {
                table.setRowSelectionInterval(0, 0);
                // Records the last name in row 0 before each click, so after the loop noMore holds
                // the patient handled by the second button.
                noMore[0] = table.getValueAt(0, 1);
                mark.doClick();
                return null;
            });
        }
        assertEquals(0, c.findOldPatients().length);
        JTable patients = Gui.field(view, "patientsTable");
        Gui.edt(() -> {
            // Selects row after row until the selected patient has the recorded last name.
            for (int row = 0; view.getSelectedPatient() == null || !noMore[0].equals(view.getSelectedPatient().getLastName()); row++) {
                patients.setRowSelectionInterval(row, row);
            }
            return null;
        });
        // invokeLater keeps this thread free to search for the editor window while the menu item
        // runs on the event thread.
        SwingUtilities.invokeLater(((JMenu) Gui.field(view, "patientsMenu")).getItem(2)::doClick);
        Window editor = null;
        // Polls every 20 ms for up to 200 times, about 4 s, until the editor dialog is showing.
        for (int i = 0; i < 200 && editor == null; i++) {
            Thread.sleep(20);
            editor = Arrays.stream(Window.getWindows()).filter(w -> w instanceof AddEditPatientDialog2 && w.isShowing())
                    .findFirst().orElse(null);
        }
        JButton ok = Gui.field(editor, "jbOK");
        Gui.edt(() -> {
            ok.doClick();
            return null;
        });
        // Waits for the event thread to finish the save before the database is queried.
        Gui.edt(() -> null);
        assertEquals(0, c.findOldPatients().length);
        view.dispose();
    }
}
