package caltaren.zabus.backup;

import caltaren.zabus.persistence.SysOptions;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A daemon thread, so it does not keep the JVM alive.
 */
public class BackupThread extends Thread {

    static Thread thread = null;
    static BackupMain backup = null;

    protected BackupThread() {
    }

    /**
     * A Thread can be started only once, so call this again only after stopThread has cleared the
     * reference.
     */
    public static void startThread(SysOptions options) {
        if (thread == null) {
            thread = new BackupThread();
        }
        thread.setDaemon(true);
        // Assigned before start so that run sees the instance.
        backup = BackupMain.getInstance(options);
        thread.start();
    }

    public static void stopThread() {
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(5000);
            } catch (InterruptedException ex) {
            } //main thread waiting to natural killing

        }

        thread = null;
    }

    /**
     * @return information is thread started.
     */
    public static boolean isStarted() {
        return thread != null;
    }

    @Override
    public void run() {

        try {
            System.out.println("backup started");
            // Monthly and daily backups run only once, at thread start. After that only hot copies
            // repeat, also when these two failed.
            try {
                backup.doMonthlyBackup();
                backup.doDailyBackup();
            } catch (Exception ex) {
                Logger.getLogger("caltaren").log(Level.SEVERE, "Monthly or daily backup failed", ex);
            }
            do {
                try {
                    // With int arithmetic, 60 gives 3,600,000 ms (one hour). Values above about
                    // 35,791 overflow.
                    Thread.sleep(backup.getMinutes() * 60000);
                    backup.copyDatabase();
                } catch (InterruptedException ex) {
                    // stopThread interrupted the sleep, which clears the interrupted flag.
                    return;
                } catch (Exception ex) {
                    Logger.getLogger("caltaren").log(Level.SEVERE, "Hot backup failed", ex);
                }
            } while (!isInterrupted());
        } catch (Exception ex) {

        }
    }
}
