package caltaren.zabus.view.options;

import caltaren.zabus.dao.User;
import caltaren.zabus.security.auth.CurrentUser;
import caltaren.zabus.view.ChangePass;
import caltaren.zabus.view.wizard.OptionsNewuserPage;

import java.awt.Frame;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.netbeans.spi.wizard.WizardPage;

/**
 * Akcje menu Program dotyczące użytkowników oraz wymuszona zmiana hasła po zalogowaniu.
 */
public class UserActions {

    private UserActions() {
    }

    /**
     * Okno zmiany hasła zalogowanego użytkownika.
     *
     * @param canClose false: bez Anuluj, okno zamyka dopiero zmiana hasła
     */
    public static void changePassword(Frame owner, boolean canClose) {
        ChangePass dialog = new ChangePass(owner, true, canClose);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    public static void manageUsers(Frame owner) {
        new OptionsManageUsersDialog(owner, true).setVisible(true);
    }

    public static void newUserWizard() {
        WizardPage.createWizard(new Class[]{OptionsNewuserPage.class}).show();
    }

    /**
     * @return true gdy użytkownik ma zmieniać hasło co 30 dni, a ostatnia zmiana jest starsza
     */
    public static boolean mustChangePassword(User user, Date now) {
        return user != null && user.isPass_must_changed() && user.getLast_change() != null
                && now.getTime() - user.getLast_change().getTime() > TimeUnit.DAYS.toMillis(30);
    }

    /**
     * Po zalogowaniu: wymusza zmianę hasła, gdy minęło 30 dni.
     */
    public static void checkPasswordAfterLogin(final Frame owner) {
        if (mustChangePassword(CurrentUser.getCurrentUser(), new Date())) {
            SwingUtilities.invokeLater(() -> changePassword(owner, false));
        }
    }
}
