/*
 * Runs the update once the main program has stopped. It reads the installation id, then polls
 * every second until neither the id-tagged nor the id-less instance check reports a running
 * program. In per-user mode the shared upgrade lock must carry this id; otherwise a modal dialog
 * only offers to restart the program. It then marks the upgrade as started, moves each file named
 * in temp/update.properties for this system from its .tmp copy into the program folder, and marks
 * the upgrade finished. Finally it starts the program through RunZabus, which releases the static
 * locks kept here.
 */
package update;

import caltaren.zabus.persistence.SysOptions;
import caltaren.zabus.utils.FoldersController;
import caltaren.zabus.utils.logging.Log;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;

public class Main {

    /**
     * Static so that RunZabus.run can release them; main sets all three before any restart.
     */
    public static JustOneLock lock;
    public static JustOneLock lockOld;
    public static JustOneLockGlobalForUpgrade globalLock;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {

        Log.initLoger();
        Log.getLogger().log(Level.INFO, "updater started");
        SysOptions sysOpt = SysOptions.getInstance();        
        String randomId = sysOpt.getRandomId();
        // With no stored id, nothing is locked, moved or restarted.
        if( randomId == null )
            return;

        lock = new JustOneLock(randomId);
        lockOld = new JustOneLock( null );
        globalLock = JustOneLockGlobalForUpgrade.getInstance(randomId);

        while (true) {
            Thread.sleep(1000);
            if (lock.isAppActive() || lockOld.isAppActive()) {
                Log.getLogger().log(Level.INFO, "Aplikacja jest jeszcze uruchomiona");
                continue;
            }
            if( sysOpt.isAppDataPerUser() ) {
                if( !globalLock.isLockForMe() ) {
                    final Frame window = new Frame();
                    final Dialog d = new Dialog(window, "Błąd", true);
                    d.setLayout(new FlowLayout());
                    Button ok = new Button("OK");
                    ok.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            d.setVisible(false);
                            d.dispose();

                            RunZabus.runZabus();
                            System.exit(0);

                        }
                    });
                    d.add(new Label("Nie znaleziono blokady dla tej instancji programu."));
                    d.add(ok);
                    d.pack();
                    // The dialog is modal, so setVisible blocks until OK hides it; the OK handler
                    // restarts the program and ends the JVM without moving any file.
                    d.setVisible(true);
                    Log.getLogger().log(Level.INFO, "Nie znaleziono blokady dla tej instancji programu.");
                    return;
                }
            }
            Thread.sleep(1000);

            sysOpt.setUpgradeStateToStart();

            String os;
            // Every system other than Windows, macOS included, selects keys starting with lin;
            // keys starting with file are taken on all systems.
            if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == -1) {
                os = "lin";
            } else {
                os = "win";
            }

            sysOpt.fixOldAppData();

            // A missing or unreadable update.properties ends main with the exception, leaving the
            // state at start and the program not restarted.
            FileInputStream fis = new FileInputStream(new File(FoldersController.getInstance().getProgramTemp(), "update.properties"));
            Properties remote = new Properties();
            remote.load(fis);
            fis.close();

            Enumeration keys = remote.keys();
            String key = null;

            while (keys.hasMoreElements()) {
                key = (String) keys.nextElement();
                if (key.startsWith(os) || key.startsWith("file")) {
                    try {
                        String fname = remote.getProperty(key);

                        File tempDir = new File(FoldersController.getInstance().getProgramTemp());
                        // Each value is a path relative to both folders: lib/a.jar is taken from
                        // temp/lib/a.jar.tmp and goes to lib/a.jar in the program folder.
                        File file = new File(tempDir, fname + ".tmp");

                        // Names leading out of the temp folder, such as ../x, and missing temp
                        // copies are skipped without a log entry.
                        if (!isInside(tempDir, file) || !file.isFile()) {
                            continue;
                        }

                        String path = FoldersController.getInstance().getProgramPath();
                        File baseDir = new File(new File(path).getCanonicalPath());
                        File targetFile = new File(baseDir, fname);

                        if (!isInside(baseDir, targetFile)) {
                            Log.getLogger().log(Level.WARNING, "Pominięto plik spoza katalogu programu: " + fname);
                            continue;
                        }
                        
                        Log.getLogger().log(Level.INFO, "Przetwarzany plik zdalny: " + fname);

                        File parentDir = targetFile.getParentFile();

                        if (!parentDir.exists()) {
                            Log.getLogger().log(Level.INFO, "Tworzenie katalogu " + parentDir.getAbsolutePath() + ": " + parentDir.mkdirs());
                        }
                        // Files.move replaces the old file on every platform, and copies the new one
                        // when the temp folder is on another file system.
                        Log.getLogger().log(Level.INFO, "Zmiana nazwy pliku zdalnego: " + Files.move(file.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING));
                    } catch (Exception ex) {
                        // A failure on one file is logged and the loop goes on with the others;
                        // that file's .tmp copy stays in temp.
                        Log.getLogger().log(Level.WARNING, ex.getMessage());
                    }
                }
            }		
		
			if( sysOpt.isAppDataPerUser() )
			{
				globalLock.removeLockFile();
			}
			
			// Set only after every entry has been tried.
			sysOpt.setUpgradeStateToFinished();
			RunZabus.runZabus();
            return;
        }        
    }

    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        // Appending the separator keeps a sibling with the same prefix out: for base /opt/app,
        // both /opt/app2/x and the base itself fail the test. Canonical paths resolve .. and links
        // first.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return f.getCanonicalPath().startsWith(prefix);
    }
}
