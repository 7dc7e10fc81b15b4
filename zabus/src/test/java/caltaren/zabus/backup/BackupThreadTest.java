/*
 * Checks BackupMain and BackupThread on both database types by counting files in the temp backup
 * folder. Each regex includes the name prefix and a timestamp. setUp installs the main database
 * and connects the archive, so each kind of copy exists for two databases, and it sets backuphours
 * to 600. tearDown stops the thread before the connections are closed.
 */
package caltaren.zabus.backup;

import caltaren.zabus.TestDb;
import caltaren.zabus.persistence.SysOptions;
import caltaren.zabus.view.ZabusControler;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.*;

/**
 * Backups started after login: monthly and daily copies at start, hot copies after, pruning.
 */
@RunWith(Parameterized.class)
public class BackupThreadTest {

    @Parameterized.Parameters(name = "{0}")
    public static Iterable<Object[]> data() {
        return TestDb.both();
    }

    private final String type;
    private TestDb t;
    private String prefix;

    public BackupThreadTest(String type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        t = new TestDb(type);
        // PostgreSQL backup files start with pg_, and count puts the prefix in front of every
        // pattern.
        prefix = t.sqlite ? "" : "pg_";
        t.db.installDatabase();
        assertTrue(ZabusControler.getInstance().checkArchiveConnection());
        t.prefs.putInt("backuphours", 600);
    }

    @After
    public void tearDown() throws Exception {
        BackupThread.stopThread();
        t.close();
    }

    private int count(String regex) {
        return t.dir.listFiles((d, n) -> n.matches(prefix + regex)).length;
    }

    /**
     * Matches the timestamp part of a name, such as "_2020_01_01 00_00_05" as built by file.
     */
    private static final String DATE = "_\\d{4}_\\d{2}_\\d{2} \\d{2}_\\d{2}_\\d{2}";

    @Test
    public void mainWindowStartsBackupsWithMonthlyAndDailyCopiesOnce() throws Exception {
        ZabusControler.getInstance().showMainWindow();
        ZabusControler.getInstance().getZabusView().dispose();
        String all = "incomdent(_archive)?_(monthly|daily)" + DATE + "\\.(gz|zip)";
        // There are four kinds (main or archive, monthly or daily), each saved as .gz; on SQLite
        // each is also saved as .zip, so 8 files instead of 4.
        int expected = t.sqlite ? 8 : 4;
        // Waits up to 300 × 100 ms = 30 s, both for every copy to appear and for BackupMain to
        // finish, since showMainWindow starts the copies on another thread.
        for (int i = 0; i < 300 && (count(all) < expected || BackupMain.isRunning()); i++) {
            Thread.sleep(100);
        }
        for (String kind : new String[]{"incomdent_monthly", "incomdent_daily", "incomdent_archive_monthly", "incomdent_archive_daily"}) {
            assertEquals(kind, 1, count(kind + DATE + "\\.gz"));
            assertEquals(kind, t.sqlite ? 1 : 0, count(kind + DATE + "\\.zip"));
        }
        // Started again the same day: no new monthly or daily copy; the hot copy of both databases.
        BackupThread.backup.doMonthlyBackup();
        // Hot copies have no monthly or daily part in their names, so they do not match the
        // pattern and count(all) stays at expected.
        BackupThread.backup.doDailyBackup();
        BackupThread.backup.copyDatabase();
        assertEquals(expected, count(all));
        assertEquals(1, count("incomdent" + DATE + "\\.gz"));
        assertEquals(1, count("incomdent_archive" + DATE + "\\.gz"));
    }

    @Test
    public void failedBackupsNeitherEndTheThreadNorStayRunning() throws Exception {
        // A file in place of the folder: every copy fails.
        File notAFolder = new File(t.dir, "plik");
        assertTrue(notAFolder.createNewFile());
        t.prefs.put("backuppath", notAFolder.getPath());
        BackupThread.startThread(SysOptions.getInstance());
        Thread started = BackupThread.thread;
        // Polls for up to 100 × 100 ms = 10 s until the thread is in a timed sleep, the state it
        // reaches once the startup copies have failed.
        for (int i = 0; i < 100 && started.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(100);
        }
        assertEquals("waits for the hot copy", Thread.State.TIMED_WAITING, started.getState());
        assertFalse(BackupMain.isRunning());
        BackupThread.stopThread();
        // isAlive is checked right after stopThread with no wait, so stopThread has to end the
        // thread before it returns.
        assertFalse(started.isAlive());
    }

    private File file(String kind, int i) {
        // Builds names in the same format as real copies, with a fixed 2020 date and the index as
        // seconds. For example, kind "_daily" and i 7 give prefix + "incomdent_daily_2020_01_01
        // 00_00_07.gz".
        return new File(t.dir, String.format("%sincomdent%s_2020_01_01 00_00_%02d.gz", prefix, kind, i));
    }

    /** n old copies, the i-th one i seconds older than the first. */
    private void files(String kind, int n, long age) throws Exception {
        for (int i = 0; i < n; i++) {
            File f = file(kind, i);
            assertTrue(f.createNewFile());
            // Copy 0 is the newest and each higher index is one more second older, so pruning by
            // age removes the highest indices first.
            f.setLastModified(System.currentTimeMillis() - age - i * 1000L);
        }
    }

    @Test
    public void pruningKeepsTheCounts() throws Exception {
        files("", 25, 0);
        files("_archive", 3, 5L * 24 * 3600 * 1000);
        files("_daily", 40, 0);
        files("_monthly", 15, 0);
        BackupMain backup = BackupMain.getInstance(SysOptions.getInstance());
        backup.copyDatabase();
        backup.doDailyBackup();
        backup.doMonthlyBackup();
        assertEquals(21, count("incomdent" + DATE + "\\.gz"));
        assertEquals(1, count("incomdent_archive" + DATE + "\\.gz"));
        assertEquals(32, count("incomdent_daily" + DATE + "\\.gz"));
        assertEquals(13, count("incomdent_monthly" + DATE + "\\.gz"));
        assertTrue(file("", 19).exists());
        assertFalse(file("", 20).exists());
    }
}
