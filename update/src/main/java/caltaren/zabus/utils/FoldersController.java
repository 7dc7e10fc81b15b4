/*
 * Works out the program's folders. The data root is chosen by operating system and by the per-user
 * flag from SysOptions, with the incomdent folder beneath it holding photos, bkp and temp
 * subfolders; there is also a lock folder and the folder of the running code. One lazily created
 * instance reads the flag once. On Windows the constructor loads the native WinFoldersJava library
 * that the special-folder lookups call, and other systems use the home folder. It also checks for
 * pg_dump and logs file permissions.
 */
package caltaren.zabus.utils;

import caltaren.zabus.persistence.SysOptions;
import com.catnapgames.winfolders.WinFoldersJava;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import update.JarLoader;
import update.RunZabus;

public class FoldersController {

    private static FoldersController instance = null;
    private final boolean perUser;

    private FoldersController() {
        SysOptions sysOpt = SysOptions.getInstance();
        // Read once here, so a later fixOldAppData does not move the folders this instance
        // returns.
        perUser = sysOpt.isAppDataPerUser();
        if (isWindows()) {
            // native library matching the JVM bitness
            String platform = System.getProperty("sun.arch.data.model").contains("64") ? "_x64" : "";
            // A 64-bit JVM gives WinFoldersJava_x64-1.1.dll, any other WinFoldersJava-1.1.dll.
            String libName = "WinFoldersJava" + platform + "-1.1.dll";
            JarLoader.loadLib(libName);
        }
    }

    public static FoldersController getInstance() {
        if (instance == null) {
            instance = new FoldersController();
        }
        return instance;

    }

    private String getCommonAppData() {
        if (isWindows()) {
            return WinFoldersJava.getSpecialFolderPath(WinFoldersJava.CSIDL_COMMON_APPDATA);
        } else {
            // Outside Windows, common and user data both give user.home, so the per-user flag
            // changes nothing there.
            return System.getProperty("user.home");
        }
    }

    public String getUserAppData() {
        if (isWindows()) {
            return WinFoldersJava.getSpecialFolderPath(WinFoldersJava.CSIDL_APPDATA);
        } else {
            return System.getProperty("user.home");
        }
    }

    public String getAppData() {
        if (perUser) {
            return getUserAppData();
        } else {
            return getCommonAppData();
        }
    }

    public String getProgramCommonAppData() {
        if (isWindows()) {
            // Windows gives an incomdent folder inside the chosen AppData folder, while Linux
            // gives ~/.incomdent, a hidden folder.
            return new File(getAppData(), "incomdent").getAbsolutePath();
        } else {
            return new File(getAppData(), ".incomdent").getAbsolutePath();
        }
    }

    public String getDefaultPhotosFolder() {
        return new File(getProgramCommonAppData(), "photos").getAbsolutePath();
    }

    public String getDefaultBackupFolder() {
        return new File(getProgramCommonAppData(), "bkp").getAbsolutePath();
    }

    public String getProgramTemp() {
        return new File(getProgramCommonAppData(), "temp").getAbsolutePath();
    }

    private boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
    }

    public boolean isOSX() {
        String os = System.getProperty("os.name");
        return os.contains("OS X");
    }

    public String getOSXPRogramToOpen() {
        File f = new File(getProgramPath());
        // Walks up the parent folders, printing each, until one ends in .app, the bundle path
        // handed to open.
        while (!f.toString().endsWith(".app")) {
            System.out.println(f.toString());
            f = new File(f.getParent());
        }
        return f.toString();
    }

    public String getProgramPath() {
        String ret = ".";
        try {
            // The code source of RunZabus is the jar or class folder it was loaded from, and
            // getParent gives its folder, e.g. /opt/x/u.jar gives /opt/x; on a URI error "." is
            // kept.
            File file = new File(RunZabus.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            ret = file.getParent();
        } catch (URISyntaxException ex) {
            System.out.println(ex.getMessage());
        }
        return ret;
    }
    
    public String getLockDir() {

        String ret;
        if (isWindows()) {
            // Windows uses the common data folder even in per-user mode and other systems use the
            // temp folder, so every user of the machine meets the same lock folder.
            ret = getCommonAppData();
        } else {
            ret = System.getProperty("java.io.tmpdir");
        }
        File dir = new File(ret, "incomdent/");
        if (!dir.exists()) {
            dir.mkdirs();
            // Only on first creation is the folder made writable for all users, so instances run
            // by other users can also create their lock files there.
            dir.setWritable(true, false);
        }
        return dir.getAbsolutePath();
    }

    /**
     * @return true when a pg_dump program on the PATH runs and ends without error
     */
    public boolean pgDumpAvail() {
        try {
            // Output is merged and discarded, so the child never blocks on a full pipe.
            Process p = new ProcessBuilder("pg_dump", "--version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // exitValue runs only when waitFor saw the process end within 10 seconds; a timeout, a
            // missing program or an interrupt gives false.
            return p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (IOException | InterruptedException ex) {
            return false;
        }
    }

    /**
     * Logs whether the file and its folder exist and may be read and written.
     */
    public static void logPermissions(Logger logger, File file) {
        // getAbsoluteFile gives a relative name such as x.db a parent folder; dir is null only for
        // a root path.
        File dir = file.getAbsoluteFile().getParentFile();
        logger.log(Level.INFO, "{0}: exists={1} read={2} write={3}; folder exists={4} write={5}",
                new Object[]{file.getAbsolutePath(), file.exists(), file.canRead(), file.canWrite(),
                    dir != null && dir.exists(), dir != null && dir.canWrite()});
    }
}
