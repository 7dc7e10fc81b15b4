/*
 * A dialog that lists users from UserController and lets the operator add or remove one. The users
 * array and listModel are kept in step: loadUsers refills both, so the selected row index picks
 * the matching User in removeUser. Adding goes through the new-user wizard page. Removing asks for
 * confirmation and checks the returned UserExceptionCode. Both actions end with loadUsers, so the
 * list is rebuilt from the store after each change.
 */
package caltaren.zabus.view.options;

import caltaren.zabus.dao.User;
import caltaren.zabus.dao.UserController;
import caltaren.zabus.dao.exceptions.UserExceptionCode;
import caltaren.zabus.view.wizard.OptionsNewuserPage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import org.netbeans.spi.wizard.WizardPage;

/**
 * Lista użytkowników (bez admina): dodawanie i usuwanie.
 */
public class OptionsManageUsersDialog extends JDialog {

    private static final ResourceBundle manageUserBundle = ResourceBundle.getBundle("caltaren/zabus/internationalization/ManageUserBundle");

    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    private final JList<String> usersList = new JList<>(listModel);
    /**
     * Row i of listModel shows users[i]. It starts as an empty array, never null, so the loop in
     * loadUsers and the lookup in removeUser never dereference null.
     */
    private User[] users = new User[0];

    public OptionsManageUsersDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(manageUserBundle.getString("manage_title"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        usersList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Sets the list to twelve rows high, so pack sizes the scroll pane to fit that many
        // entries.
        usersList.setVisibleRowCount(12);

        JButton addButton = new JButton(manageUserBundle.getString("manage_add"));
        addButton.addActionListener(e -> addUser());
        JButton removeButton = new JButton(manageUserBundle.getString("manage_remove"));
        removeButton.addActionListener(e -> removeUser());
        JButton closeButton = new JButton(manageUserBundle.getString("manage_close"));
        closeButton.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(addButton);
        buttons.add(removeButton);
        buttons.add(closeButton);
        getContentPane().add(new JScrollPane(usersList), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // The users are loaded before pack, so the dialog's packed size takes the list contents
        // into account.
        loadUsers();
        pack();
        setLocationRelativeTo(parent);
    }

    private void loadUsers() {
        // The model is cleared before the fetch, so a failed fetch leaves an empty list rather
        // than stale rows.
        listModel.clear();
        try {
            users = UserController.getInstance().getUsersWithoutAdmin();
        } catch (Exception ex) {
            Logger.getLogger(OptionsManageUsersDialog.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, manageUserBundle.getString("manage_load_err") + "\n" + ex.getLocalizedMessage(),
                    manageUserBundle.getString("title"), JOptionPane.ERROR_MESSAGE);
            // The assignment in the try block does not run when the call throws, so users still
            // holds the previous load. Resetting it here keeps the array matching the now-empty
            // model.
            users = new User[0];
        }
        for (User u : users) {
            // Each row reads as "login (first last)", built from the User at the same index.
            listModel.addElement(u.getLogin() + " (" + u.getFirstName() + " " + u.getLastName() + ")");
        }
    }

    /**
     * Dodawanie przez stronę kreatora OptionsNewuserPage.
     */
    private void addUser() {
        WizardPage.createWizard(new Class[]{OptionsNewuserPage.class}).show();
        // The list is reloaded as soon as show returns, so a user saved by the wizard appears in
        // it.
        loadUsers();
    }

    private void removeUser() {
        int i = usersList.getSelectedIndex();
        // getSelectedIndex gives -1 when no row is selected, so the button does nothing in that
        // case.
        if (i < 0) {
            return;
        }
        // This index lookup is correct only because users and listModel were filled together in
        // loadUsers.
        User user = users[i];
        // String.format inserts the login into the bundle's confirmation pattern. Any answer other
        // than Yes, including closing the prompt, cancels the removal.
        if (JOptionPane.showConfirmDialog(this, String.format(manageUserBundle.getString("manage_remove_confirm"), user.getLogin()),
                manageUserBundle.getString("manage_title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        UserExceptionCode code;
        try {
            code = UserController.getInstance().removeUser(user.getID());
        } catch (Exception ex) {
            Logger.getLogger(OptionsManageUsersDialog.class.getName()).log(Level.SEVERE, null, ex);
            // A thrown exception is turned into null. Since null is not OK, the error message
            // below is still shown.
            code = null;
        }
        if (code != UserExceptionCode.OK) {
            JOptionPane.showMessageDialog(this, manageUserBundle.getString("manage_remove_err"),
                    manageUserBundle.getString("title"), JOptionPane.ERROR_MESSAGE);
        }
        // The list is reloaded whether or not the removal succeeded, so it reflects what the store
        // actually holds.
        loadUsers();
    }
}
