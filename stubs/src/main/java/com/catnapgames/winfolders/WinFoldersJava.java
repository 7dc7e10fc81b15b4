package com.catnapgames.winfolders;

/**
 * Stand-in for the native WinFoldersJava library (Windows special folders through JNI), which no
 * registry serves. It answers from the environment variables Windows sets for the same folders.
 */
public class WinFoldersJava {

    public static final int CSIDL_APPDATA = 0x1A;
    public static final int CSIDL_COMMON_APPDATA = 0x23;

    public static String getSpecialFolderPath(int csidl) {
        String dir = System.getenv(csidl == CSIDL_COMMON_APPDATA ? "ProgramData" : "APPDATA");
        return dir != null ? dir : System.getProperty("user.home");
    }
}
