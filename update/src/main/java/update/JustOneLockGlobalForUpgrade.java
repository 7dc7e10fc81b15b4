package update;

import caltaren.zabus.utils.FoldersController;
import caltaren.zabus.utils.logging.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tworzy plik, który jest okreslonego adresata, czyli nie bedzie dostęny dla
 * instacni innych niz ta, która go zrobiła.
 *
 */
public class JustOneLockGlobalForUpgrade {

    private File file;
    private FileChannel channel;
    private FileLock lock;
    private final String randomID; 
    private final String lockFileName;
    private final String lockDir;

    /**
     * One instance per JVM, bound to the first id passed; later calls with another id return that
     * same instance.
     */
    static JustOneLockGlobalForUpgrade instance = null;

    public static JustOneLockGlobalForUpgrade getInstance(String randomId) {
        if (instance == null) {
            instance = new JustOneLockGlobalForUpgrade(randomId);
        }
        return instance;
    }

    private JustOneLockGlobalForUpgrade(String randomId) {
        this.randomID = randomId;
        this.lockFileName = "incomdent_upgrade.lock";
        this.lockDir = FoldersController.getInstance().getLockDir();
    }

    /**
     * Succeeds only when this id's JustOneLock reports the only instance and an exclusive OS lock
     * on the shared upgrade file is obtained. On success the lock is held until JVM shutdown.
     */
    public boolean tryLock() {
        JustOneLock lockChecker = new JustOneLock(this.randomID);
        if( !lockChecker.isOonlyThisInstance() )
            return false;
        try {
            file = new File(lockDir, lockFileName);
            // Mode "rw" creates the file when it does not exist.
            channel = new RandomAccessFile(file, "rw").getChannel();

            try {
                // Returns null when another process holds the lock; throws
                // OverlappingFileLockException when this JVM already holds it.
                lock = channel.tryLock();
                // The owner id is stored in the file so checkLock and isLockForMe can tell whose
                // lock it is; only by the owner, so another's id stays.
                if (lock != null) {
                    channel.write(ByteBuffer.wrap(randomID.getBytes()));
                }
            } catch (OverlappingFileLockException e) {
                // already locked
                closeLock();
                return false;
            }

            if (lock == null) {
                closeLock();
                return false;
            }

            // Release the lock if the JVM is closed normally
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    closeLock();
                }
            });
            return true;
        } catch (Exception e) {
            // Any other failure releases the channel and deletes the file.
            remove();
            return false;
        }
    }

    public void remove() {
        closeLock();
        deleteFile();
    }

    /**
     * Errors are swallowed so remove and the shutdown hook can call this even when lock or channel
     * was never set.
     */
    private void closeLock() {
        try {
            lock.release();
        } catch (Exception e) {
        }
        try {
            channel.close();
        } catch (Exception e) {
        }
    }

    private void deleteFile() {
        try {
            file.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Usuwa plik lockGlobal. Globalny dla wszystkich uzytkownikow i instancji.
     */
    public void removeLockFile() {
        // Deletes by path, whichever instance wrote the file.
        Log.getLogger().log(Level.INFO, "Usunięcie locka globalnego");
        File fileLocal = new File(lockDir, lockFileName);
        if (fileLocal.exists()) {
            fileLocal.delete();
        }
    }
    /**
     * Checks if lock exist and is file exist and data in file
     * @return if is true other instance locked file
     */
    public boolean checkLock() {
        String lockRead = null;
        try {
             lockRead = tryToReadLock();
        } catch (IOException ex) {
            Logger.getLogger(JustOneLockGlobalForUpgrade.class.getName()).log(Level.SEVERE, null, ex);
            return true;
        }
        if( lockRead == null )
            return false;
        
        if( lockRead.contentEquals(randomID))
            return false;
        
        return true; // lock for somebody
    }

    /**
     * true only when the file exists and its content equals randomID; read errors count as not
     * mine.
     */
    public boolean isLockForMe() {

        String lockRead = null;
        try {
            lockRead = tryToReadLock();
        } catch (IOException ex) {
            Logger.getLogger(JustOneLockGlobalForUpgrade.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

        if (lockRead == null) {
            return false;
        }

        if (lockRead.contentEquals(randomID)) {
            return true;
        }

        return false; // lock for somebody
    }

    /**
     * Reads at most the first 20 bytes and trims them, so an id longer than 20 bytes is compared
     * cut short. It reads through a channel of its own, so the one holding the lock stays open.
     */
    private String tryToReadLock() throws IOException  {
        FileChannel channel = null;
        try {
            File fileLocal = new File(lockDir, lockFileName);
            if (!fileLocal.exists()) {
                return null;
            }

            channel = new RandomAccessFile(fileLocal, "r").getChannel();

            ByteBuffer dst = ByteBuffer.allocate(20);

            if( channel.read(dst) > 0 ) {
                channel.close();
                return (new String(dst.array())).trim();
            }

            channel.close();
            return null;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(JustOneLockGlobalForUpgrade.class.getName()).log(Level.SEVERE, null, ex);
            if( channel != null ) {
                channel.close();
            }
            return null;
        }
    }

}
