package caltaren.zabus.autoupdate;

import caltaren.zabus.Main;
import caltaren.zabus.view.ZabusControler;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * "Sprawdź aktualizacje": downloads a newer version; the updater installs it when the program ends.
 */
public class UpdateAction {

    /**
     * @return true when a newer version was downloaded and the updater is to run at exit
     */
    public static boolean downloadUpdate(VersionChecker vc) {
        if (!vc.init() || !vc.checkVersion() || !vc.update()) {
            return false;
        }
        Main.afterUpdate = true;
        return true;
    }

    public static void checkForUpdates(Component parent) {
        if (downloadUpdate(new VersionChecker())) {
            JOptionPane.showMessageDialog(parent, "Pobrano nową wersję programu. Uruchom program ponownie:"
                    + "\nprzy zamknięciu zostanie ona zainstalowana, a program uruchomi się sam.", ZabusControler.PROG_NAME, JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(parent, "Nie znaleziono nowszej wersji programu.", ZabusControler.PROG_NAME, JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
