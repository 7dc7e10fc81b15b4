package caltaren.zabus.autoupdate;

import caltaren.zabus.utils.FoldersController;
import caltaren.zabus.utils.logging.Log;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

/**
 * At exit after an update: starts the updater, which waits for this program to end, installs the
 * downloaded files and starts the program again.
 */
public class UpdateFileThread {

    public static void updateFiles() throws IOException {
        File dir = new File(FoldersController.getInstance().getProgramPath());
        Log.getLogger().log(Level.INFO, "Uruchomienie aktualizatora w " + dir);
        new ProcessBuilder("java", "-jar", "update.jar").directory(dir).start();
    }
}
