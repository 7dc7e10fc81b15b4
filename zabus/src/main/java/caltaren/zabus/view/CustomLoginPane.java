/*
 * Creates and configures a SwingX login frame. Authentication goes to UserController, the name
 * list comes from the stored users, and remembered passwords live in a preferences node. The
 * constructor searches the frame's panel tree for the login combo box and the remember-password
 * checkbox. It ties the checkbox to the selected login: admin and users who may not remember
 * passwords get it disabled, and their stored password is removed. A successful login is written
 * to SysOptions, which prefills the name the next time. Callers drive the frame through
 * setVisible, getStatus and addWindowListener.
 */
package caltaren.zabus.view;

import caltaren.zabus.dao.User;
import caltaren.zabus.dao.UserController;
import caltaren.zabus.dao.exceptions.UserExceptionCode;
import caltaren.zabus.persistence.MyPasswordStore;
import caltaren.zabus.persistence.SysOptions;
import caltaren.zabus.utils.PackedBoolean;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.jdesktop.swingx.JXLoginPane;
import org.jdesktop.swingx.auth.DefaultUserNameStore;
import org.jdesktop.swingx.auth.LoginService;

class CustomLoginPane {

    /**
     * Created once in the constructor; setVisible, getStatus and addWindowListener all delegate to
     * it.
     */
    final JXLoginPane.JXLoginFrame frame;

    CustomLoginPane(final SysOptions sysOptions, ResourceBundle controlerBundle, String progName) {
        this.controlerBundle = controlerBundle;
        this.sysOptions = sysOptions;
        final DatabaseLoginService loginService = new DatabaseLoginService();
        final DefaultUserNameStore userNames = new DefaultUserNameStore();
        // If loading the users fails, the exception is ignored and the name list simply starts
        // empty.
        try {
            User[] u = UserController.getInstance().getUsers();
            for (int i = 0; i < u.length; i++) {
                userNames.addUserName(u[i].getLogin());
            }

        } catch (Exception ex) {
        }

        MyPasswordStore passStore = new MyPasswordStore(sysOptions.getPrefs().node(SysOptions.PASSES_NODE));

        frame = JXLoginPane.showLoginFrame(loginService, passStore, userNames);

        //przechowuj hasło musi być zaznaczone jeśli hasło dostępne
        final JComboBox cb = findNamePanel(frame.getPanel().getComponents());
        final JCheckBox rememberCB = findRemPanel(frame.getPanel().getComponents());

        findPassPanel(frame.getPanel().getComponents());
        // cR holds whether remembering is allowed for the current login. The item listener resets
        // every new selection to this value, so ticking the box is undone at once whenever cR is
        // false.
        final PackedBoolean cR = new PackedBoolean(false); //przechowuje zaznaczenie, dzięki temu można je szybko przywrócić
        if (cb != null) {
            rememberCB.setSelected(false);
            rememberCB.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        rememberCB.setSelected(cR.getValue());
                    }
                }
            });
            cb.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    String loginName = cb.getSelectedItem().toString();
                    User user = UserController.getInstance().findUserByLogin(loginName);
                    // Three cases follow. Admin, or a known user who may not remember: the box is
                    // disabled, unticked and the stored password is removed. An unknown login: the
                    // box is enabled, but cR is false, so a tick is undone. A known user: the box
                    // is enabled and ticked only if a password is already stored.
                    if (loginName.equals("admin") || (user != null && !user.canRememberPassword())) { //admin nie może mieć zapamiętywania hasła
                        cR.setValue(false);
                        rememberCB.setEnabled(false);
                        rememberCB.setSelected(false);
                        frame.getPanel().getPasswordStore().removeUserPassword(loginName);
                    } else {
                        // cR must be true before the setSelected(true) call below, otherwise the
                        // item listener would undo that tick.
                        cR.setValue(true);
                        rememberCB.setEnabled(true);
                        if (user == null) { //gdy użytkownik nie istnieje
                            cR.setValue(false);
                            rememberCB.setSelected(false);
                        } else if (frame.getPanel().getPasswordStore().get(loginName, null) != null) { //gdy hasło jest zapamiętane
                            rememberCB.setSelected(true);
                        } else { //hasło nie jest zapamiętane, ale użytkownik może je zapamiętać
                            rememberCB.setSelected(false);
                        }
                    }

                }
            });
        }
        // BOTH lets the pane save the user name as well as the password.
        frame.getPanel().setSaveMode(JXLoginPane.SaveMode.BOTH);
        frame.getPanel().setBannerText(progName + " :: " + controlerBundle.getString("login_bannertext"));
        frame.getPanel().setMessage(controlerBundle.getString("login_infomessage"));
        frame.getPanel().setErrorMessage(controlerBundle.getString("login_errormessage"));
        frame.setTitle(progName);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        //jeśli mamy już jakiś login to wypełniamy pole
        if (sysOptions.getLastLogin() != null) {
            frame.getPanel().setUserName(sysOptions.getLastLogin());
        }

    }

    private final SysOptions sysOptions;

    private JPasswordField findPassPanel(Component[] components) {
        JPasswordField ret = null;
        // Only JPanel children are searched; a match inside any other container type is not found.
        // The check at the top of each iteration returns as soon as a nested search has found a
        // match.
        for (Component c : components) {
            if (ret != null) {
                return ret;
            }
            if (c instanceof JPasswordField) {
                return (JPasswordField) c;
            }
            if (c instanceof JPanel) {
                ret = findPassPanel(((JPanel) c).getComponents());
            }
        }
        return ret;
    }

    private JCheckBox findRemPanel(Component[] components) {
        JCheckBox ret = null;
        for (Component c : components) {
            if (ret != null) {
                return ret;
            }
            if (c instanceof JCheckBox) {
                return (JCheckBox) c;
            }
            if (c instanceof JPanel) {
                ret = findRemPanel(((JPanel) c).getComponents());
            }
        }
        return ret;
    }

    private JComboBox findNamePanel(Component[] components) {
        JComboBox ret = null;
        for (Component c : components) {
            if (ret != null) {
                return ret;
            }
            if (c instanceof JComboBox) {
                return (JComboBox) c;
            }
            if (c instanceof JPanel) {
                ret = findNamePanel(((JPanel) c).getComponents());
            }
        }
        return ret;
    }
    private ResourceBundle controlerBundle = null;

    void addWindowListener(WindowAdapter windowAdapter) {
        frame.addWindowListener(windowAdapter);
    }

    void setVisible(boolean b) {
        frame.setVisible(b);
    }

    JXLoginPane.Status getStatus() {
        return frame.getStatus();
    }

    /**
     * Trims the login and password before calling loginUser and ignores the server argument. Only
     * UserExceptionCode.OK counts as success; any other code returns false, and the pane then
     * shows the error message set in the constructor.
     */
    private class DatabaseLoginService extends LoginService {

        @Override
        public boolean authenticate(String login, char[] password, String server)
                throws Exception {
            UserController userCtr = UserController.getInstance();
            UserExceptionCode code = userCtr.loginUser(login.trim(), new String(password).trim());
            if (code == UserExceptionCode.OK) {
                // Saving the login both as the current and as the last login is what lets the next
                // login frame prefill the user name.
                sysOptions.setLogin(login.trim());
                sysOptions.setLastLogin(login.trim());
                return true;
            } else {
                return false;
            }
        }
    }
}
