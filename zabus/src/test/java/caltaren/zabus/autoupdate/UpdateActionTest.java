/*
 * Runs UpdateAction.downloadUpdate against a local HTTP server that serves a temp folder. Each
 * test writes that folder's update.properties to set the offered version. setUp removes the copies
 * a download leaves in the program temp folder and under target, then starts the server on a free
 * port. The VersionChecker subclass puts that port into the download URL after init. The tests
 * cover a newer version being fetched and staged, an equal version being ignored, and a missing
 * server file stopping the update without touching the updater file or Main.afterUpdate.
 */
package caltaren.zabus.autoupdate;

import caltaren.zabus.Main;
import caltaren.zabus.TestDb;
import caltaren.zabus.persistence.SysOptions;
import caltaren.zabus.utils.FoldersController;
import caltaren.zabus.view.Gui;
import caltaren.zabus.view.ZabusControler;
import caltaren.zabus.view.zabusView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import updateserver.UpdateServer;

import static org.junit.Assert.*;

/**
 * "Sprawdź aktualizacje" against the update server stand-in: a newer version is downloaded to the
 * temp folder, the updater files are replaced and the updater is set to run at exit.
 */
public class UpdateActionTest {

    private File folder;
    private File temp;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        SysOptions.getInstance().makeRandomId();
        // The served files match the entries listed in update.properties: a.txt, lib/b.txt and the
        // updater file under target.
        folder = Files.createTempDirectory("updsrv").toFile();
        new File(folder, "lib").mkdirs();
        new File(folder, "target").mkdirs();
        write(new File(folder, "a.txt"), "A");
        write(new File(folder, "lib/b.txt"), "B");
        write(new File(folder, "target/upd-test.txt"), "U");
        temp = new File(FoldersController.getInstance().getProgramTemp());
        // Leftovers from an earlier run would make the exists and content checks in the tests pass
        // or fail for the wrong reason.
        for (String name : new String[]{"a.txt.tmp", "lib/b.txt.tmp", "update.properties"}) {
            new File(temp, name).delete();
        }
        new File("target/upd-test.txt").delete();
        // Main.afterUpdate is static and outlives a test, so it is reset both here and in
        // tearDown.
        Main.afterUpdate = false;
        // Port 0 lets the system choose a free port; download reads the real port back through
        // server.getAddress.
        server = UpdateServer.start(0, folder);
    }

    @After
    public void tearDown() {
        server.stop(0);
        Main.afterUpdate = false;
    }

    private boolean download(String version) throws Exception {
        // the updater file's relative name keeps it in this module's target folder
        write(new File(folder, "update.properties"), "version=" + version
                + "\nfile1=a.txt\nlin2=lib/b.txt\nwin3=c.txt\nupdaterFile1=target/upd-test.txt\n");
        VersionChecker vc = new VersionChecker() {
            @Override
            public boolean init() {
                boolean ok = super.init();
                // The replacement has to follow super.init, which fills downloadUrl with port
                // 8765; the port the server actually got is put in its place.
                downloadUrl = downloadUrl.replace("localhost:8765", "localhost:" + server.getAddress().getPort());
                return ok;
            }
        };
        return UpdateAction.downloadUpdate(vc);
    }

    @Test
    public void downloadsANewerVersion() throws Exception {
        assertTrue(download("99.0"));
        assertTrue(Main.afterUpdate);
        assertEquals("A", read(new File(temp, "a.txt.tmp")));
        assertEquals("B", read(new File(temp, "lib/b.txt.tmp")));
        assertFalse(new File(temp, "c.txt.tmp").exists());
        assertTrue(read(new File(temp, "update.properties")).contains("version=99.0"));
        assertEquals("U", read(new File("target/upd-test.txt")));
        // The server's log records the client's version as 9.2. noNewerVersionDownloadsNothing
        // therefore offers 9.2, which is not newer.
        assertTrue(read(new File(folder, "potwierdzenia.log")).contains("app_ver:9.2"));
    }

    @Test
    public void noNewerVersionDownloadsNothing() throws Exception {
        assertFalse(download("9.2"));
        assertFalse(Main.afterUpdate);
        assertFalse(new File(temp, "a.txt.tmp").exists());
        assertFalse(new File("target/upd-test.txt").exists());
        assertFalse(new File(folder, "potwierdzenia.log").exists());
    }

    @Test
    public void failedDownloadStopsTheUpdate() throws Exception {
        // The main window, where the program shows the error.
        TestDb t = new TestDb("sqlite");
        // A SQLite database is installed before the main window is built.
        t.db.installDatabase();
        zabusView view = Gui.edt(zabusView::new);
        // The window is planted in the controller's private view field so the program has a window
        // for its error without showMainWindow. The finally block clears the field so later tests
        // see no window.
        Field field = ZabusControler.class.getDeclaredField("view");
        field.setAccessible(true);
        field.set(ZabusControler.getInstance(), view);
        try {
            write(new File("target/upd-test.txt"), "old");
            // With a.txt gone from the server, one of the listed files cannot be downloaded.
            new File(folder, "a.txt").delete();
            assertFalse(download("99.0"));
            assertFalse(Main.afterUpdate);
            assertEquals("the updater is kept", "old", read(new File("target/upd-test.txt")));
        } finally {
            view.dispose();
            field.set(ZabusControler.getInstance(), null);
            t.close();
        }
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes("UTF-8"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
