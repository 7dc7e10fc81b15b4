/*
 * Checks a remote server for a newer release of the application, downloads that release's files
 * into the program temp folder and moves the updater files into place. init derives the serial and
 * loads the bundled properties (downloadurl, version, databaseversion, updatefile), which every
 * later request URL depends on. checkVersion reads the remote properties and fills the files and
 * updaterFiles lists that update later consumes, so the calls must run as init, checkVersion,
 * update. Every request URL is built by formatting downloadUrl with the serial, a file name and a
 * Base64 block of install and environment details that is built once per instance.
 * getLicenseExpireDate reads either an expiry date or a lock marker from the same server.
 */
package caltaren.zabus.autoupdate;

import caltaren.zabus.enums.NotifyErrorType;
import caltaren.zabus.persistence.SysOptions;
import caltaren.zabus.reminder.enums.ErrorType;
import caltaren.zabus.utils.Base64;
import caltaren.zabus.utils.FoldersController;
import caltaren.zabus.utils.SoftwareVersion;
import caltaren.zabus.utils.logging.Log;
import caltaren.zabus.view.ZabusControler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VersionChecker {

    protected final static Logger logger = Log.getLogger();
    /**
     * Used as a String.format pattern by getUrlString, which passes the serial, a file name and
     * the encoded request info in that order.
     */
    protected String downloadUrl;
    /**
     * Filled by checkVersion with the remote values whose keys start with the OS prefix or "file";
     * entries are only appended, so a second checkVersion call on the same instance adds every
     * name again.
     */
    protected List<String> files;
    /**
     * Remote values whose keys start with "updaterFile"; update downloads them and updateUpdater
     * then moves them from the temp folder into the program folder.
     */
    protected List<String> updaterFiles;
    /**
     * Stays null until init succeeds; checkVersion returns false while it is null.
     */
    protected String calcSerial;
    /**
     * Pattern that the first line of the license response must match exactly, a four-digit year
     * followed by month, day and a 24-hour time.
     */
    protected DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    protected Properties local;
    protected SerialHashGenerator hashGen;
    /**
     * Built on first use by getPropsForRequest and then reused by every later URL of this
     * instance.
     */
    private String propsForRequest = null;

    public VersionChecker() {
        files = new ArrayList<String>();
        updaterFiles = new ArrayList<String>();

        hashGen = new SerialHashGenerator();
    }

    /**
     * Returns false only when no serial could be derived; the bundled properties are loaded only
     * after that check passes.
     */
    public boolean init() {
        calcSerial = hashGen.getCalcSerial();
        if (calcSerial == null) {
            return false;
        }

        local = getLocalVersionProperties();
        downloadUrl = local.getProperty("downloadurl");
        return true;
    }

    /**
     * Returns the finished ASCII URL for pFilename, or null when formatting or parsing fails;
     * callers pass that null straight on to new URL or to downloadFile.
     */
    private String getUrlString(String pFilename) {
        String urlString;
        urlString = String.format(downloadUrl, calcSerial, pFilename, getPropsForRequest());
        try {
            // The '+' of the Base64 request info is kept, not decoded to a space.
            urlString = URLDecoder.decode(urlString.replace("+", "%2B"), "UTF-8");
            URL url = new URL(urlString);
            // The component constructor re-quotes characters that are illegal in each part, e.g. a
            // space in a file name becomes "%20", and toASCIIString also escapes any non-ASCII
            // characters.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            return uri.toASCIIString();
        } catch (UnsupportedEncodingException ex) {
            logger.log(Level.SEVERE, "Incorrect URL format", ex);
            ex.printStackTrace();
        } catch (URISyntaxException ex) {
            logger.log(Level.SEVERE, "Incorrect URL format", ex);
        } catch (MalformedURLException ex) {
            logger.log(Level.SEVERE, "Incorrect URL format", ex);
        }
        return null;
    }

    /**
     * Needs local to be loaded, so it only works after init; a missing or non-numeric
     * databaseversion makes Integer.parseInt throw here.
     */
    private String getPropsForRequest() {
        if (propsForRequest == null) {
            // Lines are "key:value" pairs joined by "\n", starting with the install id from the
            // system options.
            propsForRequest = "insId:" + ZabusControler.getSysOptions().getRandomId();
            propsForRequest += "\napp_ver:" + SoftwareVersion.fromString(local.getProperty("version"));
            propsForRequest += "\ndb_ver:" + Integer.parseInt(local.getProperty("databaseversion"));
            propsForRequest += "\nos_ver:" + System.getProperty("os.name", "")
                    + " " + System.getProperty("os.version", "")
                    + " " + System.getProperty("os.arch")
                    + " (" + System.getProperty("sun.arch.data.model") + ")";
            // A database type of 1 is reported as sqlite and any other value as postgresql.
            propsForRequest += "\ndb_type:" + ((ZabusControler.getSysOptions().getDbType() == 1) ? "sqlite" : "postgresql");
            propsForRequest += "\njava_ver:" + System.getProperty("java.vendor", "")
                    + " " + System.getProperty("java.version", "")
                    + ", " + System.getProperty("java.vm.name", "")
                    + " " + System.getProperty("java.vm.version", "")
                    + ", " + System.getProperty("java.runtime.name", "")
                    + " " + System.getProperty("java.runtime.version", "");
            Base64 base64 = new Base64();
            // getBytes uses the platform default charset, so non-ASCII text in the system
            // properties is encoded with that charset before Base64.
            propsForRequest = base64.encode(propsForRequest.getBytes());
        }
        return propsForRequest;
    }

    /**
     * Opening and closing the confirmation URL is the whole request; the response body is never
     * read, and a failure is reported without changing the result of update.
     */
    private void sendUpdateComplete() {
        try {
            new URL(getUrlString("potwierdzenie")).openStream().close();
        } catch (MalformedURLException ex) {
            logger.log(Level.SEVERE, "Incorrect URL format", ex);
            ZabusControler.getInstance().getZabusView().addNotifyMessage(new Date(), ex, NotifyErrorType.UpdateError, ErrorType.UpdateError);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Incorrect request to server", ex);
            ZabusControler.getInstance().getZabusView().addNotifyMessage(new Date(), ex, NotifyErrorType.UpdateError, ErrorType.UpdateError);
        }
    }

    /**
     * Returns true only when the remote version is strictly greater than the bundled one, but it
     * fills files and updaterFiles whichever way the comparison goes.
     */
    public boolean checkVersion() {
        if (calcSerial == null) {
            return false;
        }
        Properties remote = null;
        try {
            // Any failure while fetching ends the check with false through the null test below.
            remote = getRemoteVersionNumber(getUrlString(local.getProperty("updatefile")));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to read remote version number", e);
        }
        if (remote == null) {
            return false;
        }

        String localVersion = local.getProperty("version");
        String remoteVersion = remote.getProperty("version");


        // Download new version file
        downloadFile(getUrlString(local.getProperty("updatefile")), new File(FoldersController.getInstance().getProgramTemp(), "update.properties").getAbsolutePath());

        String os;
        // Any OS whose name does not contain "WINDOWS" in any case, macOS included, takes the
        // "lin" keys.
        if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == -1) {
            os = "lin";
        } else {
            os = "win";
        }

        Enumeration keys = remote.keys();
        String key = null;
        // Example: on Linux the keys "lin1" and "file2" go to files, "updaterFile1" goes to
        // updaterFiles, and "win1" and "version" are skipped. Properties is a hashtable, so the
        // order of the lists does not follow the key names.
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            if (key.startsWith(os) || key.startsWith("file")) {
                files.add(remote.getProperty(key));
            } else if (key.startsWith("updaterFile")) {
                updaterFiles.add(remote.getProperty(key));
            }

        }


        // A version string that SoftwareVersion rejects with NumberFormatException is logged and
        // treated as "no update".
        try {
            // update should be performed
            if (SoftwareVersion.fromString(remoteVersion).compareTo(SoftwareVersion.fromString(localVersion)) > 0) {
                logger.log(Level.INFO, "Exists new version of this application: " + remoteVersion + " (current local version is " + localVersion + "). Application should be updated.");
                return true;
            }
        } catch (NumberFormatException nfe) {
            logger.log(Level.SEVERE, "Incorrect format version number", nfe);
        }
        //none differences found in version file, no need to update
        return false;
    }

    /**
     * Returns the parsed expiry date, or null both when the server answers "Locked" and when any
     * read or parse fails.
     */
    public Date getLicenseExpireDate() {
        try {
            InputStream is = new URL(getUrlString("data")).openStream();
            BufferedReader bf = new BufferedReader(new InputStreamReader(is));
            // Only the first line of the response is used.
            String line = bf.readLine();
            String infoDate = "Expire license date: " + line;
            if ("Locked".equals(line)) {
                // The suffix check keeps repeated "Locked" answers from appending "locked" more
                // than once.
                if (!SysOptions.getInstance().getSerialNumber().endsWith("locked")) {
                    SysOptions.getInstance().setSerialNumber(SysOptions.getInstance().getSerialNumber() + "locked");
                }
                logger.log(Level.INFO, infoDate);
                return null;
            }
            logger.log(Level.INFO, infoDate);
            return dateFormat.parse(line);

        } catch (ParseException ex) {
            logger.log(Level.SEVERE, "Incorrect date format", ex);
            if (ZabusControler.getInstance().getZabusView() != null) {
                ZabusControler.getInstance().getZabusView().addNotifyMessage(new Date(), ex, NotifyErrorType.UpdateError, ErrorType.UpdateError);
            }
        } catch (MalformedURLException ex) {
            logger.log(Level.SEVERE, "Incorrect URL address", ex);
            if (ZabusControler.getInstance().getZabusView() != null) {
                ZabusControler.getInstance().getZabusView().addNotifyMessage(new Date(), ex, NotifyErrorType.UpdateError, ErrorType.UpdateError);
            }
        } catch (UnknownHostException ex) {
            logger.log(Level.SEVERE, "Service ia unavailable", ex);
            if (ZabusControler.getInstance().getZabusView() != null) {
                ZabusControler.getInstance().getZabusView().addNotifyMessage(new Date(), ex, NotifyErrorType.UpdateError, ErrorType.UpdateError);
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Service ia unavailable", ex);
            if (ZabusControler.getInstance().getZabusView() != null) {
                ZabusControler.getInstance().getZabusView().addNotifyMessage(new Date(), ex, NotifyErrorType.UpdateError, ErrorType.UpdateError);
            }
        }
        return null;
    }

    /**
     * Reads the properties file bundled on the classpath beside this class; returns null after
     * logging and notifying the view when loading fails.
     */
    public static Properties getLocalVersionProperties() {
        Properties props = new Properties();
        try {
            InputStream is = VersionChecker.class.getResourceAsStream("/caltaren/zabus/autoupdate/zabus.properties");
            props.load(is);
            is.close();
            return props;
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error during read local properties", ex);
            ZabusControler.getInstance().getZabusView().addNotifyMessage(new Date(), ex, NotifyErrorType.UpdateError, ErrorType.UpdateError);
            return null;
        }
    }

    /**
     *
     * @param pUrl
     * @return remote version properties, or null if they cannot be read
     */
    public Properties getRemoteVersionNumber(String pUrl) {

        Properties props = new Properties();
        InputStream is = null;
        try {
            is = new URL(pUrl).openStream();
            props.load(is);
            is.close();

            return props;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error during read remote properties", ex);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Falls back to version 1 when the bundled file cannot be read.
     */
    public static int getDatabaseVersionNumber() {
        Properties props = new Properties();
        try {
            InputStream is = VersionChecker.class.getResourceAsStream("/caltaren/zabus/autoupdate/zabus.properties");
            props.load(is);
            is.close();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error during read database version", ex);
            ZabusControler.getInstance().getZabusView().addNotifyMessage(new Date(), ex, NotifyErrorType.UpdateError, ErrorType.UpdateError);
            return 1;
        }
        return Integer.parseInt(props.getProperty("databaseversion"));
    }

    /**
     * Returns null when the bundled file cannot be read.
     */
    public static SoftwareVersion getSoftwareVersionNumber() {
        Properties props = new Properties();
        try {
            InputStream is = VersionChecker.class.getResourceAsStream("/caltaren/zabus/autoupdate/zabus.properties");
            props.load(is);
            is.close();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error during read database version", ex);
            ZabusControler.getInstance().getZabusView().addNotifyMessage(new Date(), ex, NotifyErrorType.UpdateError, ErrorType.UpdateError);
            return null;
        }
        return SoftwareVersion.fromString(props.getProperty("version"));
    }

    /**
     * @return false when the file could not be downloaded; the error is logged and shown
     */
    protected boolean downloadFile(String pSrc, String pDst) {
        // Callers here always pass absolute paths, so getParentFile has a value and missing
        // folders are created before the output stream opens.
        new File(pDst).getParentFile().mkdirs();
        // try-with-resources closes both streams on every path, including a failed read.
        try (InputStream is = new URL(pSrc).openStream(); OutputStream os = new FileOutputStream(pDst)) {
            byte[] buf = new byte[8192];
            int c = 0;
            // Copies in 8192-byte chunks until read returns -1 at end of stream.
            while (c > -1) {
                c = is.read(buf);
                if (c > -1) {
                    os.write(buf, 0, c);
                }
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error getting update.properties file", ex);
            ZabusControler.getInstance().getZabusView().addNotifyMessage(new Date(), ex, NotifyErrorType.UpdateError, ErrorType.UpdateError);
            return false;
        }
    }

    /**
     * @return true when every file was downloaded and the updater files replaced; a failed download
     * stops the update before any file is replaced
     */
    public boolean update() {
        try {
            // download files to temp dir
            String downloadPath = "Download files to temp directory: " + FoldersController.getInstance().getProgramTemp();
            logger.log(Level.INFO, downloadPath);
            logger.log(Level.INFO, "Files to download: " + files.size());

            // Each name is saved as "<name>.tmp" in the temp folder; only updaterFiles are moved
            // into place by this class, and these downloads stay in the temp folder.
            for (int i = 0; i < files.size(); i++) {
                logger.log(Level.INFO, "Download file: " + files.get(i));
                // Names whose canonical path leaves the temp folder, such as "../x", are skipped,
                // and the loop carries on with the next one.
                if (!isInsideFolder(FoldersController.getInstance().getProgramTemp(), files.get(i) + ".tmp")) {
                    logger.log(Level.WARNING, "Skipping file outside of target directory: {0}", files.get(i));
                    continue;
                }
                // The first failed download returns false before updateUpdater runs, so no program
                // file has been replaced at that point.
                if (!downloadFile(getUrlString(files.get(i)), new File(FoldersController.getInstance().getProgramTemp(), files.get(i) + ".tmp").getAbsolutePath())) {
                    return false;
                }
            }

            logger.log(Level.INFO, downloadPath);
            logger.log(Level.INFO, "Updater files to download: " + updaterFiles.size());

            for (int i = 0; i < updaterFiles.size(); i++) {
                logger.log(Level.INFO, "Download file: " + updaterFiles.get(i));
                if (!isInsideFolder(FoldersController.getInstance().getProgramTemp(), updaterFiles.get(i) + ".tmp")) {
                    logger.log(Level.WARNING, "Skipping file outside of target directory: {0}", updaterFiles.get(i));
                    continue;
                }
                if (!downloadFile(getUrlString(updaterFiles.get(i)), new File(FoldersController.getInstance().getProgramTemp(), updaterFiles.get(i) + ".tmp").getAbsolutePath())) {
                    return false;
                }
            }

            logger.log(Level.INFO, "Updating updater ....");
            updateUpdater();
            logger.log(Level.INFO, "Updating updater - FINISHED");

            // The confirmation is sent only after every download has succeeded and the updater
            // swap has run.
            sendUpdateComplete();
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            ZabusControler.getInstance().getZabusView().addNotifyMessage(new Date(), ex, NotifyErrorType.UpdateError, ErrorType.UpdateError);
            return false;
        }
    }

    /**
     * Replaces each updater file with its ".tmp" copy; failures are logged only, so update still
     * returns true afterwards.
     */
    public void updateUpdater() {
        try {
            for (String file : updaterFiles) {
                File newFile = new File(FoldersController.getInstance().getProgramTemp(), file + ".tmp");
                // The target folder is the working directory, except on macOS where the program
                // path is used.
                String path = ".";
                if (FoldersController.getInstance().isOSX()) {
                    path = FoldersController.getInstance().getProgramPath();
                }
                File oldFile = new File(new File(path).getCanonicalPath(), file);
                // Both the temp source and the target must resolve inside their own folders,
                // otherwise the name is skipped.
                if (!isInsideFolder(FoldersController.getInstance().getProgramTemp(), file + ".tmp")
                        || !isInsideFolder(new File(path).getCanonicalPath(), file)) {
                    logger.log(Level.WARNING, "Skipping file outside of target directory: {0}", file);
                    continue;
                }
                // The old file is deleted before renaming because File.renameTo may not replace an
                // existing target on some platforms.
                boolean deleted = oldFile.delete();
                boolean renamed = newFile.renameTo(oldFile);
                logger.log(Level.INFO, "Updater: File " + file + " updated. File is deleted[" + deleted + "] and renemed[" + renamed + "].");
                if (deleted == false) {
                    logger.log(Level.INFO, "Delete file problem: {0}", oldFile.getAbsolutePath());
                    FoldersController.logPermissions(logger, oldFile);
                }
                if (renamed == false) {
                    logger.log(Level.INFO, "Rename file problem: {0} to {1}", new Object[]{newFile.getAbsoluteFile(), oldFile.getAbsolutePath()});
                    FoldersController.logPermissions(logger, newFile);
                    FoldersController.logPermissions(logger, oldFile);
                }
            }
        } catch (IOException ioEx) {
            logger.log(Level.INFO, "Error during updating updater files", ioEx);
        }
    }

    /**
     * Returns true only when base/name canonicalizes to a path strictly below base, with ".."
     * segments and symbolic links resolved.
     */
    private static boolean isInsideFolder(String base, String name) throws IOException {
        String basePath = new File(base, ".").getCanonicalPath();
        String filePath = new File(base, name).getCanonicalPath();
        // Adding a trailing separator stops a sibling folder from matching: for base "/opt/tmp",
        // "/opt/tmpx/a" fails, and "/opt/tmp/a.tmp" passes. A root base already ends in a
        // separator.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Runs the whole sequence without checking any result, so update runs even when checkVersion
     * found no newer version.
     */
    public static void main(String[] args) {
        VersionChecker vc = new VersionChecker();
        vc.init();
        vc.checkVersion();
        vc.getLicenseExpireDate();
        vc.update();
    }
}
