/*
 * Configures the updater's named logger. initLoger sets level ALL and adds a rotating file handler
 * in the program data folder, and getLogger hands the same logger to every caller. The path is
 * fixed at class load, which creates the FoldersController and SysOptions instances.
 */
package caltaren.zabus.utils.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import caltaren.zabus.utils.FoldersController;

public class Log {

    public static final String LOGGER_NAME = "caltaren-update";
    public static final int LOGGER_FILESIZE = 1024*1024;
    public static final int LOGGER_FILE_COUNT = 3;
    public static final String LOGGER_FILE_NAME = "incomdent-update-log.xml";
    public static final String LOGGER_FILEPATH = new File(FoldersController.getInstance().getProgramCommonAppData(), LOGGER_FILE_NAME).getAbsolutePath();
    
    static private Logger logger = Logger.getLogger(LOGGER_NAME);

    
    public static void initLoger() {
        logger.setLevel(Level.ALL);
        try {
            // Without %g in the path and with count 3, the handler appends .0, .1 and .2; each
            // file holds up to 1 MiB, and append mode keeps earlier runs.
            FileHandler fh = new FileHandler(LOGGER_FILEPATH, LOGGER_FILESIZE, LOGGER_FILE_COUNT, true);
            fh.setFormatter(new CaltarenLoggingFormatter());
            logger.addHandler(fh);
        } catch (IOException ex) {
        } catch (SecurityException ex) {
        }
    }

    public static Logger getLogger() {
        return logger;
    }
    public static boolean DEBUG_MODE = true;
}
