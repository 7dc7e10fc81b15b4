/*
 * Tests the updater end to end, and the upgrade lock against a second process. The first test
 * stores a random id in the shared Preferences and builds update.jar from the compiled classes
 * plus an incomdent.jar whose only class is Started. It seeds the temp folder with
 * update.properties and .tmp files, holds the instance lock, and runs update.Main as a child JVM
 * in the program folder. It then checks that nothing is installed while the lock is held, that
 * each allowed file lands, that the state reads finished, and that the program starts again. The
 * second test has Holder take the upgrade lock in another JVM and expects tryLock to fail.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import caltaren.incomdent.persistence.MockPersistence;
import caltaren.zabus.utils.FoldersController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The updater started from the program folder waits for the running program, installs the
 * downloaded files and starts the program again.
 */
public class MainTest {

    /** Stands for incomdent.jar: leaves a mark in its working folder. */
    public static class Started {
        public static void main(String[] args) throws Exception {
            // The path is relative, so the mark lands in the folder the program is started in; the
            // test looks for it in prog.
            Files.write(new File("started").toPath(), new byte[0]);
        }
    }

    @Test
    public void installsAfterTheProgramEndsAndRestartsIt() throws Exception {
        Preferences prefs = Preferences.userNodeForPackage(MockPersistence.class);
        // Main returns at once without a random id, and "test1" also names the lock file held
        // below, so the id is flushed before the child JVM reads it.
        prefs.put("randomid", "test1");
        // Clearing the state makes a later "finished" prove that this run stored it.
        prefs.remove("upgradestate");
        prefs.flush();

        // The program folder on another file system than the temp folder, where there is one.
        File shm = new File("/dev/shm");
        // When /dev/shm exists, Files.move must copy across file systems instead of renaming.
        File prog = (shm.isDirectory() ? Files.createTempDirectory(shm.toPath(), "prog") : Files.createTempDirectory("prog")).toFile();
        File classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // With a null main class every class file goes in; with Started only its class goes in,
        // and the manifest names it as Main-Class.
        jar(new File(prog, "update.jar"), classes.toPath(), null);
        jar(new File(prog, "incomdent.jar"), new File(Started.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath(), Started.class);

        File temp = new File(FoldersController.getInstance().getProgramTemp());
        new File(temp, "lib").mkdirs();
        // lin1 matches the OS tag only on Linux, file2 goes into a subfolder, file3 leads out of
        // the temp folder, and version has neither prefix, so it is ignored.
        write(new File(temp, "update.properties"), "lin1=a.txt\nfile2=lib/b.txt\nfile3=../out.txt\nversion=9.9\n");
        write(new File(temp, "a.txt.tmp"), "A");
        write(new File(temp, "lib/b.txt.tmp"), "B");
        write(new File(temp, "../out.txt.tmp"), "X");

        JustOneLock running = new JustOneLock("test1");
        // While this process holds incomdent_test1.lock, the updater's isAppActive sees it held
        // and keeps polling.
        assertTrue(running.isOonlyThisInstance());

        // The same user.home and tmpdir make the child find the same Preferences and folders.
        Process updater = new ProcessBuilder("java", "-Duser.home=" + System.getProperty("user.home"),
                "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"),
                "-cp", new File(prog, "update.jar") + File.pathSeparator + System.getProperty("java.class.path"),
                "update.Main").directory(prog).inheritIO().start();
        try {
            // Three seconds spans several of the updater's one-second polls.
            Thread.sleep(3000);
            assertFalse("installed while the program runs", new File(prog, "a.txt").exists());
            running.closeLock();
            assertTrue(updater.waitFor(60, TimeUnit.SECONDS));
        } finally {
            updater.destroyForcibly();
        }
        assertEquals("A", read(new File(prog, "a.txt")));
        assertEquals("B", read(new File(prog, "lib/b.txt")));
        assertFalse(new File(prog.getParentFile(), "out.txt").exists());
        assertTrue("a name leading out is left", new File(temp, "../out.txt.tmp").exists());
        File stored = new File(System.getProperty("user.home"), ".java/.userPrefs/caltaren/incomdent/persistence/prefs.xml");
        assertTrue(read(stored).contains("key=\"upgradestate\" value=\"finished\""));
        // Up to 50 × 200 ms = 10 s, since the restarted program runs on its own.
        for (int i = 0; i < 50 && !new File(prog, "started").exists(); i++) {
            Thread.sleep(200);
        }
        assertTrue("incomdent.jar started", new File(prog, "started").exists());
    }

    /** Another program holding the upgrade lock, with its id in the file, until its input ends. */
    public static class Holder {
        public static void main(String[] args) throws Exception {
            // lock() blocks until the lock is granted, and the lock is held until input ends or
            // the process is destroyed.
            try (FileChannel channel = new RandomAccessFile(args[0], "rw").getChannel(); FileLock lock = channel.lock()) {
                channel.write(ByteBuffer.wrap("other".getBytes(StandardCharsets.UTF_8)));
                // Printed after the write, so the test's readLine returns only once the lock is
                // held and the file holds "other".
                System.out.println("locked");
                System.in.read();
            }
        }
    }

    @Test
    public void upgradeLockHeldByAnotherProgramIsLeftAlone() throws Exception {
        File file = new File(FoldersController.getInstance().getLockDir(), "incomdent_upgrade.lock");
        file.delete();
        Process other = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Holder.class.getName(),
                file.getPath()).start();
        try {
            assertEquals("locked", new BufferedReader(new InputStreamReader(other.getInputStream())).readLine());
            // Clearing the cached instance makes getInstance build one for "test2".
            JustOneLockGlobalForUpgrade.instance = null;
            assertFalse(JustOneLockGlobalForUpgrade.getInstance("test2").tryLock());
            // The failed attempt left the other program's content unchanged.
            assertEquals("other", read(file));
        } finally {
            other.destroy();
        }
    }

    private static void jar(File jar, Path classes, Class<?> main) throws Exception {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (main != null) {
            mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main.getName());
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
                Stream<Path> files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = classes.relativize(p).toString().replace(File.separatorChar, '/');
                // Matches the class's path inside the folder, e.g. update.MainTest$Started gives
                // update/MainTest$Started.class.
                if (main == null || name.equals(main.getName().replace('.', '/') + ".class")) {
                    out.putNextEntry(new JarEntry(name));
                    Files.copy(p, out);
                }
            }
        }
    }

    private static void write(File f, String text) throws Exception {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File f) throws Exception {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
