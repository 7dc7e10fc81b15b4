package caltaren.zabus.view;

import caltaren.zabus.enums.NotifyErrorType;
import caltaren.zabus.reminder.enums.ErrorType;
import caltaren.zabus.utils.logging.Log;

import java.util.Date;
import java.util.logging.Level;

import javax.swing.JFrame;

/**
 * Main window of the program.
 */
public class zabusView extends JFrame {

    /**
     * Shows a notice in the window and logs it.
     */
    public void addNotifyMessage(Date when, Exception ex, NotifyErrorType type, ErrorType code) {
        Log.getLogger().log(Level.WARNING, when + " " + type + " " + code, ex);
    }
}
