/*
 * Resolves the same data, photo, backup, temp and program folders as FoldersController, as a
 * separate lazily created instance in this package. The per-user flag is read once from
 * SysOptions. On Windows the constructor loads the WinFoldersJava library from lib under the
 * working directory, and other systems build paths from the home folder.
 */
package update;

import caltaren.zabus.persistence.SysOptions;
import com.catnapgames.winfolders.WinFoldersJava;

import java.io.File;
import java.net.URISyntaxException;

public class WinFoldersController {
     
	private static WinFoldersController instance = null;
	private final boolean perUser;
	
	private WinFoldersController() {
		SysOptions sysOpt = SysOptions.getInstance();
		this.perUser = sysOpt.isAppDataPerUser();
		if( this.isWindows() ) {			
			String platform = System.getProperty( "sun.arch.data.model" ).contains( "64" ) ? "_x64" : "";
			// System.load needs an absolute path, so on a 64-bit JVM
			// .\lib\WinFoldersJava_x64-1.1.dll is made absolute against the working directory; the
			// backslash path is only built on Windows.
			System.load(new File(".", "lib\\WinFoldersJava"+platform+"-1.1.dll").getAbsolutePath());
		}
	}

	public static WinFoldersController getInstance() {
		if( instance == null ) {
			instance = new WinFoldersController();
		}
		return instance;

	}
	
	private String getCommonAppData() {
		if( this.isWindows() ) {
                    return WinFoldersJava.getSpecialFolderPath(WinFoldersJava.CSIDL_COMMON_APPDATA);
		}
		else
                    return System.getProperty("user.home");
	}
	
	public String getUserAppData() {
		if( this.isWindows() ) {
                    return WinFoldersJava.getSpecialFolderPath(WinFoldersJava.CSIDL_APPDATA);
		}
		else
                    return System.getProperty("user.home")+"/aaa/";
	}
        
        public String getAppData() {
            if( this.perUser)
                return this.getUserAppData();
            else
                return getCommonAppData();
        }

	public String getProgramCommonAppData() {
		if( this.isWindows() )
			return new File(this.getAppData(), "incomdent").getAbsolutePath();
		else
			return new File(this.getAppData(), ".incomdent").getAbsolutePath();
	}
	
	public String getDefaultPhotosFolder() {
		return new File(this.getProgramCommonAppData(), "photos").getAbsolutePath();
	}
        
        public String getDefaultBackupFolder() {
            return new File(this.getProgramCommonAppData(), "bkp").getAbsolutePath();
        }
	
        public String getProgramTemp() {
            return new File(this.getProgramCommonAppData(), "temp").getAbsolutePath();
        }
        
	private boolean isWindows() {
            return ( System.getProperty( "os.name" ).toLowerCase().indexOf( "win" ) >= 0 );
	}
	
        public boolean isOSX() {
            String os = System.getProperty( "os.name" );
            return os.contains("OS X");
        }
        
        public String getOSXPRogramToOpen() {
            File f = new File(this.getProgramPath());
            // Walks up until a folder name ends in .app, printing each path on the way.
            while( ! f.toString().endsWith(".app") ) {
                System.out.println(f.toString());
                f = new File(f.getParent());
            }
            return f.toString();
        }
        
        public String getProgramPath() {
            String ret = ".";
            try {
                // Uses the code source of RunZabus, not of this class; "." stays when the URI
                // cannot be converted.
                File file = new File(RunZabus.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
                
                // zlikwidowanie .jar
                ret = file.getParent();
            } catch (URISyntaxException ex) {
                System.out.println(ex.getMessage());
            }
            return ret;
        }
        
}
