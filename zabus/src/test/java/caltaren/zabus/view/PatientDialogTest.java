/*
 * Runs the patient dialog opened from the main window's Pacjenci menu on both database kinds. Each
 * setup installs a database, logs in as admin, numbers patients automatically, makes every user a
 * doctor and builds the main window on the event thread. Tests click menu items and buttons, fill
 * private form fields found by reflection, and then check the form and the database rows. Every
 * form access runs on the event thread. A modal action is started with invokeLater and then polled
 * for, because invokeAndWait would block until the modal dialog closes.
 */
package caltaren.zabus.view;

import caltaren.zabus.TestDb;
import caltaren.zabus.dao.DatabaseUtils;
import caltaren.zabus.dao.Gender;
import caltaren.zabus.dao.JaundiceType;
import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.PatientController;
import caltaren.zabus.persistence.SysOptions;
import caltaren.zabus.view.AddEditPatientDialog2.PatientDialogMode;
import caltaren.zabus.view.utils.SimpleRecordsTableModel;

import com.jgoodies.validation.ValidationMessage;
import com.jgoodies.validation.ValidationResultModel;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXDatePicker;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.*;

/**
 * The patient dialog opened from the main window's Pacjenci menu, on SQLite and PostgreSQL (needs a display).
 */
@RunWith(Parameterized.class)
public class PatientDialogTest {

    @Parameterized.Parameters(name = "{0}")
    public static Iterable<Object[]> data() {
        return TestDb.both();
    }

