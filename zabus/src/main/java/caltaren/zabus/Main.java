/*
 * Starts the program: draws the version on the splash screen, sets up logging and the default
 * exception handler, creates the working folders, then runs the controller's start-up steps in a
 * fixed order, where any failed check ends main early. Once the main window and background tasks
 * are up, it registers a shutdown hook that launches the updater if a newer version was downloaded
 * in this run. closeApp is the normal way out: it waits for a running backup, stops the backup
 * thread and exits, which runs that hook.
 */
package caltaren.zabus;

import caltaren.zabus.autoupdate.UpdateFileThread;
import caltaren.zabus.autoupdate.VersionChecker;
import caltaren.zabus.backup.BackupMain;
import caltaren.zabus.backup.BackupThread;
import caltaren.zabus.utils.FoldersController;
import caltaren.zabus.utils.MyUncaughtExceptionHandler;
import caltaren.zabus.utils.logging.Log;
import caltaren.zabus.view.ZabusControler;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Klasa kontrolna projektu Zabus
 *
 */
public class Main {

    public static final String VERSION = "ver. 1.0";
    /**
     * Installed below as the default handler for every thread, so exceptions that no thread
     * catches reach it.
     */
    public static final MyUncaughtExceptionHandler exh = new MyUncaughtExceptionHandler();
    /**
     * Set by UpdateAction once a newer version has been downloaded; the shutdown hook reads it at
     * exit.
     */
    public static boolean afterUpdate = false;

    /**
     * Draws "ver 1." plus the local version property onto the splash image at (49, 205); when no
     * splash is shown or it gives no graphics, it only prints a note and returns.
     */
    public static void writeSplash() {
        final SplashScreen splash = SplashScreen.getSplashScreen();
        Properties props = VersionChecker.getLocalVersionProperties();
        if (splash == null) {
            System.out.println("SplashScreen.getSplashScreen() returned null");
            return;
        }
        final Graphics2D g = splash.createGraphics();

        if (g == null) {
            System.out.println("g is null, from splash Screen");
            return;
        }
        final int text_x = 49;
        final int text_y = 205;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setComposite(AlphaComposite.Clear);
        g.setPaintMode();
        g.setColor(Color.BLACK);
        g.setFont(new Font("SansSerif", Font.BOLD, 18));
        g.drawString("ver 1." + props.get("version"), text_x, text_y);
        splash.update();
    }

    public static void main(String[] args) {
        // Makes object sorts use the legacy merge sort, which does not throw on comparators that
        // break the comparison contract, as TimSort may.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        writeSplash();
        Log.initLoger();

        Thread.setDefaultUncaughtExceptionHandler(exh);

        try {
            ZabusControler zc = ZabusControler.getInstance();

            File photoDir = new File(FoldersController.getInstance().getDefaultPhotosFolder());
            File bckDir = new File(ZabusControler.getSysOptions().getBackupPath());
            File tempDir = new File(FoldersController.getInstance().getProgramTemp());

            bckDir.mkdirs();
            photoDir.mkdirs();
            tempDir.mkdirs();

            // Each false result ends main without System.exit and before the shutdown hook is
            // registered, so no update runs at exit on these paths.
            if (zc.canStart2() == false) {
                return;
            }

            if (zc.canStart() == false) {
                return;
            }

            zc.removeUpgradeGlobalLock();

            zc.loadTheme();
            zc.fixJava();
            zc.startUp(args);

            if (zc.checkPostgreSQLDatabaseExists() == false) {
                return;
            }

            zc.connectToDatabase();

            if (zc.checkDBVersion() == false) {
                return;
            }

            // With the upgrade lock set, the software version is written before checkSoftVersion
            // compares it, and the locks are removed only after that check passes.
            if (ZabusControler.getSysOptions().getLockForUpgrade() && zc.setSoftwareVersion() == false) {
                return;
            }
            if (zc.checkSoftVersion() == false) {
                return;
            }
            if (ZabusControler.getSysOptions().getLockForUpgrade() && zc.removeLocks() == false) {
                return;
            }
            // An unreachable archive database does not stop start-up; the result is only stored in
            // the options.
            if (zc.checkArchiveConnection() == true) {
                Logger.getLogger(ZabusControler.class.getName()).log(Level.INFO, "Archive database is OK");
                ZabusControler.getSysOptions().setArchiveDatabaseOK(true);
            } else {
                Logger.getLogger(ZabusControler.class.getName()).log(Level.INFO, "Cannot connect to archive database");
                ZabusControler.getSysOptions().setArchiveDatabaseOK(false);
            }


            zc.checkPostgreSQLVersion();

            ZabusControler.getSysOptions().loadRemoteProps();

            if (ZabusControler.getSysOptions().getFirstRun() == true) {
                ZabusControler.getSysOptions().setFirstRun(false);
            }

            zc.hackFonts();

            zc.visualLogin();

            zc.startMobileServer();

            zc.showMainWindow();


            zc.startDownloadEwusHistroy();
            zc.startCheckEwusStatus();

        } catch (Exception ex) {
            // Any exception during start-up is logged and ends the program with code 1, before the
            // shutdown hook exists.
            Log.getLogger().log(Level.SEVERE, null, ex);
            System.exit(1);
            return;
        }


        // Runs at every JVM exit once registered, including System.exit(0) in closeApp; a failure
        // to start the updater is only logged.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {

                try {
                    if (afterUpdate) {
                        UpdateFileThread.updateFiles();
                    }
                } catch (Exception ex) {
                    Log.getLogger().log(Level.SEVERE, "Update at exit failed", ex);
                }

            }
        });

    }

    public static void closeApp() {

        // Polls once a second until the backup ends; an interrupt is logged and the wait goes on.
        while (BackupMain.isRunning()) {
            try {
                Logger.getLogger(Main.class.getName()).log(Level.INFO, "Waiting for backup ...");
                System.out.println("Waiting for backup ...a");
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        BackupThread.stopThread();
        System.exit(0);
    }
}
