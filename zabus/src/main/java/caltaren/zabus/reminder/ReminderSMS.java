/*
 * Finds appointments that start between 15 minutes from now and a given date, whose patient asked
 * for SMS reminders on either phone number and has not yet been reminded, and sends one SMS per
 * appointment. ReminderSMS is a lazily created singleton that caches the AppointmentController and
 * Database instances in static fields when it is constructed. Two versions of the query exist
 * because SQLite stores the flags as '1'/'0' and takes timestamps as formatted strings, while the
 * other database uses booleans and Timestamp parameters. An error on one row is logged and shown
 * to the user as a notification, and the loop moves on; a failure of the query itself is reported
 * as a database error.
 */
package caltaren.zabus.reminder;

import caltaren.zabus.dao.AppointmentController;
import caltaren.zabus.dao.Database;
import caltaren.zabus.enums.NotifyErrorType;
import caltaren.zabus.reminder.enums.ErrorType;
import caltaren.zabus.reminder.util.ReminderUtil;
import caltaren.zabus.reminder.util.StringConverter;
import caltaren.zabus.utils.logging.Log;
import caltaren.zabus.view.ZabusControler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReminderSMS {
   private final String GetAppointmentsDateQuery = "SELECT a.appointmentid, a.data, p.phonenumber, p.phonenumber2, "
            + "p.firstname, p.lastname,p.remindersms, p.remindersms2  "
            + "FROM \"appointment\" a JOIN \"patient\" p ON p.patientid = a.patientid "
            + "WHERE a.data > ? AND a.data < ? AND (p.remindersms = '1' OR p.remindersms2 = '1') AND a.reminder_sms_sent = '0'";
    
    private final String GetAppointmentsDateQueryPostgres = "SELECT a.appointmentid, a.data, p.phonenumber, p.phonenumber2, "
            + "p.firstname, p.lastname, p.remindersms, p.remindersms2 "
            + "FROM \"appointment\" a JOIN \"patient\" p ON p.patientid = a.patientid "
            + "WHERE a.data > ? AND a.data < ? AND (p.remindersms = true OR p.remindersms2 = true) AND a.reminder_sms_sent = false";
    
    private static ReminderSMS instance;  
    private static Database dbInstance;
    private static AppointmentController appCtrlInstance;
    
    private static final Logger LOGGER = Log.getLogger();
    
    /**
     * Fills the static controller and database fields, so they are set only once getInstance has
     * been called.
     */
    private ReminderSMS() {
        appCtrlInstance = AppointmentController.getInstance();    
        dbInstance = Database.getInstance();
    }
    
    /**
     * Creates the instance on the first call; every later call returns the same object.
     */
    public static ReminderSMS getInstance() {
        if (instance == null) {
            instance = new ReminderSMS();
        }
        return instance;
    }       
    
    public void sendRemindSMS(Date pDate) {       
        ResultSet rs = null;   
        PreparedStatement ps = null;   
        try {            
            
            // Outside the allowed sending hours the method returns before querying.
            if (!SendSMS.getInstance().checkSendHours()) { return; }                  
            
            Calendar cal = Calendar.getInstance();
            // The lower bound is now plus 15 minutes: called at 10:00 with pDate 18:00, it picks
            // appointments strictly after 10:15 and strictly before 18:00.
            cal.add(Calendar.MINUTE, 15);
            
            if (dbInstance.isSQLite()) {
                ps = dbInstance.getConnection().prepareStatement(
                        GetAppointmentsDateQuery);

                // For SQLite both bounds are passed as strings in the Database timestamp format,
                // matching how the data column is compared there.
                ps.setString(1, Database.getTimestampFormat().format(cal.getTime()));
                ps.setString(2, Database.getTimestampFormat().format(pDate));                       
            } else {
                ps = dbInstance.getConnection().prepareStatement(
                        GetAppointmentsDateQueryPostgres);
                
                ps.setTimestamp(1, new Timestamp(cal.getTime().getTime()));
                ps.setTimestamp(2, new Timestamp(pDate.getTime()));
            }
            
            rs = ps.executeQuery();
            
            SendSMS sendSMS = SendSMS.getInstance();
            StringConverter sc = StringConverter.getInstance();
                                 
            while (rs.next()) {
                try {
                    // The message is filled from the notifyMsg template with this row's fields and
                    // then passed through StringConverter before sending.
                    String message = ReminderUtil.prepareMessage(sendSMS.notifyMsg, rs);       
                    message = sc.convert(message);

                    //proba usuniecia sms wysylanego bezposrednio
                    if (sendSMS.removeDirectSMSReminder(rs.getInt("appointmentid"))) {
                        Log.getLogger().config("USUNIETO SMS!!!");
                    }

                    // The patient's own number takes precedence; the second number is used only
                    // when the first reminder flag is off.
                    if (rs.getBoolean("remindersms")) {                                                        
                        if (sendSMS.sendSMS(rs.getString("phonenumber"), message)) {   
                            // The sent flag is set only after a successful send, so a failed row
                            // still matches the query and is tried again on a later call.
                            appCtrlInstance.updateReminderSmsSent(rs.getInt("appointmentid"), true);
                            Log.getLogger().config("WYSLANO SMS!!! (pacjent)");
                        } else {
                            Log.getLogger().config("BLAD WYSYLANIA SMS!!! (pacjent)");
                        }
                    } else if (rs.getBoolean("remindersms2")) {                                                        
                        // When both numbers are the same, nothing is sent and the row stays
                        // unmarked.
                        if (!rs.getString("phonenumber").equals(rs.getString("phonenumber2"))){                                                        
                            if (sendSMS.sendSMS(rs.getString("phonenumber2"), message)) {  
                                appCtrlInstance.updateReminderSmsSent(rs.getInt("appointmentid"), true);
                                Log.getLogger().config("WYSLANO SMS!!! (opiekun)");                            
                            } else {
                                Log.getLogger().config("BLAD WYSYLANIA SMS!!! (opiekun)");
                            }
                        }                        
                    }
                } catch (Exception ex) {
                    String error = "Error during sending sms message for number " + rs.getInt("appointmentid");
                    LOGGER.log(Level.SEVERE, error, ex);  
					
                    ZabusControler.getInstance().getZabusView()
						.addNotifyMessage(new Date(), ex,
                                NotifyErrorType.SmsError, ErrorType.SmsOther);
                }
            }
            
            rs.close();
            ps.close();           
        } catch (Exception ex) {
            // A failure in the query or the result iteration ends the run, closes the statement if
            // it was created, and is reported as a database error.
            LOGGER.log(Level.SEVERE, "Error during getting appointments for sms sending",ex);  
            try {
                if (ps != null) ps.close();
            } catch (SQLException closeEx) {
            }
			
			ZabusControler.getInstance().getZabusView()
					.addNotifyMessage(new Date(), ex, 
							NotifyErrorType.DbError, ErrorType.DbOther);
        }
    }  
}
