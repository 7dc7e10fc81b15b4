/*
 * Runs once for each database type, each test on a freshly installed database; the current user is
 * cleared afterwards. Forms are built on the Swing thread through edt, their named fields are
 * reached with field, and buttons are pressed through answer, which returns the text of the
 * message they show. changePass drives a new ChangePass dialog on each call, so a test can run
 * several changes in a row against the same stored user.
 */
package caltaren.zabus.view.options;

import caltaren.zabus.TestDb;
import caltaren.zabus.constant.ZabusConstant;
import caltaren.zabus.dao.User;
import caltaren.zabus.dao.UserController;
import caltaren.zabus.dao.exceptions.UserExceptionCode;
import caltaren.zabus.security.auth.CurrentUser;
import caltaren.zabus.view.ChangePass;
import caltaren.zabus.view.wizard.OptionsNewuserPage;

import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.netbeans.spi.wizard.WizardPanelNavResult;

import static caltaren.zabus.view.Gui.*;
import static org.junit.Assert.*;

/**
 * Password change, new user page, users list and the users' eWUŚ profile, on SQLite and PostgreSQL.
 */
@RunWith(Parameterized.class)
public class UsersTest {

    @Parameterized.Parameters(name = "{0}")
    public static Iterable<Object[]> data() {
        return TestDb.both();
    }

    private final String type;
    private TestDb t;
    private UserController uc;

    public UsersTest(String type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        t = new TestDb(type);
        t.db.installDatabase();
        uc = UserController.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        CurrentUser.setCurrentUser(null);
        t.close();
    }

    /**
     * Sets the text of a named text component of a form on the Swing thread.
     */
    private static void type(Object form, String field, String text) throws Exception {
        edt(() -> {
            ((JTextComponent) field(form, field)).setText(text);
            return null;
        });
    }

    /**
     * Fills in the old, new and repeated password, presses the change button and returns the
     * message shown.
     */
    private String changePass(String old, String pass, String second) throws Exception {
        ChangePass dialog = edt(() -> new ChangePass(null, true, false));
        type(dialog, "jPasswordField1", old);
        type(dialog, "jPasswordField2", pass);
        type(dialog, "jPasswordField3", second);
        JButton change = field(dialog, "jButton2");
        return answer(change::doClick, JOptionPane.OK_OPTION);
    }

    @Test
    public void changePasswordTwiceInOneSession() throws Exception {
        // a password kept in plain text, as before hashing
        uc.addUser(new User("Qwerty1!", "Stare1!ab", "Jan", "Nowak", false, true, ZabusConstant.DEFAULT_TIMETABLE_COLOR, false));
        CurrentUser.setCurrentUser(uc.findUserByLogin("Qwerty1!"));
        ResourceBundle b = ResourceBundle.getBundle("caltaren/zabus/internationalization/ManageUserBundle");
        // Four rejected changes: a password with no special character, a repeat that differs, a
        // password equal to the login, and a wrong old password; the expected texts come from the
        // bundle.
        assertEquals(b.getString("no_pass_valid"), changePass("Stare1!ab", "Slabe123", "Slabe123"));
        assertEquals(b.getString("second_pass_invalid"), changePass("Stare1!ab", "Nowe1!abc", "Nowe1!abd"));
        assertEquals(b.getString("no_pass_login"), changePass("Stare1!ab", "Qwerty1!", "Qwerty1!"));
        assertEquals(b.getString("pass_invalid_err"), changePass("Zle1!abcd", "Nowe1!abc", "Nowe1!abc"));
        // Two successful changes in one session: the second must accept the password set by the
        // first as the old one.
        assertEquals("Hasło zmienione!", changePass("Stare1!ab", "Nowe1!abc", "Nowe1!abc"));
        assertEquals("Hasło zmienione!", changePass("Nowe1!abc", "Drugie2@x", "Drugie2@x"));
        // Only the newest password logs in, and the user stored with a plain password is now
        // marked as hashed.
        assertEquals(UserExceptionCode.OK, uc.loginUser("Qwerty1!", "Drugie2@x"));
        assertEquals(UserExceptionCode.LoginIncorrect, uc.loginUser("Qwerty1!", "Nowe1!abc"));
        assertTrue(uc.findUserByLogin("Qwerty1!").isHash());
    }

    @Test
    public void newUserPageAddsUserAndNextNeedsTwo() throws Exception {
        // from the main window, logged in; a doctor shown in the timetable
        CurrentUser.setCurrentUser(uc.findUserByLogin("admin"));
        OptionsNewuserPage page = edt(OptionsNewuserPage::new);
        ((JCheckBox) field(page, "viewTimetable")).setSelected(true);
        // Next is refused before any user has been added.
        assertSame(WizardPanelNavResult.REMAIN_ON_PAGE, page.allowNext(null, null, null));
        type(page, "usernameTF", "lekarz");
        type(page, "passPF", "Lekarz1!x");
        type(page, "passSecondPF", "Lekarz1!x");
        JButton add = field(page, "addButton");
        // The add shows a message, which is answered with OK.
        answer(add::doClick, JOptionPane.OK_OPTION);
        // With the new user added next to admin, Next now proceeds.
        assertSame(WizardPanelNavResult.PROCEED, page.allowNext(null, null, null));
        assertEquals(UserExceptionCode.OK, uc.loginUser("lekarz", "Lekarz1!x"));
        // Because viewTimetable was ticked, the order lookup for user 1 gives 0 for the new user.
        assertEquals(0, uc.getDoctorOrderByUser(1, uc.findUserByLogin("lekarz").getID()));
    }

    @Test
    public void removedUserCannotLogIn() throws Exception {
        uc.addUser(new User("lekarz", "Lekarz1!x", "", "", false, false, ZabusConstant.DEFAULT_TIMETABLE_COLOR, false));
        OptionsManageUsersDialog dialog = edt(() -> new OptionsManageUsersDialog(null, true));
        JList<String> list = field(dialog, "usersList");
        // The list holds only lekarz, so admin is not shown in it.
        assertEquals(1, list.getModel().getSize());
        assertTrue(list.getModel().getElementAt(0).startsWith("lekarz"));
        list.setSelectedIndex(0);
        // removeUser is private, so it is called by reflection, and checked reflection exceptions
        // are wrapped so that the lambda fits answer.
        java.lang.reflect.Method remove = OptionsManageUsersDialog.class.getDeclaredMethod("removeUser");
        remove.setAccessible(true);
        answer(() -> {
            try {
                remove.invoke(dialog);
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException(ex);
            }
        }, JOptionPane.YES_OPTION);
        assertEquals(0, list.getModel().getSize());
        // Removing the user from the list also removes his login.
        assertEquals(UserExceptionCode.LoginIncorrect, uc.loginUser("lekarz", "Lekarz1!x"));
    }
}
