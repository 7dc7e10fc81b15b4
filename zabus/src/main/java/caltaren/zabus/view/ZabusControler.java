package caltaren.zabus.view;

import caltaren.ewus.facade.EWusFacade;
import caltaren.zabus.autoupdate.VersionChecker;
import caltaren.zabus.backup.BackupThread;
import caltaren.zabus.dao.Appointment;
import caltaren.zabus.dao.AppointmentController;
import caltaren.zabus.dao.DaoUtils;
import caltaren.zabus.dao.Database;
import caltaren.zabus.dao.DatabaseState;
import caltaren.zabus.dao.User;
import caltaren.zabus.dao.UserController;
import caltaren.zabus.dao.exceptions.DatabaseExceptionCode;
import caltaren.zabus.persistence.SysOptions;
import caltaren.zabus.reminder.SmsReminders;
import caltaren.zabus.security.auth.CurrentUser;
import caltaren.zabus.trial.TrialController;
import caltaren.zabus.utils.logging.Log;
import caltaren.zabus.view.options.UserActions;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLoginPane;

import update.JustOneLock;
import update.JustOneLockGlobalForUpgrade;

/**
 * Application controller: runs the start-up steps and gives access to the options and the main
 * window.
 */
public class ZabusControler {

    public static final String PROG_NAME = "incomDent";
    private static ZabusControler instance = null;
    private zabusView view = null;
    private JustOneLock lock = null;

    /**
     * The installation gets its random id on the first start.
     */
    private ZabusControler() {
        getSysOptions().makeRandomId();
    }

    public static ZabusControler getInstance() {
        if (instance == null) {
            instance = new ZabusControler();
        }
        return instance;
    }

    public static SysOptions getSysOptions() {
        return SysOptions.getInstance();
    }

    /**
     * @return the main window, null before it is shown
     */
    public zabusView getZabusView() {
        return view;
    }

    /**
     * Shows an error of the start; its own owner window lets the program end after it.
     */
    private static void error(String message) {
        Log.getLogger().log(Level.SEVERE, message);
        JFrame owner = new JFrame();
        JOptionPane.showMessageDialog(owner, message, PROG_NAME, JOptionPane.ERROR_MESSAGE);
        owner.dispose();
    }

    /**
     * The demo period: the program runs while days are left, or with a licence the server confirms.
     */
    public boolean canStart2() {
        if (TrialController.getInstance().getDaysLeft() > 0) {
            return true;
        }
        if (getSysOptions().isRegisterDataAvailable()) {
            VersionChecker vc = new VersionChecker();
            Date expire = vc.init() ? vc.getLicenseExpireDate() : null;
            if (expire != null && expire.after(new Date())) {
                return true;
            }
        }
        error("Okres demonstracyjny programu minął.");
        return false;
    }

    /**
     * Single instance: holds the lock of this installation's id while the program runs.
     */
    public boolean canStart() {
        lock = new JustOneLock(getSysOptions().getRandomId());
        if (!lock.isOonlyThisInstance()) {
            error("Program jest już uruchomiony.");
            return false;
        }
        return true;
    }

    /**
     * Removes the upgrade lock this instance left before an update.
     */
    public void removeUpgradeGlobalLock() {
        JustOneLockGlobalForUpgrade global = JustOneLockGlobalForUpgrade.getInstance(getSysOptions().getRandomId());
        if (global.isLockForMe()) {
            global.removeLockFile();
        }
    }

