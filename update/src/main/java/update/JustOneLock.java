package update;

import caltaren.zabus.utils.FoldersController;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashSet;
import java.util.Set;

/**
 * Lock file of one program instance, named from its random id (a null id is the lock of older
 * versions without an id). The running program holds it; the updater waits while it is held.
 */
public class JustOneLock {

    /** Lock files held by this process: on Linux a second channel on the file would free them. */
    private static final Set<File> held = new HashSet<File>();
    private final File file;
    private FileChannel channel;
    private FileLock lock;

    public JustOneLock(String randomId) {
        String name = randomId == null ? "incomdent.lock" : "incomdent_" + randomId + ".lock";
        this.file = new File(FoldersController.getInstance().getLockDir(), name);
    }

    /**
     * Takes the lock and keeps it until closeLock or the end of the process.
     * @return false when another process holds it
     */
    public synchronized boolean isOonlyThisInstance() {
        synchronized (held) {
            if (held.contains(file)) {
                return true;
            }
            try {
                channel = new RandomAccessFile(file, "rw").getChannel();
                lock = channel.tryLock();
            } catch (Exception e) {
                lock = null;
            }
            if (lock == null) {
                closeLock();
                return false;
            }
            held.add(file);
            return true;
        }
    }

    /**
     * @return true while a process holds the lock
     */
    public boolean isAppActive() {
        synchronized (held) {
            if (held.contains(file)) {
                return true;
            }
        }
        if (!file.exists()) {
            return false;
        }
        try (FileChannel ch = new RandomAccessFile(file, "rw").getChannel()) {
            FileLock l = ch.tryLock();
            if (l == null) {
                return true;
            }
            l.release();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    synchronized void closeLock() {
        try {
            if (lock != null) {
                lock.release();
                synchronized (held) {
                    held.remove(file);
                }
            }
        } catch (Exception e) {
        }
        lock = null;
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (Exception e) {
        }
        channel = null;
    }

    void deleteFile() {
        file.delete();
    }
}
