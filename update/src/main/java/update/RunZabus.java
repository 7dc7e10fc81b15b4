/*
 * Restarts the main program after an update. runZabus logs, calls run directly on the caller's
 * thread, then waits five seconds. run closes and deletes the files of both instance locks and the
 * upgrade lock kept in Main. It then starts java -jar incomdent.jar from the working directory, or
 * on macOS opens the enclosing .app bundle.
 */
package update;

import caltaren.zabus.utils.FoldersController;
import caltaren.zabus.utils.logging.Log;

import java.util.logging.Level;

public class RunZabus implements Runnable {

    public static void runZabus() {

        Log.getLogger().log(Level.INFO, "Rozpoczęcie uruchomienia apkiacji incomDent");
        Thread thread = new Thread(new RunZabus());
        thread.setDaemon(true);
        thread.run();
         
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
        }
    }

    @Override
    public void run() {
        
        try {
            Main.lock.closeLock();
            Main.lock.deleteFile();
            Main.lockOld.closeLock();
            Main.lockOld.deleteFile();
            Main.globalLock.removeLockFile();
            
            String command = "java -jar incomdent.jar";
           
            if( FoldersController.getInstance().isOSX() ) {
                command = "open " + FoldersController.getInstance().getOSXPRogramToOpen();
            }

            Log.getLogger().log(Level.INFO, "Wykonanie polecenia: " + command);
            Runtime.getRuntime().exec(command);
        } catch (Exception ex) {
            // Any exception, including one from unset Main locks, is logged, and then no program
            // is started.
            Log.getLogger().log(Level.WARNING, ex.getMessage());
        }
    }
}
