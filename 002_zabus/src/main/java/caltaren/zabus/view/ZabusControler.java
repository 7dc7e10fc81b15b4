package caltaren.zabus.view;

import caltaren.zabus.persistence.SysOptions;

/**
 * Application controller: runs the start-up steps and gives access to the options and the main
 * window.
 */
public class ZabusControler {

    private static ZabusControler instance = null;
    private zabusView view = null;

    public static ZabusControler getInstance() {
        if (instance == null) {
            instance = new ZabusControler();
        }
        return instance;
    }

    public static SysOptions getSysOptions() {
        return SysOptions.getInstance();
    }

    /**
     * @return the main window, null before it is shown
     */
    public zabusView getZabusView() {
        return view;
    }
}