    public void loadTheme() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            Log.getLogger().log(Level.WARNING, null, ex);
        }
    }

    /**
     * Nothing of this Java needs fixing: Main already asks for the legacy merge sort.
     */
    public void fixJava() {
    }

    /**
     * The program speaks the language of the settings; the JDK has no Polish texts of its dialogs.
     */
    public void startUp(String[] args) {
        Locale.setDefault(getSysOptions().getLang());
        JComponent.setDefaultLocale(getSysOptions().getLang());
        if (getSysOptions().getLang().getLanguage().equals("pl")) {
            UIManager.put("OptionPane.yesButtonText", "Tak");
            UIManager.put("OptionPane.noButtonText", "Nie");
            UIManager.put("OptionPane.cancelButtonText", "Anuluj");
        }
    }

    private static boolean isPostgres() {
        return getSysOptions().getDbType() == SysOptions.DBTYPE_POSGRES;
    }

    /**
     * Creates the PostgreSQL database of the settings when the server lacks it.
     */
    public boolean checkPostgreSQLDatabaseExists() {
        if (!isPostgres()) {
            return true;
        }
        SysOptions o = getSysOptions();
        Properties props = new Properties();
        props.setProperty("user", o.getPostgresUser());
        props.setProperty("password", o.getPostgresPass());
        if (o.getPostgresSsl()) {
            props.setProperty("ssl", "true");
        }
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + o.getPostgresHost() + "/postgres", props)) {
            PreparedStatement ps = c.prepareStatement("SELECT count(*) FROM pg_catalog.pg_database WHERE datname = ?");
            ps.setString(1, o.getPostgresDatabase());
            ResultSet rs = ps.executeQuery();
            rs.next();
            if (rs.getInt(1) == 0) {
                c.createStatement().execute("CREATE DATABASE \"" + o.getPostgresDatabase().replace("\"", "\"\"") + "\" ENCODING = 'UTF8'");
            }
            return true;
        } catch (Exception ex) {
            Log.getLogger().log(Level.SEVERE, null, ex);
            error("Brak połączenia z serwerem bazy danych: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Connects the main database and installs an empty one.
     */
    public void connectToDatabase() throws Exception {
        Database db = Database.getInstance();
        try {
            DaoUtils.connectToDB(db);
        } catch (Exception ex) {
            error("Nie można połączyć się z bazą danych.");
            throw ex;
        }
        if (db.checkDatabase() == DatabaseState.DatabaseNotExists && db.installDatabase() != DatabaseExceptionCode.OK) {
            error("Nie można utworzyć bazy danych.");
            throw new Exception("Nie można utworzyć bazy danych");
        }
    }

    /**
     * Upgrades an older database after asking; refuses a locked one or one a newer program stamped.
     */
    public boolean checkDBVersion() {
        Database db = Database.getInstance();
        DatabaseState state = db.checkDatabase();
        switch (state) {
            case OK:
                return true;
            case DatabaseVersionError:
                if (JOptionPane.showConfirmDialog(null, "Baza danych pochodzi z poprzedniej wersji programu. Zaktualizować ją?",
                        PROG_NAME, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return false;
                }
                if (db.upgradeDatabase() != DatabaseExceptionCode.OK) {
                    error("Aktualizacja bazy danych nie powiodła się.");
                    return false;
                }
                return true;
            case DatabaseIsLocked:
                error("Baza danych jest zablokowana przez aktualizację innej instancji programu.");
                return false;
            case DatabaseSoftwareError:
                error("Baza danych była używana przez nowszą wersję programu. Zaktualizuj program.");
                return false;
            default:
                error("Baza danych jest uszkodzona lub niekompletna.");
                return false;
        }
    }

    public boolean setSoftwareVersion() {
        try {
            Database.getInstance().setSoftwareVersion();
            return true;
        } catch (Exception ex) {
            Log.getLogger().log(Level.SEVERE, null, ex);
            return false;
        }
    }

    public boolean checkSoftVersion() {
        try {
            if (Database.getInstance().checkSoftwareVersion()) {
                return true;
            }
        } catch (Exception ex) {
            Log.getLogger().log(Level.SEVERE, null, ex);
        }
        error("Baza danych była używana przez nowszą wersję programu. Zaktualizuj program.");
        return false;
    }

    public boolean removeLocks() {
        try {
            Database.getInstance().removeDatabaseLock();
            return true;
        } catch (Exception ex) {
            Log.getLogger().log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Connects the archive database, creating and installing it when missing, upgrading an older one
     * as the main database was.
     */
    public boolean checkArchiveConnection() {
        Database db = Database.getInstance();
        Database arch = Database.getArchInstance();
        try {
            if (isPostgres() && !db.checkArchivePostgresExists() && !db.createArchiveDatabasePostgres(arch)) {
                return false;
            }
            DaoUtils.connectToArchiveDB(arch);
            DatabaseState state = arch.checkDatabase();
            if (state == DatabaseState.DatabaseNotExists) {
                return arch.installDatabase() == DatabaseExceptionCode.OK;
            }
            if (state == DatabaseState.DatabaseVersionError) {
                return arch.upgradeDatabase() == DatabaseExceptionCode.OK;
            }
            return state == DatabaseState.OK;
        } catch (Exception ex) {
            Log.getLogger().log(Level.SEVERE, null, ex);
            return false;
        }
    }

    public void checkPostgreSQLVersion() {
        if (isPostgres()) {
            try {
                Log.getLogger().log(Level.INFO, "PostgreSQL " + Database.getInstance().getConnection().getMetaData().getDatabaseProductVersion());
            } catch (Exception ex) {
                Log.getLogger().log(Level.WARNING, null, ex);
            }
        }
    }

    /**
     * The look and feel's fonts show Polish letters, so they are kept.
     */
    public void hackFonts() {
    }

    /**
     * Shows the login window and waits for it; cancel ends the program.
     */
    public void visualLogin() throws Exception {
        final CountDownLatch closed = new CountDownLatch(1);
        final CustomLoginPane[] pane = new CustomLoginPane[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                pane[0] = new CustomLoginPane(getSysOptions(), ResourceBundle.getBundle("caltaren/zabus/internationalization/ZabusControlerBundle"), PROG_NAME);
                pane[0].addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        closed.countDown();
                    }
                });
                pane[0].setVisible(true);
            }
        });
        closed.await();
        if (pane[0].getStatus() != JXLoginPane.Status.SUCCEEDED) {
            System.exit(0);
        }
        CurrentUser.setCurrentUser(UserController.getInstance().findUserByLogin(getSysOptions().getLogin().trim()));
    }

    /**
     * The program has no mobile clients to serve.
     */
    public void startMobileServer() {
    }

    public void showMainWindow() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                view = new zabusView();
                view.setVisible(true);
            }
        });
        UserActions.checkPasswordAfterLogin(view);
        SmsReminders.start();
        OldPatientsDialog.showAtStart(view);
        if (getSysOptions().getBackupEnabled()) {
            BackupThread.startThread(getSysOptions());
        }
    }

    /**
     * The eWUŚ client keeps no history to download; today's checks run in startCheckEwusStatus.
     */
    public void startDownloadEwusHistroy() {
    }

    /**
     * Checks the insurance of the patients of today's visits, for each doctor whose eWUŚ profile
     * says so (a visit added today is checked by AppointmentController itself).
     */
    public void startCheckEwusStatus() {
        try {
            for (User user : UserController.getInstance().getUsers()) {
                if (user.geteWusProfile() == null || !user.geteWusProfile().isAutoUpdate()) {
                    continue;
                }
                List<Integer> patientIds = new ArrayList<Integer>();
                for (Appointment a : AppointmentController.getInstance().findOnlyAppointmentsByDate(new Date(), (long) user.getID())) {
                    if (a.getPatient() != null && !patientIds.contains(a.getPatient().getID())) {
                        patientIds.add(a.getPatient().getID());
                    }
                }
                if (!patientIds.isEmpty()) {
                    EWusFacade.getInstance().checkPatientsByIds(patientIds, user);
                }
            }
        } catch (Exception ex) {
            Log.getLogger().log(Level.SEVERE, null, ex);
        }
    }
}