    /**
     * Positions in the Pacjenci menu. Item 1, the add-similar entry, is opened by number.
     */
    private static final int ADD = 0, EDIT = 2;
    /**
     * Loaded with the Swing default locale, so the expected texts match the language the dialog
     * shows.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("caltaren/zabus/internationalization/AddEditPatientDialogBundle",
            JComponent.getDefaultLocale());
    private final String type;
    private TestDb t;
    private zabusView view;

    public PatientDialogTest(String type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        t = new TestDb(type);
        t.db.installDatabase();
        SysOptions.getInstance().setLogin("admin");
        // With automatic numbering the nr field fills itself, and open waits for exactly that.
        SysOptions.getInstance().setAutoCompletePatientNr(true);
        // Marks every user as a doctor, with the boolean literal each database accepts.
        t.db.getConnection().createStatement().executeUpdate("UPDATE \"user\" SET isdoctor = " + (t.sqlite ? "1" : "true"));
        view = onEdtGet(zabusView::new);
    }

    @After
    public void tearDown() throws Exception {
        // Every window is disposed, so a dialog left open cannot answer the polling of the next
        // test.
        onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
        t.close();
    }

    @Test
    public void addFromMenuThenEdit() throws Exception {
        AddEditPatientDialog2 d = open(ADD);
        onEdt(() -> {
            editor(d, "jcbName").setItem("Jan");
            editor(d, "jcbLastName").setItem("Kowalski");
            // A PESEL alone fills the birth date, 1944-05-14, the sex and the next free number, 1.
            text(d, "jtfDoc").setText("44051401359");
        });
        assertEquals(day(1944, 5, 14), ((JXDatePicker) get(d, "jdtBirthDate")).getDate());
        assertEquals(bundle.getString("sex.male"), ((JComboBox) get(d, "jcbSex")).getSelectedItem());
        assertEquals("1", text(d, "jtfId").getText());
        onEdt(() -> {
            // Add-similar keeps the last name and moves to number 2, and the second PESEL gives a
            // woman.
            button(d, "jbAddSimilar").doClick();
            editor(d, "jcbName").setItem("Ewa");
            text(d, "jtfDoc").setText("02270803624");
        });
        assertEquals("2", text(d, "jtfId").getText());
        assertEquals("Kowalski", editor(d, "jcbLastName").getItem());
        onEdt(() -> button(d, "jbOK").doClick());
        // OK stores both patients. The table has two rows only once that saving is done.
        waitFor(() -> ((JTable) get(view, "patientsTable")).getRowCount() == 2);
        assertEquals(Arrays.asList("1 Jan admin Men", "2 Ewa admin Women"),
                strings("SELECT nr, firstname, login, gender FROM patient ORDER BY nr"));

        onEdt(() -> ((JTable) get(view, "patientsTable")).setRowSelectionInterval(0, 0));
        AddEditPatientDialog2 e = open(EDIT);
        onEdt(() -> {
            // A changed PESEL changes the birth date too, so the history holds both values.
            // strings joins its old and new columns with the single space before the second Pesel.
            text(e, "jtfDoc").setText("45061401357");
            button(e, "jbOK").doClick();
        });
        waitFor(() -> !strings("SELECT old, new FROM appointment_history WHERE type = 'edit patient'").isEmpty());
        assertEquals(Arrays.asList("Pesel: 44051401359\nData ur: 1944-05-14\n Pesel: 45061401357\nData ur: 1945-06-14\n"),
                strings("SELECT old, new FROM appointment_history WHERE type = 'edit patient'"));
        assertEquals(Arrays.asList("1 Jan 45061401357 admin"), strings("SELECT nr, firstname, pesel, login FROM patient WHERE nr = 1"));
    }

    @Test
    public void addSimilarFromMenuKeepsSharedDataOnly() throws Exception {
        Patient p = patient("Jan", "Kowalski");
        p.setPesel("44051401359");
        p.setStreet("Długa 5");
        p.setNr(1);
        onEdt(() -> {
            view.addPatientToDB(p);
            view.reloadPatients();
            ((JTable) get(view, "patientsTable")).setRowSelectionInterval(0, 0);
        });
        AddEditPatientDialog2 d = open(1);
        // Only the last name and street carry over; the first name editor is empty (null), the
        // document field is blank and the number moves on to 2.
        assertEquals(Arrays.asList("Kowalski", "Długa 5", null, "", "2"), Arrays.asList(editor(d, "jcbLastName").getItem(),
                editor(d, "jcbStreet").getItem(), editor(d, "jcbName").getItem(), text(d, "jtfDoc").getText(),
                text(d, "jtfId").getText()));
    }

    @Test
    public void everyFieldComesBackUnchanged() throws Exception {
        Patient p = patient("Jan", "Kowalski");
        p.setBirthDay(day(1944, 5, 14));
        p.setPesel("44051401359");
        p.setDoc_type("Pesel");
        p.setGender(Gender.Men);
        p.setNr(7);
        p.setCity("Warszawa");
        p.setCityCode("00-950");
        p.setCountry("Polska");
        p.setStreet("Długa 5");
        p.setPhoneNumber("600100200");
        p.setPhoneNumber2("600300400");
        p.setPhoneHomeNumber("221234567");
        p.setEmail("jan@example.com");
        p.setReminderSms(true);
        p.setReminderSms2(true);
        p.setReminderEmail(true);
        p.setAlergia("penicylina");
        p.setChorobaSerca("arytmia");
        p.setChoroby("astygmatyzm");
        p.setPrzyjmowaneLeki("aspiryna");
        p.setWadyZgryzu("przodozgryz");
        p.setNadcisnienie(true);
        p.setCukrzyca(true);
        p.setAstma(true);
        p.setSkazaKrwotoczna(true);
        p.setEpilepsja(true);
        p.setGruzlica(true);
        p.setAIDS(true);
        p.setPrzeszczep(true);
        p.setZnieczulony(true);
        p.setZoltaczka(true);
        p.setZoltaczkaData(day(2003, 1, 1));
        p.setZoltaczkaType(JaundiceType.BC);
        p.setRemindOldTime(DatabaseUtils.getWeeksInterval(3));
        p.setDoctorName("Administrator ");
        p.setDoctorId(1);
        onEdt(() -> view.addPatientToDB(p));

        Patient stored = PatientController.getInstance().findPatientByID(p.getID());
        Patient[] back = new Patient[1];
        onEdt(() -> {
            AddEditPatientDialog2 d = new AddEditPatientDialog2(view, false);
            d.setDialogMode(PatientDialogMode.editPatient);
            d.setPatient(stored);
            back[0] = d.getPatient();
        });
        // The ID and login come from storage, not from the form, so they are checked only against
        // the stored copy.
        List<String> notFromForm = Arrays.asList("getID", "getLogin");
        for (Method m : Patient.class.getDeclaredMethods()) {
            // Reflection covers every no-argument get or is method of Patient. The two date
            // getters are left out, and the create date is checked separately as today.
            if (m.getParameterCount() == 0 && m.getName().matches("(get|is)[A-Z].*")
                    && !Arrays.asList("getDate", "getCreateDate").contains(m.getName())) {
                assertEquals(m.getName(), m.invoke(p), m.invoke(stored));
                if (!notFromForm.contains(m.getName())) {
                    assertEquals(m.getName(), m.invoke(p), m.invoke(back[0]));
                }
            }
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(f.format(new Date()), f.format(back[0].getCreateDate()));
        assertEquals("admin", stored.getLogin());
    }

    @Test
    public void wrongPeselAndEmptyLastNameRefused() throws Exception {
        AddEditPatientDialog2 d = open(ADD);
        onEdt(() -> {
            editor(d, "jcbName").setItem("Jan");
            // The last digit differs from the valid number used in the other tests, and the last
            // name is left empty.
            text(d, "jtfDoc").setText("44051401358");
        });
        // The validation message box is modal, so the click must not be waited on here.
        SwingUtilities.invokeLater(() -> button(d, "jbOK").doClick());
        waitFor(() -> Arrays.stream(d.getOwnedWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()));
        List<String> errors = new ArrayList<>();
        for (ValidationMessage m : ((ValidationResultModel) get(d, "validationResultModel")).getResult().getErrors()) {
            errors.add(m.formattedText());
        }
        // Both errors are reported at once: the empty last name first, then the PESEL.
        assertEquals(Arrays.asList(String.format(bundle.getString("validation.empty"), bundle.getString("validation.lastname")),
                bundle.getString("validation.pesel")), errors);
        // Closing the message leaves the dialog open with a cancel status and no patient row.
        onEdt(() -> Arrays.stream(d.getOwnedWindows()).forEach(Window::dispose));
        assertTrue(d.isShowing());
        assertEquals(AddEditPatientDialog2.RET_CANCEL, d.getReturnStatus());
        assertTrue(strings("SELECT nr FROM patient").isEmpty());
    }

    @Test
    public void sameNameAsksFirst() throws Exception {
        onEdt(() -> view.addPatientToDB(patient("Jan", "Kowalski")));
        AddEditPatientDialog2 d = open(ADD);
        onEdt(() -> {
            // The lowercase first name must still match the stored "Jan" for the question to
            // appear with one row.
            editor(d, "jcbName").setItem("jan");
            editor(d, "jcbLastName").setItem("Kowalski");
        });
        // NO keeps the dialog open for another try. YES then closes it and saves the second
        // patient.
        for (int answer : new int[]{ExistingPatientsDialog.RESULT_NO, ExistingPatientsDialog.RESULT_YES}) {
            SwingUtilities.invokeLater(() -> button(d, "jbOK").doClick());
            ExistingPatientsDialog ask = showing(ExistingPatientsDialog.class);
            assertEquals(1, ((SimpleRecordsTableModel) get(ask, "model")).getRowCount());
            onEdt(() -> call(ask, "close", answer));
            assertEquals(answer == ExistingPatientsDialog.RESULT_NO, onEdtGet(d::isShowing));
        }
        waitFor(() -> strings("SELECT nr FROM patient").size() == 2);
    }

    @Test
    public void twoAuthorizationsShowCountAndNewest() throws Exception {
        onEdt(() -> {
            view.addPatientToDB(patient("Jan", "Kowalski"));
            view.reloadPatients();
            ((JTable) get(view, "patientsTable")).setRowSelectionInterval(0, 0);
        });
        AddEditPatientDialog2 d = open(EDIT);
        SwingUtilities.invokeLater(() -> button(d, "jbManage").doClick());
        AuthorizationDialog a = showing(AuthorizationDialog.class);
        onEdt(() -> {
            for (String[] who : new String[][]{{"Maria", "Kowalska"}, {"Piotr", "Nowak"}}) {
                text(a, "jtfName").setText(who[0]);
                text(a, "jtfLastName").setText(who[1]);
                call(a, "addAuthorization");
            }
            assertEquals(2, ((JTable) get(a, "table")).getRowCount());
            a.dispose();
        });
        assertEquals("2", text(d, "jtfAuthQty").getText());
        // The fields show the count and the authorization added last.
        assertEquals("Piotr Nowak", text(d, "jtfAuthName").getText() + " " + text(d, "jtfAuthLastName").getText());
        assertEquals(2, strings("SELECT new FROM appointment_history WHERE type = 'authorization'").size());
        // A similar patient added from him starts without his authorizations.
        onEdt(d::dispose);
        // Item 1 adds a patient similar to the selected one, and it starts without authorizations.
        AddEditPatientDialog2 similar = open(1);
        assertEquals("0", text(similar, "jtfAuthQty").getText());
        assertFalse(button(similar, "jbManage").isEnabled());
    }

    private Patient patient(String firstName, String lastName) {
        Patient p = new Patient();
        p.setFirstName(firstName);
        p.setLastName(lastName);
        return p;
    }

    /** Clicks an item of the Pacjenci menu and waits for the patient dialog it opens. */
    private AddEditPatientDialog2 open(int item) throws Exception {
        SwingUtilities.invokeLater(() -> ((JMenuItem) view.patientsMenu.getMenuComponent(item)).doClick());
        AddEditPatientDialog2 d = showing(AddEditPatientDialog2.class);
        waitFor(() -> !text(d, "jtfId").getText().isEmpty());
        return d;
    }

