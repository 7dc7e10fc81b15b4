package caltaren.zabus.persistence;

import caltaren.incomdent.persistence.MockPersistence;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Settings are kept in the user Preferences node for the package of MockPersistence.
 */
public class SysOptions {
    
    public static final String LOGINS_NODE = "logins";
    public static final String PASSES_NODE = "passes";
    private final static Logger logger = Logger.getLogger(SysOptions.class.getName());
    public final static String DEFAULT_SQLITE_FILENAME = "database.db";

    public static final int DBTYPE_POSGRES = 0;
    public static final int DBTYPE_SQLITE = 1;
    public static final int DBTYPE_DEFAULT = 2;
    
    private static final String KEY_LANG = "lang";
    private static final String KEY_UPGRADE_STATE = "upgradestate";
    private static final String KEY_LOCK_FOR_UPGRADE = "lockforupgrade";
    private static final String KEY_OLD_APPDATA = "appdata";
    private static final String KEY_RANDOMID = "randomid";
   
    private static SysOptions instance;
    private String randomId = null;

    private Preferences localPrefs;

    private Locale lang;

    public static SysOptions getInstance() {
        if (instance == null) {
            instance = new SysOptions();
        }
        return instance;
    }
    
    private SysOptions() {
        localPrefs = Preferences.userNodeForPackage(MockPersistence.class);
    }

    public void flushLocalPrefs() {
        try {
            this.localPrefs.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(SysOptions.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Cached once found; when no lang key is stored it returns null and reads again on the next
     * call.
     */
    public Locale getLang() {
        if (lang == null) {
            String langStr = localPrefs.get(KEY_LANG, null);
            if (langStr == null) {
                lang = null; //No locale
            } else {
                lang = new Locale(langStr);
            }
        }
        return lang;
    }

    public String getUpgradeState() {
        return localPrefs.get(KEY_UPGRADE_STATE, null);
    }

    /**
     * Not flushed here; the Preferences backing store writes it later.
     */
    public void setUpgradeState(String s) {
        localPrefs.put(KEY_UPGRADE_STATE,s);
    }
    
    public boolean getLockForUpgrade() {
        // Defaults to true when the key is missing.
        return localPrefs.getBoolean(KEY_LOCK_FOR_UPGRADE, true);
    }

    public void setUpgradeStateToFinished() {
        this.setUpgradeState("finished");
    }

    public void setUpgradeStateToStart() {
        this.setUpgradeState("start");
    }
    
    /**
     * Writes appdata=true only when the key is absent, so an existing value is kept; flushed at
     * once so it survives an early exit of the updater.
     */
    public void fixOldAppData() {
        boolean exists = localPrefs.get(KEY_OLD_APPDATA, null) != null;
        if( exists == false ) {
            localPrefs.putBoolean(KEY_OLD_APPDATA,true);
            flushLocalPrefs();
        }
    }

    public boolean getOldAppData() {
        return localPrefs.getBoolean(KEY_OLD_APPDATA,true);
    }

    /**
     * Per-user only when appdata is explicitly false; a missing key means common app data.
     */
    public boolean isAppDataPerUser() {
        return this.getOldAppData()==false;
    }
    
    
    /**
     * Cached after the first non-null read; a missing id is looked up again on every call.
     */
    public String getRandomId() {
        if( randomId == null ) {
            randomId = localPrefs.get(KEY_RANDOMID,null);
        }
        return randomId;
    }

}