    /**
     * Polls for the first showing window of the type. The empty invokeAndWait then lets events
     * queued before it run first, so the dialog's own setup is done when it is returned.
     */
    private static <T extends Window> T showing(Class<T> type) throws Exception {
        Object[] found = new Object[1];
        waitFor(() -> (found[0] = Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing())
                .findFirst().orElse(null)) != null);
        onEdt(() -> { });
        return type.cast(found[0]);
    }

    /**
     * Up to 200 polls 50 ms apart, about ten seconds, each evaluated on the event thread. The
     * final assert fails the test if the condition still does not hold.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !onEdtGet(condition); i++) {
            Thread.sleep(50);
        }
        assertTrue(onEdtGet(condition));
    }

    /**
     * Unlike Runnable, it lets the lambdas throw checked exceptions.
     */
    private interface Action {
        void run() throws Exception;
    }

    private static void onEdt(Action action) throws Exception {
        onEdtGet(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Any Throwable on the event thread, assertion failures included, is kept in the second slot.
     * It is then rethrown on the test thread as an AssertionError, so JUnit reports it instead of
     * the event thread swallowing it.
     */
    private static <T> T onEdtGet(Callable<T> action) throws Exception {
        Object[] result = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = action.call();
            } catch (Throwable ex) {
                result[1] = ex;
            }
        });
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /**
     * Only fields declared by the object's own class are found, not inherited ones. Reflection
     * errors turn into IllegalStateException.
     */
    private static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static JTextComponent text(Object o, String name) {
        return (JTextComponent) get(o, name);
    }

    private static ComboBoxEditor editor(Object o, String name) {
        return ((JComboBox) get(o, name)).getEditor();
    }

    private static JButton button(Object o, String name) {
        return (JButton) get(o, name);
    }

    /**
     * The first declared method with the name is invoked whatever its overloads, so the arguments
     * must fit that one.
     */
    private static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The month is 1-based here and converted to Calendar's 0-based month, giving local midnight;
     * day(1944, 5, 14) is 14 May 1944.
     */
    private static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    /** Rows of a query, the columns of each joined by spaces. */
    private List<String> strings(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement ps = t.db.getConnection().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? " " : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
