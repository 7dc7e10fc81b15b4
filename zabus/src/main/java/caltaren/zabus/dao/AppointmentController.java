/*
 * Reads and writes appointments and their tooth records, records edits in appointment_history, and
 * supplies the patient and appointment data that SMS and email reminders are built from. Each
 * public call prepares SQL from the string constants and binds dates in one of two ways: as text
 * in the Database formats on SQLite, or as JDBC timestamps and dates otherwise. Rows are mapped
 * into Appointment or Patient objects, with users, patients and teeth resolved through the
 * controllers chosen at construction. There are two shared instances, one on the main database and
 * one on the archive.
 */
package caltaren.zabus.dao;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import caltaren.ewus.facade.EWusFacade;
import caltaren.zabus.dao.exceptions.AppointmentException;
import caltaren.zabus.dao.exceptions.AppointmentExceptionCode;
import caltaren.zabus.dao.exceptions.DatabaseException;
import caltaren.zabus.dao.exceptions.PatientException;
import caltaren.zabus.dao.exceptions.UserException;
import caltaren.zabus.dao.exceptions.UserExceptionCode;
import caltaren.zabus.enums.NotifyErrorType;
import caltaren.zabus.persistence.SysOptions;
import caltaren.zabus.reminder.SendSMS;
import caltaren.zabus.reminder.enums.ErrorType;
import caltaren.zabus.reminder.proxy.dto.EmailItem;
import caltaren.zabus.reminder.proxy.dto.SmsItem;
import caltaren.zabus.reminder.util.ReminderUtil;
import caltaren.zabus.utils.logging.Log;
import caltaren.zabus.view.ZabusControler;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Most methods catch SQLException, log it and return what was gathered so far, such as an empty
 * array or list, -1 or null. A caller therefore sees a failed query as an empty result. Entries
 * with type 0 are patient visits (visit mode) and carry a patient id. Every other entry is written
 * with type 1 and patient id -1.
 */
public class AppointmentController {
    
    /**
     * DBinstance:  przechowuje obecnie otwart połączenie BD
     */
    protected Database  DBinstance               	= null;    
    /**
     * userCtrl: - obiekt kontrolera struktury danych Użytkownika
     * patientCtrl - obiekt kontrolera struktury danych Pacjenta
     * toothCtrl - obiekt kontrolera danych zębów
     * instance: - instancja kontrolera
     * archInstance - instancja kontrolera bazy archiwalnej
     */
    protected UserController userCtrl = null;
    protected PatientController patientCtrl = null;
    protected ToothController toothCtrl = null;
    protected static AppointmentController instance=null;
    protected static AppointmentController archInstance = null;
     /**
      * LastInsertIDQuery -  - zapytanie pobierające ostatnie ID w bd zapisane
      * GET_FIRST_APPOINTMETN_DATE - zapytanie pobierające datę pierwszej wizyty pacjenta
      * CreateAppointmentQuery - -zapytanie tworzące wizytę
      * GetAppointmentsByPatientQuery = zapytanie pobierające wizyty pacjenta ze względu na id
      */
    protected final String LastInsertIDQuery="SELECT max(\"appointmentid\") FROM \"appointment\""; 
    protected final String GET_FIRST_APPOINTMETN_DATE = "SELECT min(data) FROM appointment WHERE patientId = ?";
    protected final String CreateAppointmentQuery
    		 ="INSERT INTO appointment (description, userid, organizer_description, data, duration, patientid, creatorid, type, visit_purpose) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"; 
    protected final String GetAppointmentsByPatientQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.visit_purpose, u.login, u.firstname, u.lastname, c.login as creator FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE a.patientid = ? ORDER BY a.data DESC";
    /**
     * Limits the patient's appointments to those that have a row in appointment_tooth for the
     * given tooth number. Because the filter is an IN subquery, an appointment is listed once even
     * if it has several rows for that tooth.
     */
    protected final String GetAppointmentsByPatientToothQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.visit_purpose, u.login, u.firstname, u.lastname, c.login as creator FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE a.patientid = ? AND a.appointmentid IN ( SELECT aa.appointmentid FROM \"appointment_tooth\" aa WHERE aa.toothnumber = ?  ) ORDER BY a.data DESC";
    /**
     * The inner join with patient drops appointments whose patientid matches no patient row. This
     * query selects no type column, so getAppointments cannot set visit mode from it.
     */
    protected final String GetAllAppointmentsQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.visit_purpose, u.login, c.login as creator FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid JOIN \"patient\" p ON p.patientid = a.patientid ORDER BY a.data DESC"; 
    protected final String DeleteAppointmentQuery="DELETE FROM \"appointment\" WHERE appointmentid = ?";     
    /**
     * Rewrites every column except type. An update therefore never switches an entry between visit
     * and non-visit in the stored row.
     */
    protected final String UpdateAppointmentQuery=
    		"UPDATE \"appointment\" SET description = ?, userid = ?, organizer_description = ?,data = ?, duration = ?, patientid = ?, creatorid = ?, visit_purpose = ? WHERE appointmentid = ?";
    protected final String UpdateAppointmentNoteQuery="UPDATE \"appointment\" SET description = ? WHERE appointmentid = ?";         
    /**
     * Besides the usual columns it returns a.userid, which findAppointmentByID stores as the
     * doctor id. The creator login comes from a LEFT JOIN and is null when creatorid matches no
     * user.
     */
    protected final String FindAppointmentByIDQuery=
    		"SELECT a.userid, a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.visit_purpose, u.login, c.login as creator FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE a.appointmentid = ? ORDER BY a.data DESC";

    /**
     * DATE(a.data) = ? compares whole days. The bound value is a date (text in the date format on
     * SQLite), and every appointment on that day matches whatever its time.
     */
    protected final String FindAppointmentsByDateQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.visit_purpose, a.type, u.login, c.login as creator FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE DATE(a.data) = ? ORDER BY a.data DESC";

    protected final String FindAppointmentsByDateAndUserIdQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.visit_purpose, a.type, u.login, c.login as creator FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE DATE(a.data) = ? AND a.userid = ? ORDER BY a.data DESC";
    
    /**
     * The same per-user day query with patientid > 0 added. This leaves out entries stored with
     * patient id -1, that is, entries that are not visits.
     */
    protected final String FindAppointmentsByDateAndUserIdQuery2=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.visit_purpose, a.type, u.login, c.login as creator FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE DATE(a.data) = ? AND a.userid = ? AND a.patientid>0 ORDER BY a.data DESC";

    /**
     * Same day filter as FindAppointmentsByDateQuery, but sorted oldest first and without the type
     * column.
     */
    protected final String FindAppointmentsByDateRevQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.visit_purpose, u.login, c.login as creator FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE DATE(a.data) = ? ORDER BY a.data ASC";
    
    /**
     * Counts one user's appointments on one calendar day. The date is the first placeholder and
     * the user id the second.
     */
    protected final String FindAppointmentsByDateAndUserID =
			"SELECT count(a.appointmentid) FROM \"appointment\" a WHERE DATE(a.data) = ? AND a.userId = ? ";
    
    /**
     * Its text is the same as FindAppointmentsByDateAndUserID, so both count methods return the
     * same number for the same arguments.
     */
    protected final String FindAppointmentsByDateAndUserID2 =
			"SELECT count(a.appointmentid) FROM \"appointment\" a WHERE DATE(a.data) = ? AND a.userId = ? ";

    /**
     * Both bounds of BETWEEN are inclusive on whole days. A range from a day to the same day
     * therefore returns all of that day. a.userid is selected so the caller can fill the doctor
     * id.
     */
    protected final String FindAppointmentsByDateBetweenQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.type, a.visit_purpose, u.login, c.login as creator, a.userid FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE DATE(a.data) BETWEEN ? AND ? ORDER BY a.data DESC";
    
    /**
     * The user id is the third placeholder, after both dates. findAppointmentsBetween keeps a
     * running index so it lands there.
     */
    protected final String FindAppointmentsByDateBetweenAndUserIdQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.type, a.visit_purpose, u.login, c.login as creator, a.userid FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE DATE(a.data) BETWEEN ? AND ? AND a.userid = ? ORDER BY a.data DESC";
    
    /**
     * The patient range queries put the patient id first and the dates after it. This is why
     * findPatientAppointmentsBetween binds its dates from index 2.
     */
    protected final String FindAppointmentsByPatientAndDateBetweenQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.type, a.visit_purpose, u.login, c.login as creator FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE a.patientid = ? AND DATE(a.data) BETWEEN ? AND ? ORDER BY a.data DESC";
    
    /**
     * Lower bound only; >= on the day keeps the whole start day.
     */
    protected final String FindAppointmentsByDateFromQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.type, a.visit_purpose, u.login, c.login as creator, a.userid FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE DATE(a.data) >= ? ORDER BY a.data DESC";
    
    protected final String FindAppointmentsByDateFromAndUserIdQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.type, a.visit_purpose, u.login, c.login as creator, a.userid FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE DATE(a.data) >= ? AND a.userid = ? ORDER BY a.data DESC";
    
    protected final String FindAppointmentsByPatientAndDateFromQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.type, a.visit_purpose, u.login, c.login as creator FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE a.patientid = ? AND DATE(a.data) >= ? ORDER BY a.data DESC";
    
    /**
     * Upper bound only; <= on the day keeps the whole end day.
     */
    protected final String FindAppointmentsByDateToQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.type, a.visit_purpose, u.login, c.login as creator, a.userid FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE DATE(a.data) <= ? ORDER BY a.data DESC";
     
    protected final String FindAppointmentsByDateToAndUserIdQuery=
            "SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.type, a.visit_purpose, u.login, c.login as creator, a.userid FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE DATE(a.data) <= ? AND a.userid = ? ORDER BY a.data DESC";
    
    protected final String FindAppointmentsByPatientAndDateToQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.type, a.visit_purpose, u.login, c.login as creator FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE a.patientid = ? AND DATE(a.data) <= ? ORDER BY a.data DESC";
    
    /**
     * Unlike the DATE() queries, these three compare full timestamps. With a lower bound of 12:00,
     * a 11:59 appointment on the same day is excluded. None of them return type or userid.
     */
    protected final String FindAppointmentsByDateTimeBetweenQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.type, a.visit_purpose, u.login, c.login as creator FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE a.data BETWEEN ? AND ? ORDER BY a.data DESC";
    
    protected final String FindAppointmentsByDateTimeFromQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.type, a.visit_purpose, u.login, c.login as creator FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE a.data >= ? ORDER BY a.data DESC";
        
    protected final String FindAppointmentsByDateTimeToQuery=
    		"SELECT a.appointmentid, a.description, a.organizer_description, a.data, a.duration, a.patientid, a.type, a.visit_purpose,u.login, c.login as creator FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE a.data <= ? ORDER BY a.data DESC";

    /**
     * Returns each calendar day in the inclusive range that has at least one appointment, newest
     * first. The inner join to user means only appointments with a matching user row count.
     */
    protected final String FindDatesWithAppointmentsQuery=
    		"SELECT DISTINCT DATE(a.data) AS data FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE DATE(a.data) BETWEEN ? AND ? ORDER BY data DESC";

    /**
     * Variant with a lower day bound only, for when no end date is given.
     */
    protected final String FindDatesWithAppointments1Query=
    		"SELECT DISTINCT DATE(a.data) AS data FROM \"appointment\" a JOIN \"user\" u ON u.userid = a.userid LEFT JOIN \"user\" c ON c.userid = a.creatorid WHERE DATE(a.data) >= ? ORDER BY data DESC";
    
    /**
     * Finds the patient's appointment dated at the latest time strictly before the given one. If
     * the patient has nothing earlier, max() is NULL, the equality matches nothing and no row
     * comes back. Two appointments at exactly that latest time would both match.
     */
    protected final String FindLastAppointmentIDQuery=
    		"SELECT appointmentid AS id FROM \"appointment\" a WHERE a.data = (SELECT max(a.data) FROM \"appointment\" a WHERE patientid = ? AND a.data < ?) AND patientid = ?";

    /**
     * A patient is selected when old-patient reminders are switched on, none has been sent yet,
     * and last_appointment is missing or older than 'now' shifted by the patient's
     * reminderold_time text. On SQLite that text acts as a datetime() modifier and the flags
     * compare as 0/1.
     */
    protected final String FindOldPatientsQuery = "SELECT p.patientid, p.firstname, p.lastname, p.birthday, p.pesel, "
    		+ "p.street, p.phonenumber, p.email, p.remindersms, p.reminderemail, p.reminderold, p.reminderold_time, "
    		+ "c.city, \"last_appointment\" last_visit FROM \"patient\" p JOIN \"city\" c ON p.cityid = c.cityid "
            + "WHERE oldremindsent = 0 AND reminderold <> 0 AND (datetime('now', p.reminderold_time)   > "
            + "\"last_appointment\" OR \"last_appointment\" IS NULL) ";

    /**
     * PostgreSQL form of the same selection. The flags are booleans, and reminderold_time is cast
     * to an interval and subtracted from now(), so the stored text must parse as an interval
     * there.
     */
    protected final String FindOldPatientsPostgresQuery = "SELECT p.patientid, p.firstname, p.lastname, p.birthday, p.pesel, "
    		+ "p.street, p.phonenumber, p.email, p.remindersms, p.reminderemail, p.reminderold, p.reminderold_time, "
    		+ "c.city, \"last_appointment\" last_visit FROM \"patient\" p JOIN \"city\" c ON p.cityid = c.cityid "
            + "WHERE oldremindsent = false AND reminderold = true AND ((now() - p.reminderold_time::interval) > "
            + "\"last_appointment\" OR \"last_appointment\" IS NULL )";

    /**
     * oldremindsent keeps findOldPatients from picking the same patient again. addAppointment
     * clears it when a new visit is booked.
     */
    protected final String SetOldPatientsRemindSentQuery= "UPDATE \"patient\" SET oldremindsent = ? WHERE patientid = ?";
    /**
     * Sets reminderold, the switch that makes a patient eligible for old-patient reminders in the
     * first place.
     */
    protected final String SetPatientsSentOldRemindsQuery= "UPDATE \"patient\" SET reminderold = ? WHERE patientid = ?";
    protected final String SetAppointmentSmsRemindSentQuery= "UPDATE \"appointment\" SET reminder_sms_sent = ? WHERE appointmentid = ?";
    protected final String SetAppointmentEmailRemindSentQuery= "UPDATE \"appointment\" SET reminder_email_sent = ? WHERE appointmentid = ?";
    /**
     * Appointments after the given time whose patient has email reminders on and whose email
     * reminder is not yet marked sent. SQLite compares these flags as '1'/'0' text; the PostgreSQL
     * twin uses booleans.
     */
    protected final String GetAppointmentsUnsendEmailDateQuery =
    		"SELECT a.appointmentid, a.data, p.email, p.firstname, p.lastname FROM \"appointment\" a JOIN \"patient\" p ON p.patientid = a.patientid WHERE a.data > ? AND p.reminderemail = '1' AND a.reminder_email_sent = '0'";
    protected final String GetAppointmentsUnsendEmailDateQueryPostgres =
    		"SELECT a.appointmentid, a.data, p.email, p.firstname, p.lastname FROM \"appointment\" a JOIN \"patient\" p ON p.patientid = a.patientid WHERE a.data > ? AND p.reminderemail = true AND a.reminder_email_sent = false";

    /**
     * SMS counterpart of the email selection. It returns the phone number instead of the email,
     * with the same SQLite and PostgreSQL split.
     */
    protected final String GetAppointmentsUnsendSmsDateQuery =
    		"SELECT a.appointmentid, a.data, p.phonenumber, p.firstname, p.lastname FROM \"appointment\" a JOIN \"patient\" p ON p.patientid = a.patientid WHERE a.data > ? AND p.remindersms = '1' AND a.reminder_sms_sent = '0'";
    protected final String GetAppointmentsUnsendSmsDateQueryPostgres =
    		"SELECT a.appointmentid, a.data, p.phonenumber, p.firstname, p.lastname FROM \"appointment\" a JOIN \"patient\" p ON p.patientid = a.patientid WHERE a.data > ? AND p.remindersms = true AND a.reminder_sms_sent = false";
    
    /**
     * Selects all columns so getFutureAppointments can read duration and description. The
     * comparison is strictly later, so the reference appointment itself is never returned.
     */
    protected final String GetFutureAppointmentsQuery = "SELECT * FROM \"appointment\" a WHERE patientid = ? AND a.data > ? ORDER BY a.data DESC";
    
    /**
     * Returns distinct values, sorted descending; null and blank entries are filtered out in Java
     * afterwards, not in SQL.
     */
    protected final String GetAllTaskTitleToAutoCompleteBox = "SELECT distinct a.organizer_description FROM \"appointment\" a ORDER BY a.organizer_description desc";
    protected final String GetAllVisitPurposeToAutoCompleteBox = "SELECT distinct a.visit_purpose FROM \"appointment\" a ORDER BY a.visit_purpose desc";

    /**
     * One history row records the acting user and the appointment (0 for patient edits). It also
     * holds the patient, the time, a change type string, the old and new text, and a free info
     * note.
     */
    protected final String CreateAppointmentHistoryQuery =
    		"INSERT INTO appointment_history (user_id, appointment_id, patient_id, data_zmiany, type, old, new, opis_zmiany) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    
    protected static final Logger logger = Log.getLogger();
   
    /**
     * Picks the main or archive Database together with the matching user, patient and tooth
     * controllers. Every later query of this instance goes through them. The one exception is
     * changesPatient, which reads the stored patient through PatientController.getInstance().
     */
    protected AppointmentController(final boolean isArchive){
    	if(isArchive){
    		this.DBinstance = Database.getArchInstance();
    		this.userCtrl = UserController.getArchInstance();
    		this.patientCtrl = PatientController.getArchInstance();
    		this.toothCtrl = ToothController.getArchInstance();
    	} else {
	        this.DBinstance = Database.getInstance();
	        this.userCtrl = UserController.getInstance();
	        this.patientCtrl = PatientController.getInstance();
	        this.toothCtrl = ToothController.getInstance();
    	}
    }
    
    /**
     * The no-argument form targets the main database.
     */
    protected AppointmentController(){
    	this(false);
    }
    
    /**
     * Creates the main-database instance on the first call and returns that same object on every
     * later call.
     */
    public static AppointmentController getInstance(){
        if(AppointmentController.instance==null)
            AppointmentController.instance = new AppointmentController();
        return AppointmentController.instance;
    }
    /**
     * Archive counterpart of getInstance, created on first use with isArchive true.
     */
    public static AppointmentController getArchInstance(){
        if(AppointmentController.archInstance==null)
            AppointmentController.archInstance = new AppointmentController(true);
        return AppointmentController.archInstance;
    }
    
    /**
     * Returns the id of the patient's latest appointment dated strictly before appDate, or -1 when
     * there is none or the query fails. The patient id fills placeholders 1 and 3 because the
     * outer query repeats the patient filter. Example: with visits at 09:00 and 15:00 and appDate
     * 16:00 the same day, the 15:00 visit's id is returned. With appDate 08:00, nothing is earlier
     * and -1 comes back.
     */
    private int getLastAppointmentID(int patientID, java.util.Date appDate){
    	int id=-1;
         try{
             PreparedStatement ps = this.DBinstance.getConnection().
                     prepareStatement(FindLastAppointmentIDQuery);
             ps.setInt(1, patientID);
             // SQLite keeps timestamps as text, so appDate is bound in the same timestamp format
             // used when rows are written, and the < comparison works on that text.
             if(DBinstance.isSQLite()) {
            	 ps.setString(2, Database.getTimestampFormat().format(appDate)); 
             }
             else {
            	 ps.setTimestamp(2, new Timestamp(appDate.getTime()));
             }
             ps.setInt(3, patientID);
             ResultSet rs = ps.executeQuery();
             if(rs.next()) id= rs.getInt(1);
             ps.close();
                          
         }
         catch(SQLException ex){
        	 System.out.println(ex.getMessage());
             logger.log(Level.SEVERE, null, ex);
         }
         return id;
    }
    /**
     * Gives toAppointment the tooth records of another appointment and saves it through
     * updateAppointment. That method writes the appointment row again and replaces its tooth rows.
     * Failures are only logged, so addAppointment carries on either way.
     */
    private void copyToothStatesToAppointment(int fromAppointment, Appointment toAppointment){
    	toAppointment.tooths = toothCtrl.getTooths(fromAppointment);
    	try {
			this.updateAppointment(toAppointment);
		} catch (Exception ex) {
        	System.out.println(ex.getMessage());
			logger.log(Level.SEVERE, null, ex);
		}
    } 		  
        
    /**
     * Inserts an appointment and returns its new id for visits; for other entries the id is not
     * fetched and -1 is returned. Both the doctor and the creator login must resolve to users,
     * otherwise UserException is thrown before anything is written. For a visit, it then recounts
     * the patient's last appointment, copies the tooth states of the previous visit, re-arms the
     * old-patient reminder and may start an eWus check.
     */
    public int addAppointment(Appointment appointment) throws AppointmentException, UserException, PatientException, DatabaseException{
         User user = userCtrl.findUserByLogin(appointment.getLogin());
         User creator = userCtrl.findUserByLogin(appointment.getCreator());
         if(user==null || creator==null) throw new UserException("", UserExceptionCode.UserNotExists);
                   
         else{
	        int id = -1;
	        // patentId stays -1 for non-visit entries. The same value is written into the row and
	        // passed to the previous-visit lookup.
	        int patentId = -1;
	        if(appointment.isVisitMode()) patentId = appointment.getPatient().getID();
	        // The earlier visit is found by date, not by insertion order. A visit booked between
	        // two existing ones copies its teeth from the visit just before it, not from the
	        // newest.
	        int lastid = this.getLastAppointmentID(patentId, appointment.date);
	         try{
	             PreparedStatement ps = this.DBinstance.getConnection().
	                     prepareStatement(CreateAppointmentQuery);  
	             
	             ps.setString(1, appointment.description);
	             ps.setInt(2, user.getID());
	             ps.setString(3, appointment.organizer_description);
	             
	             // Date and duration are both stored as timestamp values, as formatted text on
	             // SQLite and as Timestamp otherwise; duration is not a count of minutes.
	             if(DBinstance.sqlite){ 
	            	 ps.setString(4, Database.getTimestampFormat().format(appointment.date));
	                 ps.setString(5, Database.getTimestampFormat().format(appointment.duration));
	             }
	             else{
	                 ps.setTimestamp(4, new Timestamp(appointment.date.getTime()));
	                 ps.setTimestamp(5, new Timestamp(appointment.duration.getTime()));
	             }
	             
	             ps.setInt(6, patentId);
	             ps.setInt(7, creator.getID());
	             // Type 0 marks a visit and 1 any other entry; the find methods read it back with
	             // type == 0.
	             ps.setInt(8, appointment.isVisitMode()? 0 : 1);
	             ps.setString(9, appointment.getVisitPurpose());
	             ps.execute();
	             ps.close();
	             
	             // pobranie ID 
	             if(appointment.isVisitMode()) {
		             // The patient's last appointment is recounted right after the insert, before
		             // the new id is read.
		             patientCtrl.reCountLastAppointment(appointment.getPatient().getID()); 
		             // SQLite has no sequence here, so the highest appointmentid is read as the
		             // new id; that holds as long as the row just inserted has the highest id.
		             // PostgreSQL reads currval of the serial's sequence, which is per session and
		             // returns the value this connection just used.
		             if(DBinstance.isSQLite()){
		                 ps = this.DBinstance.getConnection().
		                         prepareStatement(this.LastInsertIDQuery);
		                 ResultSet rs = ps.executeQuery();
		                 rs.next();
		                 id = rs.getInt(1);  
		                 rs.close();
		                 ps.close();
		             } 
		             else{
		            	 CallableStatement cs = DBinstance.getConnection().prepareCall("SELECT currval('appointment_appointmentid_seq') AS id");
		                 ResultSet rs = cs.executeQuery();
		                 if(rs.next()) id = rs.getInt("id");
		                 rs.close();
		             } 
	             }
	         }
	         catch(SQLException ex){
	        	 System.out.println(ex.toString());
	             logger.log(Level.SEVERE, null, ex);
	         }	  
	         if(appointment.isVisitMode()) {
		         // The ID has to be set first because copyToothStatesToAppointment saves through
		         // updateAppointment. That method updates the row by appointment.ID and stores the
		         // teeth under it.
		         appointment.ID = id;
		         this.copyToothStatesToAppointment(lastid, appointment);
		         // Passing false clears oldremindsent. The patient can then be picked by
		         // findOldPatients again once this visit is older than their configured interval.
		         this.setOldPatientRemindSent(appointment.patient, false);
		        
		/*Sprawdzenie i automatyczna aktualizacja eWUsu*/      
		         checkEwusStatus(appointment, user); 
	         }
	         // For non-visit entries this is still -1, since only visits fetch the generated id.
	         return id;
         }
    }
    
    /**
     * Zwraca datę pierszej wizyty w bazie danych, null jeeli nie ma jej w bazie
     * @return
     * @throws SQLException
     */
    public Date getFirstAppointmentDate() throws SQLException{
    	// Takes the earliest appointment over the whole table. On SQLite the text is parsed with
    	// Timestamp.valueOf, which accepts only yyyy-mm-dd hh:mm:ss[.f...] text. Unlike most
    	// methods here, SQLException goes to the caller.
    	PreparedStatement ps = DBinstance.getConnection()
    			.prepareStatement("select data from \"appointment\" order by data ASC LIMIT 1;");
    	ResultSet rs = ps.executeQuery();
    	Date dt = null;
    	if(rs.next()) if(DBinstance.isSQLite()) dt = Timestamp.valueOf(rs.getString(1));
    					else dt = rs.getTimestamp(1);
    	rs.close();
    	ps.close();
    	return dt;
    }
    
    /*pobieranie tytułów zadań do autouzupełniania*/
    public EventList<String> getAllTaskTitleToAutoCompleteBox() {
    	// Collects distinct organizer_description values for an autocomplete box in descending
    	// order, skipping null and whitespace-only values. On a query error it returns what was
    	// read before the error.
    	EventList<String> taskTitle = new BasicEventList<String>();
        Log.getLogger().info("Szukanie zadań do autouzupełniania");
        try {
        	PreparedStatement ps = this.DBinstance.getConnection().prepareStatement(GetAllTaskTitleToAutoCompleteBox);
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
            	String title = rs.getString(1);
                if (title != null && !"".equals(title.trim())){
                    taskTitle.add(title);
                }
            }
            rs.close();
        } catch (SQLException ex) {
        	System.err.println(ex.toString());
            logger.log(Level.SEVERE, null, ex);
        }
        return taskTitle; 
    }
    /*pobieranie celów wizyt do autouzupełniania*/
    public EventList<String> getAllVisitPurposesToAutoCompleteBox() {
    	// Same as the task-title list, but for visit_purpose: distinct values in descending order,
    	// with null and blank entries skipped. On error the values read so far are returned.
    	EventList<String> visitPurposes = new BasicEventList<String>();
        Log.getLogger().info("Szukanie celów wizyt do autouzupełniania");
        try {
        	PreparedStatement ps = this.DBinstance.getConnection().prepareStatement(GetAllVisitPurposeToAutoCompleteBox);
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
            	String visit_purpose = rs.getString(1);
                if (visit_purpose != null && !"".equals(visit_purpose.trim())){
                    visitPurposes.add(visit_purpose);
                }
            }
            rs.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return visitPurposes; 
    }
    private void checkEwusStatus(Appointment appointment, User user){
	    // Starts an eWus patient check only when three things hold: the appointment falls on
	    // today's calendar day, the doctor has an eWus profile, and that profile has auto-update
	    // on. Days are compared as yyyy-MM-dd strings in the default time zone. Example: run at
	    // 08:00 for a visit at 17:00 the same day, both strings match and a one-element list with
	    // the patient id is sent. For a visit tomorrow they differ and nothing happens.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String today = sdf.format(new Date());
		String appointmentDate = sdf.format(appointment.getDate());
		if(today.equals(appointmentDate)){
			if(user.geteWusProfile()!=null){
				if(user.geteWusProfile().isAutoUpdate()){
						List<Integer> patientId = new ArrayList<Integer>(); 
						patientId.add(appointment.getPatient().getID());
						EWusFacade.getInstance().checkPatientsByIds(patientId, user);
				}
			}
		}
   } 
/*Kopiowanie wizyty*/
    public void copyAppointmets(Appointment[] appointments) throws DatabaseException, UserException{
		// Inserts each given appointment as a new row with the same insert as addAppointment,
		// writes the new id back into the object and stores that object's own tooth list under it.
		// Unlike addAppointment, it does not recount last appointments, copy teeth from an earlier
		// visit or check eWus.
		int id = -1;
        try {
        	// The inserts run with auto-commit off on one reused statement and are completed when
        	// auto-commit is switched back on after the loop.
        	this.DBinstance.setAutoCommit(false);
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(CreateAppointmentQuery);
            for(Appointment appointment : appointments){
                // Logins are resolved for each appointment, so an unknown login stops the loop
                // with UserException partway through the array.
                User user = userCtrl.findUserByLogin(appointment.getLogin());
                User creator = userCtrl.findUserByLogin(appointment.getCreator());
                if(user==null || creator==null) {
                	throw new UserException("", UserExceptionCode.UserNotExists);
                }
                ps.setString(1, appointment.description);
                ps.setInt(2, user.getID());
                ps.setString(3, appointment.organizer_description);
                if(this.DBinstance.sqlite){            
                    ps.setString(4, Database.getTimestampFormat().format(appointment.date));
                    ps.setString(5, Database.getTimestampFormat().format(appointment.duration));
                }
                else{
                    ps.setTimestamp(4, new Timestamp(appointment.date.getTime()));
                    ps.setTimestamp(5, new Timestamp(appointment.duration.getTime()));
                }
                ps.setInt(6, appointment.isVisitMode() ? appointment.getPatient().getID() : -1);
                ps.setInt(7, creator.getID());
                ps.setInt(8, appointment.isVisitMode()? 0 : 1);
                ps.setString(9, appointment.getVisitPurpose());
                ps.execute();
                // pobranie ID 
                if(this.DBinstance.isSQLite()){
                    PreparedStatement psTemp = this.DBinstance.getConnection().
                            prepareStatement(this.LastInsertIDQuery);
                    ResultSet rs = psTemp.executeQuery();
                    rs.next();
                    id = rs.getInt(1);  
                    
                    rs.close();
                    psTemp.close();
                } else{
                	CallableStatement cs = this.DBinstance.getConnection().prepareCall("SELECT currval('appointment_appointmentid_seq') AS id");
                    ResultSet rs = cs.executeQuery();
                    if(rs.next()) id = rs.getInt("id");
                    rs.close();
                } 
                appointment.ID = id;
                // Teeth are stored under the freshly read id, not under whatever ID the object had
                // before copying.
                toothCtrl.addTooths(id, appointment.getTooths());
            }
            this.DBinstance.setAutoCommit(true);
            ps.close();
        }
        catch(SQLException ex){
        	System.out.println(ex.toString());
            logger.log(Level.SEVERE, null, ex);
        }    
    }
    /**
     * 
     *Usuwanie  wizyty 
     * @param id to id wizyty 
     * @throws AppointmentException
     * @throws DatabaseException 
     */    
    public void removeAppointment(int id) throws AppointmentException, DatabaseException{
        // Loads the appointment before deleting it so its patient id is still known for the
        // recount afterwards. Tooth rows go before the appointment row. If the delete affects no
        // row, AppointmentNotExists is thrown, after the tooth removal has already run. SQL errors
        // are only logged.
        try {
        	Integer patientId = null;
        
        	Appointment app = this.findAppointmentByID(id);
        	if(app != null && app.getPatient() != null){
        		patientId = app.getPatient().getID();
        	}
        	
        	toothCtrl.removeTooths(id);
        	
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(DeleteAppointmentQuery);
            ps.setInt(1, id);
            if(ps.executeUpdate()==0) throw new AppointmentException("", AppointmentExceptionCode.AppointmentNotExists);
            if(patientId != null){
            	patientCtrl.reCountLastAppointment(patientId);
            }
        }
        catch(SQLException ex){
                logger.log(Level.SEVERE, null, ex);
        }
    }
    /*usuwanie wizyt, gdy lista wizyt*/
    public void removeAppointments(Appointment[] appointments) throws AppointmentException, DatabaseException{
        // Deletes several appointments on one prepared statement with auto-commit off. When the
        // SMS direct-proxy option is set, each entry's scheduled SMS reminder is withdrawn first.
        // A failure there is logged and shown as a notification but does not stop the deletion.
        // Teeth go before each appointment row, and each patient's last appointment is recounted.
        try {
        	this.DBinstance.setAutoCommit(false);
        	PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(DeleteAppointmentQuery);
        	for(Appointment appointment : appointments){
        		/*Usuwanie sms-ów*/
	   			 SysOptions opt = ZabusControler.getSysOptions();
				 Long appointmentId = null;
		   		  if(opt.getSmsUseDirectProxy()){
		   			  try{
		   				  SendSMS sendSMS = SendSMS.getInstance();
		   				  // appointmentId is assigned only after SendSMS.getInstance() returns, so
		   				  // if that call fails, the logged message shows a null id.
		   				  appointmentId = (long) appointment.getID();
		   				  if (sendSMS.removeDirectSMSReminder(appointmentId)){
		   					  Log.getLogger().config("USUNIETO SMS!!!");
		   					  
		   	        	  }			   				 
			   		 	} catch(Exception ex){
		   		 		String error = "Error during remove sms message for appointment id=" + appointmentId;
		   		 		logger.log(Level.SEVERE, error, ex);
		   		 		ZabusControler.getInstance().getZabusView().addNotifyMessage(new Date(), ex, NotifyErrorType.SmsError, ErrorType.SmsOther);
		   		 	} 
		   		  }
        		
        		toothCtrl.removeTooths(appointment.getID());
        		ps.setInt(1, appointment.getID());
        		// A row that is already gone throws AppointmentNotExists, which the matching catch
        		// below rolls back and rethrows.
        		if(ps.executeUpdate()==0) throw new AppointmentException("", AppointmentExceptionCode.AppointmentNotExists);
        		if(appointment.getPatient() != null){
        			patientCtrl.reCountLastAppointment(appointment.getPatient().getID());
        		}
        	}
        	this.DBinstance.setAutoCommit(true);
        } catch (SQLException ex) {
        	// An SQL error rolls back and is only logged, not rethrown. The rollback covers
        	// database changes only; SMS reminders withdrawn in earlier iterations stay withdrawn.
        	this.DBinstance.rollback();
        	logger.log(Level.SEVERE, null, ex);
        } catch (AppointmentException ex) {
        	// No entry of the list is removed when one of them is gone already.
        	this.DBinstance.rollback();
        	throw ex;
        } finally {
        	// Runs on every path, so auto-commit is back on after success, a logged SQL error or a
        	// rethrown AppointmentException.
        	this.DBinstance.setAutoCommit(true);
        }
    }
    
    /**
     * Deletes all of one patient's appointments. A Patient holding only the id is enough, because
     * findAppointmentsByPatient reads nothing else from it. Each removal goes through
     * removeAppointment, so teeth are removed and the last appointment recounted per appointment.
     * endTransaction also runs after an exception, which is then only logged.
     */
    public void removeAppointmentByPatientID(int patientID){
    	Patient p = new Patient();
    	p.ID = patientID;
    	try{
    		this.DBinstance.beginTransaction();
        	Appointment[] apps = this.findAppointmentsByPatient(p);
            for(int i=0;i<apps.length;i++) {
                removeAppointment(apps[i].ID);
            }
            this.DBinstance.endTransaction();
    	} catch(Exception ex){
    		this.DBinstance.endTransaction();
    		System.out.println(ex.getMessage());
    		logger.log(Level.SEVERE, null, ex);
    	}
    }
    
    public void changesAppointment(Appointment appointment, String info){
        try {
        	// Records a description change in appointment_history, comparing against the stored
        	// version. Null descriptions on either side count as empty, so null to "" writes
        	// nothing while "" to "x" writes a row. Callers run it before their update, so the
        	// stored version is still the old one.
        	Appointment old = this.findAppointmentByID(appointment.getID());
        	
            String old_description = "";
            String new_description = "";
            
            if(old.getDescription() != null){
            	old_description = old.getDescription();
            } 
            
            if(appointment.getDescription() != null){
            	new_description = appointment.getDescription();
            }
            

            if(!old_description.equals(new_description)){
	        	
            	PreparedStatement ps = this.DBinstance.getConnection().
	            	prepareStatement(CreateAppointmentHistoryQuery);
        
	            // The acting user is the one logged in according to SysOptions, not the
	            // appointment's doctor or creator.
	            User user = userCtrl.findUserByLogin(ZabusControler.getSysOptions().getLogin());
	        
	            ps.setInt(1, user.getID());
	            ps.setInt(2, appointment.getID());
	            // The patient id is read from the appointment itself, which is why callers invoke
	            // this only for visit-mode appointments.
	            ps.setInt(3, appointment.getPatient().getID());
	        
	            if(DBinstance.sqlite){
	            	ps.setString(4, Database.getTimestampFormat().format(new Date()));
	            }else
	            {
	            	ps.setTimestamp(4, new Timestamp(new Date().getTime()));
	            }
	        
	            ps.setString(5, "description");
	        
	            ps.setString(6, old_description);
	            ps.setString(7, new_description);
	        
	            ps.setString(8, info);
	            ps.executeUpdate();
            }
		} catch (SQLException ex) {
			System.out.println(ex.getMessage());			
			logger.log(Level.SEVERE, null, ex);
		} catch (DatabaseException ex) {
			System.out.println(ex.getMessage());
			logger.log(Level.SEVERE, null, ex);
		} catch (AppointmentException ex) {
			System.out.println(ex.getMessage());
			logger.log(Level.SEVERE, null, ex);
		}
    }
  
    public void changesPatient(Patient patient){
        try {
        
        // Builds a readable diff of an edited patient against the stored record and writes it as
        // one history row. The stored record is read through PatientController.getInstance()
        // rather than this.patientCtrl.
        Patient old = PatientController.getInstance().findPatientByID(patient.getID());
       
        	
        	String old_desc = "";
        	String new_desc = "";
        	// A text field adds a "label: value" line to both sides when both values are set and
        	// differ, or when the old one is null and the new one set. Clearing a field to null
        	// adds nothing. Example: old first name null and new "A" add "Imię: \n" and "Imię:
        	// A\n"; old "A" and new null add nothing.
        	if(old.getFirstName() != null && patient.getFirstName() != null && !patient.getFirstName().equals(old.getFirstName())){
        		old_desc += "Imię: "+old.getFirstName()+"\n";
        		new_desc += "Imię: "+patient.getFirstName()+"\n";
        	} else if(old.getFirstName() == null && patient.getFirstName() != null){
        		old_desc += "Imię: \n";
        		new_desc += "Imię: "+patient.getFirstName()+"\n";
        	}
        	//Nazwisko
        	if(old.getLastName() != null && patient.getLastName() != null && !patient.getLastName().equals(old.getLastName())){
        		old_desc += "Nazwisko: "+old.getLastName()+"\n";
        		new_desc += "Nazwisko: "+patient.getLastName()+"\n";
        	} else if(old.getLastName() == null && patient.getLastName() != null){
        		old_desc += "Nazwisko: \n";
        		new_desc += "Nazwisko: "+patient.getLastName()+"\n";
        	}
        	//Pesel
        	if(old.getPesel() != null && patient.getPesel() != null && !patient.getPesel().equals(old.getPesel())){
        		old_desc += "Pesel: "+old.getPesel()+"\n";
        		new_desc += "Pesel: "+patient.getPesel()+"\n";
        	} else if(old.getPesel() == null && patient.getPesel() != null){
        		old_desc += "Pesel: \n";
        		new_desc += "Pesel: "+patient.getPesel()+"\n";
        	}
        	//Data
        	if(old.getBirthDay() != null && patient.getBirthDay() != null && 
        			!dataToStr(patient.getBirthDay()).equals(dataToStr(old.getBirthDay()))){
        		old_desc += "Data ur: "+dataToStr(old.getBirthDay())+"\n";
        		new_desc += "Data ur: "+dataToStr(patient.getBirthDay())+"\n";
        	} else if(old.getBirthDay() == null && patient.getBirthDay() != null){
        		old_desc += "Data ur: \n";
        		new_desc += "Data ur: "+dataToStr(patient.getBirthDay())+"\n";
        	}
        	
        	//Adress
        	//kod pocztowy
        	if(old.getCityCode() != null && patient.getCityCode() != null && 
        			!patient.getCityCode().equals(old.getCityCode())){
        		old_desc += "Kod poczt: "+old.getCityCode()+"\n";
        		new_desc += "Kod poczt: "+patient.getCityCode()+"\n";
        	} else if(old.getCityCode() == null && patient.getCityCode() != null){
        		old_desc += "Kod poczt: \n";
        		new_desc += "Kod poczt: "+patient.getCityCode()+"\n";
        	}
        	//Kraj
        	if(old.getCountry() != null && patient.getCountry() != null && 
        			!patient.getCountry().equals(old.getCountry())){
        		old_desc += "Kraj: "+old.getCountry()+"\n";
        		new_desc += "Kraj: "+patient.getCountry()+"\n";
        	} else if(old.getCountry() == null && patient.getCountry() != null){
        		old_desc += "Kraj: \n";
        		new_desc += "Kraj: "+patient.getCountry()+"\n";
        	}
        	//Miasto
        	if(old.getCity() != null && patient.getCity() != null && 
        			!patient.getCity().equals(old.getCity())){
        		old_desc += "Miasto: "+old.getCity()+"\n";
        		new_desc += "Miasto: "+patient.getCity()+"\n";
        	} else if(old.getCity() == null && patient.getCity() != null){
        		old_desc += "Miasto: \n";
        		new_desc += "Miasto: "+patient.getCity()+"\n";
        	}
        	//Ulica
        	if(old.getStreet() != null && patient.getStreet() != null && 
        			!patient.getStreet().equals(old.getStreet())){
        		old_desc += "Ulica: "+old.getStreet()+"\n";
        		new_desc += "Ulica: "+patient.getStreet()+"\n";
        	} else if(old.getStreet() == null && patient.getStreet() != null){
        		old_desc += "Ulica: \n";
        		new_desc += "Ulica: "+patient.getStreet()+"\n";
        	}
        	
        	//Co i jak leczony
        	//Alergia
        	if(old.getAlergia() != null && patient.getAlergia() != null && 
        			!patient.getAlergia().equals(old.getAlergia())){
        		old_desc += "Alergia: "+old.getAlergia()+"\n";
        		new_desc += "Alergia: "+patient.getAlergia()+"\n";
        	} else if(old.getAlergia() == null && patient.getAlergia() != null){
        		old_desc += "Alergia: \n";
        		new_desc += "Alergia: "+patient.getAlergia()+"\n";
        	}
        	//Choroby serca
        	if(old.getChorobaSerca() != null && patient.getChorobaSerca() != null && 
        			!patient.getChorobaSerca().equals(old.getChorobaSerca())){
        		old_desc += "Choroby serca: "+old.getChorobaSerca()+"\n";
        		new_desc += "Choroby serca: "+patient.getChorobaSerca()+"\n";
        	} else if(old.getChorobaSerca() == null && patient.getChorobaSerca() != null){
        		old_desc += "Choroby serca: \n";
        		new_desc += "Choroby serca: "+patient.getChorobaSerca()+"\n";
        	}
        	//Leki
        	if(old.getPrzyjmowaneLeki() != null && patient.getPrzyjmowaneLeki() != null && 
        			!patient.getPrzyjmowaneLeki().equals(old.getPrzyjmowaneLeki())){
        		old_desc += "Leki: "+old.getPrzyjmowaneLeki()+"\n";
        		new_desc += "Leki: "+patient.getPrzyjmowaneLeki()+"\n";
        	} else if(old.getPrzyjmowaneLeki() == null && patient.getPrzyjmowaneLeki() != null){
        		old_desc += "Leki: \n";
        		new_desc += "Leki: "+patient.getPrzyjmowaneLeki()+"\n";
        	}
        	//Choroby
        	if(old.getChoroby() != null && patient.getChoroby() != null && 
        			!patient.getChoroby().equals(old.getChoroby())){
        		old_desc += "Inne: "+old.getChoroby()+"\n";
        		new_desc += "Inne: "+patient.getChoroby()+"\n";
        	} else if(old.getChoroby() == null && patient.getChoroby() != null){
        		old_desc += "Inne: \n";
        		new_desc += "Inne: "+patient.getChoroby()+"\n";
        	}
        	//Nadciśnienie
        	if(old.isNadcisnienie() != patient.isNadcisnienie()){
        		if(old.isNadcisnienie())
        			old_desc += "Nadciśnienie: TAK\n";
        		else 
        			old_desc += "Nadciśnienie: NIE\n";
        		if(patient.isNadcisnienie())
        			new_desc += "Nadciśnienie: TAK\n";
        		else 
        			new_desc += "Nadciśnienie: NIE\n";
        	}
        	//Cukrzyca
        	if(old.isCukrzyca() != patient.isCukrzyca()){
        		if(old.isCukrzyca())
        			old_desc += "Cukrzyca: TAK\n";
        		else 
        			old_desc += "Cukrzyca: NIE\n";
        		if(patient.isCukrzyca())
        			new_desc += "Cukrzyca: TAK\n";
        		else 
        			new_desc += "Cukrzyca: NIE\n";
        	}
        	//Astma
        	if(old.isAstma() != patient.isAstma()){
        		if(old.isAstma())
        			old_desc += "Astma: TAK\n";
        		else 
        			old_desc += "Astma: NIE\n";
        		if(patient.isAstma())
        			new_desc += "Astma: TAK\n";
        		else 
        			new_desc += "Astma: NIE\n";
        	}
        	//Skaza Krwotoczna
        	if(old.isSkazaKrwotoczna() != patient.isSkazaKrwotoczna()){
        		if(old.isSkazaKrwotoczna())
        			old_desc += "Skaza Krwotoczna: TAK\n";
        		else 
        			old_desc += "Skaza Krwotoczna: NIE\n";
        		if(patient.isSkazaKrwotoczna())
        			new_desc += "Skaza Krwotoczna: TAK\n";
        		else 
        			new_desc += "Skaza Krwotoczna: NIE\n";
        	}
        	//Epilepsja
        	if(old.isEpilepsja() != patient.isEpilepsja()){
        		if(old.isEpilepsja())
        			old_desc += "Epilepsja: TAK\n";
        		else 
        			old_desc += "Epilepsja: NIE\n";
        		if(patient.isEpilepsja())
        			new_desc += "Epilepsja: TAK\n";
        		else 
        			new_desc += "Epilepsja: NIE\n";
        	}
        	//Żółtaczka
        	if(old.isZoltaczka() != patient.isZoltaczka()){
        		if(old.isZoltaczka())
        			old_desc += "Żółtaczka: TAK\n";
        		else 
        			old_desc += "Żółtaczka: NIE\n";
        		if(patient.isZoltaczka())
        			new_desc += "Żółtaczka: TAK\n";
        		else 
        			new_desc += "Żółtaczka: NIE\n";
        	}
        	//Gruzlica
        	if(old.isGruzlica() != patient.isGruzlica()){
        		if(old.isGruzlica())
        			old_desc += "Gruzlica: TAK\n";
        		else 
        			old_desc += "Gruzlica: NIE\n";
        		if(patient.isGruzlica())
        			new_desc += "Gruzlica: TAK\n";
        		else 
        			new_desc += "Gruzlica: NIE\n";
        	}
        	//AIDS
        	if(old.isAIDS() != patient.isAIDS()){
        		if(old.isAIDS())
        			old_desc += "AIDS: TAK\n";
        		else 
        			old_desc += "AIDS: NIE\n";
        		if(patient.isAIDS())
        			new_desc += "AIDS: TAK\n";
        		else 
        			new_desc += "AIDS: NIE\n";
        	}
        	//Przeszczep
        	if(old.isPrzeszczep() != patient.isPrzeszczep()){
        		if(old.isPrzeszczep())
        			old_desc += "Przeszczep: TAK\n";
        		else 
        			old_desc += "Przeszczep: NIE\n";
        		if(patient.isPrzeszczep())
        			new_desc += "Przeszczep: TAK\n";
        		else 
        			new_desc += "Przeszczep: NIE\n";
        	}
        	//Znieczulony
        	if(old.isZnieczulony() != patient.isZnieczulony()){
        		if(old.isZnieczulony())
        			old_desc += "Znieczulony: TAK\n";
        		else 
        			old_desc += "Znieczulony: NIE\n";
        		if(patient.isZnieczulony())
        			new_desc += "Znieczulony: TAK\n";
        		else 
        			new_desc += "Znieczulony: NIE\n";
        	}
        	
        	//Telefon domowy
        	if(old.getPhoneHomeNumber() != null && patient.getPhoneHomeNumber() != null && 
        			!patient.getPhoneHomeNumber().equals(old.getPhoneHomeNumber())){
        		old_desc += "Telefon domowy: "+old.getPhoneHomeNumber()+"\n";
        		new_desc += "Telefon domowy: "+patient.getPhoneHomeNumber()+"\n";
        	} else if(old.getPhoneHomeNumber() == null && patient.getPhoneHomeNumber() != null){
        		old_desc += "Telefon domowy: \n";
        		new_desc += "Telefon domowy: "+patient.getPhoneHomeNumber()+"\n";
        	}
        	//Telefon
        	if(old.getPhoneNumber() != null && patient.getPhoneNumber() != null && 
        			!patient.getPhoneNumber().equals(old.getPhoneNumber())){
        		old_desc += "Telefon: "+old.getPhoneNumber()+"\n";
        		new_desc += "Telefon: "+patient.getPhoneNumber()+"\n";
        	} else if(old.getPhoneNumber() == null && patient.getPhoneNumber() != null){
        		old_desc += "Telefon: \n";
        		new_desc += "Telefon: "+patient.getPhoneNumber()+"\n";
        	}
        	//email
        	if(old.getEmail() != null && patient.getEmail() != null && 
        			!patient.getEmail().equals(old.getEmail())){
        		old_desc += "Email: "+old.getEmail()+"\n";
        		new_desc += "Email: "+patient.getEmail()+"\n";
        	} else if(old.getEmail() == null && patient.getEmail() != null){
        		old_desc += "Email: \n";
        		new_desc += "Email: "+patient.getEmail()+"\n";
        	}
           // A row is written only if the two texts differ. They can still be equal after a
           // null-to-empty change, which adds the same "label: " line to both sides, and nothing
           // is written then.
           if(!old_desc.equals(new_desc)){
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(CreateAppointmentHistoryQuery);
            
            User user = userCtrl.findUserByLogin(ZabusControler.getSysOptions().getLogin());
        
            ps.setInt(1, user.getID());
            // Appointment id 0 marks the row as a patient edit rather than an appointment change.
            ps.setInt(2, 0);
            ps.setInt(3, patient.getID());
        
            if(DBinstance.sqlite){
            	ps.setString(4, Database.getTimestampFormat().format(new Date()));
            }else
            {
            	ps.setTimestamp(4, new Timestamp(new Date().getTime()));
            }
        
            ps.setString(5, "edit patient");
        
            ps.setString(6, old_desc);
            ps.setString(7, new_desc);
        
            // Patient edits carry no info note, so the last column is empty; any exception in this
            // method is only logged.
            ps.setString(8, "");
            ps.executeUpdate();
           }
		} catch (Exception ex) {		
			System.out.println(ex.getMessage());			
			logger.log(Level.SEVERE, null, ex);
		} 
    }
    
    /**
     * Formats a date as yyyy-MM-dd using the old Date getters. getYear counts from 1900 and
     * getMonth from 0, so both are shifted, and month and day below 10 get a leading zero.
     * Example: getMonth 0 and getDate 5 end the text with "-01-05". Callers check the date for
     * null before calling.
     */
    private String dataToStr(Date in){
    	String out = "";
    	if(in != null){
    		out += Integer.toString(in.getYear()+1900)+"-";
    	}
    	if(in.getMonth()+1 < 10)
    		out += "0"+(in.getMonth()+1)+"-";
    	else
    		out += (in.getMonth()+1)+"-";
    	if(in.getDate() < 10)
    		out += "0"+in.getDate();
    	else
    		out += in.getDate();
    	return out;
    }
    
    /**
     * Logs a deletion in appointment_history with empty old and new text; the info text carries
     * the appointment date in Date.toString form. Appointments without a patient are stored with
     * patient id 0. It only writes history; the remove methods do the deleting.
     */
    public void changesDelateAppointment(Appointment appointment){
        try {
           
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(CreateAppointmentHistoryQuery);
            
            User user = userCtrl.findUserByLogin(ZabusControler.getSysOptions().getLogin());
        
            ps.setInt(1, user.getID());
            ps.setInt(2, appointment.getID());
            if(appointment.getPatient() != null){
            	ps.setInt(3, appointment.getPatient().getID());
            }else{
            	ps.setInt(3, 0);
            }
        
            if(DBinstance.sqlite){
            	ps.setString(4, Database.getTimestampFormat().format(new Date()));
            }else
            {
            	ps.setTimestamp(4, new Timestamp(new Date().getTime()));
            }
        
            ps.setString(5, "delete appointment");
        
            ps.setString(6, "");
            ps.setString(7, "");
        
            ps.setString(8, "Wizyta z dnia "+appointment.getDate());
            ps.executeUpdate();
        
		} catch (SQLException ex) {		
			System.out.println(ex.getMessage());			
			logger.log(Level.SEVERE, null, ex);
		}
    }
    
    /**
     * Saves every column except type, then replaces the tooth rows with appointment.tooths. For a
     * visit, the description change is logged first, while the database still holds the old text,
     * and the patient's last appointment is recounted after the update. An unknown doctor or
     * creator login throws UserException before any write, and the tooth step is then skipped. An
     * SQL error is only logged, and the teeth are still rewritten.
     */
    public void updateAppointment(Appointment appointment) throws AppointmentException, UserException, DatabaseException{
         User user = userCtrl.findUserByLogin(appointment.getLogin());
         User creator = userCtrl.findUserByLogin(appointment.getCreator());
         try{
             if(user==null || creator==null) throw new UserException("", UserExceptionCode.UserNotExists);
             else{
                 int patientId = -1;
                 // Non-visit entries keep patient id -1 in the updated row.
                 if(appointment.isVisitMode()) patientId = appointment.patient.ID;
                 // poleceniea UPDATE
                 if(appointment.isVisitMode()) {
                	 this.changesAppointment(appointment, "");                
                 }
                 
                 PreparedStatement ps = this.DBinstance.getConnection().
                         prepareStatement(this.UpdateAppointmentQuery);
                 
                 ps.setString(1, appointment.description);
                 ps.setInt(2, user.getID());
                 ps.setString(3, appointment.organizer_description);
                 
                 if(DBinstance.sqlite){
                         ps.setString(4, Database.getTimestampFormat().format(appointment.date));
                         ps.setString(5, Database.getTimestampFormat().format(appointment.duration));
                 }
                         else{
                         ps.setTimestamp(4, new Timestamp(appointment.date.getTime()));
                         ps.setTimestamp(5, new Timestamp(appointment.duration.getTime()));
                 }
                         
                 ps.setInt(6, patientId);
                 ps.setInt(7, creator.getID());
                 ps.setString(8, appointment.getVisitPurpose());
                 ps.setInt(9, appointment.ID);
                 ps.executeUpdate();
                 if(appointment.isVisitMode()) patientCtrl.reCountLastAppointment(appointment.getPatient().getID());

             }
         }
         catch(SQLException ex){
        	 System.out.println(ex.getMessage());
             logger.log(Level.SEVERE, null, ex);
         }
         // usunięcie starych zębów wizyty
         this.DBinstance.beginTransaction();
         // Removing before adding makes appointment.tooths the complete set of tooth rows. Both
         // steps run between beginTransaction and endTransaction.
         this.toothCtrl.removeTooths(appointment.ID);
         // zapisanie nowych zębów wizyty
         this.toothCtrl.addTooths(appointment.ID, appointment.tooths);
         this.DBinstance.endTransaction();
         if(appointment.isVisitMode()) {
         /*Sprawdzenie i automatyczna aktualizacja eWUsu*/
	         checkEwusStatus(appointment, user);
         }
    }
    /**
     * Runs only the tooth-replacement step of updateAppointment. It deletes the appointment's
     * tooth rows and inserts appointment.tooths between beginTransaction and endTransaction. The
     * appointment row itself is untouched.
     */
    public void updateAppointmentTooths(Appointment appointment) throws AppointmentException, DatabaseException{
        // usunięcie starych zębów wizyty
        this.DBinstance.beginTransaction();
        this.toothCtrl.removeTooths(appointment.ID);
        // zapisanie nowych zębów wizyty
        this.toothCtrl.addTooths(appointment.ID, appointment.tooths);
        this.DBinstance.endTransaction();

   }
    /**
     * Performs the same column update as updateAppointment, with three differences. No history row
     * is written, and the tooth rows stay as they are. Instead of a recount, the appointment is
     * handed to patientCtrl.setLastAppointment, a call that runs for non-visit entries too.
     */
    public void updateAppointmentWithoutTooths(Appointment appointment) throws AppointmentException, UserException, DatabaseException{
        // tylko update bez zębów
        User user = userCtrl.findUserByLogin(appointment.getLogin());
        User creator = userCtrl.findUserByLogin(appointment.getCreator());
        try{
            if(user==null || creator==null) throw new UserException("", UserExceptionCode.UserNotExists);
            else{
                int patientId = -1;
                if(appointment.isVisitMode()) patientId = appointment.patient.ID;
                // poleceniea UPDATE
                PreparedStatement ps = this.DBinstance.getConnection().
                        prepareStatement(this.UpdateAppointmentQuery);
                ps.setString(1, appointment.description);
                ps.setInt(2, user.getID());
                ps.setString(3, appointment.organizer_description);
                if(DBinstance.sqlite){
                    ps.setString(4, Database.getTimestampFormat().format(appointment.date));
                    ps.setString(5, Database.getTimestampFormat().format(appointment.duration));
                }
                else{
                    ps.setTimestamp(4, new Timestamp(appointment.date.getTime()));
                    ps.setTimestamp(5, new Timestamp(appointment.duration.getTime()));
                }
                ps.setInt(6, patientId);
                ps.setInt(7, creator.getID());
                ps.setString(8, appointment.getVisitPurpose());
                ps.setInt(9, appointment.ID);
                ps.executeUpdate();
                patientCtrl.setLastAppointment(appointment);

            }
        }
        catch(SQLException ex){
            System.out.println(ex.getMessage());
            logger.log(Level.SEVERE, null, ex);
        }
        /*Sprawdzenie i automatyczna aktualizacja eWUsu*/
        if(appointment.isVisitMode()) {
	        checkEwusStatus(appointment, user);
        }
    }
    /**
     * Changes only the description. For a visit, the history row with info as its note is written
     * first, because changesAppointment compares against the stored text. Run after the update, it
     * would find no difference.
     */
    public void updateAppointmentNote(Appointment appointment, String info){
        if(appointment.isVisitMode()) {
        	this.changesAppointment(appointment, info);
        }  
    	
        try{
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(UpdateAppointmentNoteQuery);
            ps.setString(1, appointment.description);
            ps.setInt(2, appointment.ID);
            ps.executeUpdate();
        }
        catch(SQLException ex){
        	System.out.println(ex.getMessage());
            logger.log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Returns all appointments, newest first, with one extra patient lookup per row. A failed
     * lookup is logged and leaves the patient unset. Creator, type and doctor id are not read
     * here, so visit mode keeps its Appointment default and tooths stays null.
     */
    public Appointment[] getAppointments() throws DatabaseException, AppointmentException{
        Appointment appointment=null;
        List<Appointment> appointments = new ArrayList<Appointment>();
        try{
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(this.GetAllAppointmentsQuery);
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                appointment = new Appointment();
                 appointment.ID = rs.getInt("appointmentid");
                if(DBinstance.sqlite){
                    // Timestamp.valueOf needs the stored text in yyyy-mm-dd hh:mm:ss[.f...] form;
                    // other text throws IllegalArgumentException, which is not caught in this
                    // method.
                    appointment.date=Timestamp.valueOf(rs.getString("data"));
                    appointment.duration=Timestamp.valueOf(rs.getString("duration"));
                 }
                else{
                    appointment.date = rs.getTimestamp("data");
                    appointment.duration = rs.getTimestamp("duration");
                }
                appointment.description = rs.getString("description");
                appointment.login = rs.getString("login");
                appointment.organizer_description = rs.getString("organizer_description");
                appointment.tooths = null;
                appointment.setVisitPurpose(rs.getString("visit_purpose"));
                try {
					appointment.patient = this.patientCtrl.findPatientByID(rs.getInt("patientid"));
				} catch (PatientException ex) {
					logger.log(Level.SEVERE, null, ex);
				}
                appointments.add(appointment);
            }
            rs.close();
        }
        catch(SQLException ex){
            System.out.println(ex.getMessage());
            logger.log(Level.SEVERE, null, ex);
        }
        return appointments.toArray(new Appointment[0]);
    }
    /**
     * Returns the appointment with this id, or null when none exists or the query fails. It fills
     * creator and sets the doctor id from a.userid. Teeth are not loaded.
     */
    public Appointment findAppointmentByID(int id) throws DatabaseException, AppointmentException{
      Appointment appointment = null;
      Log.getLogger().info("Pobranie danych o wizytcie: "+id);
      try{
          PreparedStatement ps = this.DBinstance.getConnection().
                  prepareStatement(FindAppointmentByIDQuery);
          ps.setInt(1, id);
          ResultSet rs = ps.executeQuery();
          if(rs.next()){
              appointment = new Appointment();
              appointment.ID = rs.getInt("appointmentid");
              if(DBinstance.sqlite){
                  appointment.date=Timestamp.valueOf(rs.getString("data"));
                  appointment.duration=Timestamp.valueOf(rs.getString("duration"));
              }
                  else{
                    appointment.date = rs.getTimestamp("data");
                    appointment.duration = rs.getTimestamp("duration");
                }
              appointment.description = rs.getString("description");
              appointment.login = rs.getString("login");
              appointment.creator = rs.getString("creator"); 
              appointment.organizer_description = rs.getString("organizer_description");
              appointment.setVisitPurpose(rs.getString("visit_purpose"));
              appointment.setIdDoctor(rs.getInt("userid"));
              appointment.tooths = null;
              try {
            	  appointment.patient = this.patientCtrl.findPatientByID(rs.getInt("patientid"));
              } catch (PatientException ex) {
            	  logger.log(Level.SEVERE, null, ex);
              }
          }
          rs.close();
          ps.close();
       }
       catch(SQLException ex){
           logger.log(Level.SEVERE, null, ex);
       }
       return appointment;
   }
    /**
     * Day view for all users; passes a null user id to the filtered form.
     */
    public Appointment[] findAppointmentsByDate(java.util.Date pDate) throws DatabaseException, AppointmentException{
        return findAppointmentsByDate(pDate, null);
     }
    /**
     * Returns every appointment on pDate's calendar day, newest first, optionally for one doctor
     * whose id is the second placeholder. Type 0 rows become visits. A patient lookup is made for
     * every row, non-visits included, and its failure is only logged.
     */
    public Appointment[] findAppointmentsByDate(java.util.Date pDate, Long pUserId) throws DatabaseException, AppointmentException{
       Appointment appointment=null;
       List<Appointment> appointments = new ArrayList<Appointment>();
       try{
           String query = FindAppointmentsByDateQuery;
           if(pUserId != null){
        	   query = FindAppointmentsByDateAndUserIdQuery;
           }
           PreparedStatement ps = this.DBinstance.getConnection().prepareStatement(query);
           if(DBinstance.sqlite){
        	   ps.setString(1, Database.getDateFormat().format(pDate));
           }
           else{
        	   ps.setDate(1, new java.sql.Date(pDate.getTime()));
           }   
           if(pUserId != null){
        	   ps.setLong(2, pUserId);
           }
           ResultSet rs = ps.executeQuery();
           while(rs.next()){
               appointment = new Appointment();
               appointment.ID = rs.getInt("appointmentid");
               if(DBinstance.sqlite){
                   appointment.date=Timestamp.valueOf(rs.getString("data"));
                   appointment.duration=Timestamp.valueOf(rs.getString("duration"));
                 }
                    else{
                    appointment.date = rs.getTimestamp("data");
                    appointment.duration = rs.getTimestamp("duration");
                    }
                    appointment.description = rs.getString("description");
                    appointment.login = rs.getString("login");
                    appointment.creator = rs.getString("creator"); 
                    appointment.organizer_description = rs.getString("organizer_description");
                    // Type is read back into visit mode: 0 gives a visit, and any other value
                    // gives a non-visit entry.
                    appointment.setVisitMode(rs.getInt("type") == 0? true : false);
                    appointment.setVisitPurpose(rs.getString("visit_purpose"));
                    appointment.tooths = null;
                    try {
                    	appointment.patient = this.patientCtrl.findPatientByID(rs.getInt("patientid"));
                    } catch (PatientException ex) {
                    	logger.log(Level.SEVERE, null, ex);
                    }
                    appointments.add(appointment);
               }
               rs.close();
           }
           catch(SQLException ex){
               logger.log(Level.SEVERE, null, ex);
           }
        return appointments.toArray(new Appointment[0]);    
    }
       
    /**
     * Works like findAppointmentsByDate, except that with a user id the query also requires
     * patientid > 0, so entries stored with -1 are dropped. Without a user id it runs the
     * unfiltered day query.
     */
    public Appointment[] findOnlyAppointmentsByDate(java.util.Date pDate, Long pUserId) throws DatabaseException, AppointmentException{
        Appointment appointment=null;
        List<Appointment> appointments = new ArrayList<Appointment>();
        try{
            String query = FindAppointmentsByDateQuery;
            if(pUserId != null){
         	   query = FindAppointmentsByDateAndUserIdQuery2;
            }
            PreparedStatement ps = this.DBinstance.getConnection().prepareStatement(query);
            if(DBinstance.sqlite){
         	   ps.setString(1, Database.getDateFormat().format(pDate));
            }
            else{
         	   ps.setDate(1, new java.sql.Date(pDate.getTime()));
            }   
            if(pUserId != null){
         	   ps.setLong(2, pUserId);
            }
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                appointment = new Appointment();
                appointment.ID = rs.getInt("appointmentid");
                if(DBinstance.sqlite){
                    appointment.date=Timestamp.valueOf(rs.getString("data"));
                    appointment.duration=Timestamp.valueOf(rs.getString("duration"));
                  }
                     else{
                     appointment.date = rs.getTimestamp("data");
                     appointment.duration = rs.getTimestamp("duration");
                     }
                     appointment.description = rs.getString("description");
                     appointment.login = rs.getString("login");
                     appointment.creator = rs.getString("creator"); 
                     appointment.organizer_description = rs.getString("organizer_description");
                     appointment.setVisitMode(rs.getInt("type") == 0? true : false);
                     appointment.setVisitPurpose(rs.getString("visit_purpose"));
                     appointment.tooths = null;
                     try {
                     	appointment.patient = this.patientCtrl.findPatientByID(rs.getInt("patientid"));
                     } catch (PatientException ex) {
                     	logger.log(Level.SEVERE, null, ex);
                     }
                     appointments.add(appointment);
                }
                rs.close();
            }
            catch(SQLException ex){
                logger.log(Level.SEVERE, null, ex);
            }
         return appointments.toArray(new Appointment[0]);    
     }
    
    /**
     * Zwraca liczbę wizyt użytkownika w danym dniu, -1 w razie błędu
     * @param pDate
     * @param pUserId
     * @return
     * @throws DatabaseException
     * @throws AppointmentException
     */
    public int findAppointmentsByDateRev(Date pDate, long pUserId) throws DatabaseException, AppointmentException{
		// count() always yields one row, so rs.next() is not checked; a day without appointments
		// gives 0.
		try {
			PreparedStatement ps = this.DBinstance.getConnection().
                      prepareStatement(FindAppointmentsByDateAndUserID);
			if(DBinstance.sqlite){
	        	   ps.setString(1, Database.getDateFormat().format(pDate));
	        }
	        else{
	        	   ps.setDate(1, new java.sql.Date(pDate.getTime()));
	        }   
	        ps.setLong(2, pUserId);
	        
	        
			ResultSet rs = ps.executeQuery();
			rs.next();
			int result = rs.getInt(1);
			rs.close();
			return result;
		} catch (SQLException ex) {
			System.out.println("Error during getting number of visit for user: "+ex.getMessage());
			logger.log(Level.SEVERE, "Error during getting number of visit for user", ex);
		}
		
       return -1;    
   }
    
    /**
     * Runs FindAppointmentsByDateAndUserID2, whose text matches the first count query. It
     * therefore counts all of the user's appointments that day and also returns -1 on error.
     */
    public int findAppointmentsByDateRev2(Date pDate, long pUserId) throws DatabaseException, AppointmentException{
		try {
			PreparedStatement ps = this.DBinstance.getConnection().
                      prepareStatement(FindAppointmentsByDateAndUserID2);
			if(DBinstance.sqlite){
	        	   ps.setString(1, Database.getDateFormat().format(pDate));
	        }
	        else{
	        	   ps.setDate(1, new java.sql.Date(pDate.getTime()));
	        }   
	        ps.setLong(2, pUserId);
	        
	        
			ResultSet rs = ps.executeQuery();
			rs.next();
			int result = rs.getInt(1);
			rs.close();
			return result;
		} catch (SQLException ex) {
			System.out.println("Error during getting number of visit for user: "+ex.getMessage());
			logger.log(Level.SEVERE, "Error during getting number of visit for user", ex);
		}
		
       return -1;    
   }
    
    /**
     * Picks the query by which bounds are given: BETWEEN when both are set, up to end when begin
     * is null, from begin when only begin is set. Bounds are whole days. Visit mode and doctor id
     * are not filled.
     */
    public Appointment[] findPatientAppointmentsBetween(int id, Date begin, Date end) throws DatabaseException{
        Appointment appointment=null;
        List<Appointment> appointments = new ArrayList<Appointment>();
        PreparedStatement ps = null;
        /*Zakres od-do, do lub od w zależności od podanych dat*/
        try{
        	if(begin != null && end != null){
        		ps = this.DBinstance.getConnection().
        				prepareStatement(FindAppointmentsByPatientAndDateBetweenQuery);  
        		if(DBinstance.sqlite){
        			ps.setString(2, Database.getDateFormat().format(begin));
        			ps.setString(3, Database.getDateFormat().format(end));
        		}
        		else{
        			ps.setDate(2, new java.sql.Date(begin.getTime()));
        			ps.setDate(3, new java.sql.Date(end.getTime()));
        		}
        	} else if(begin == null){
        		ps = this.DBinstance.getConnection().
    					prepareStatement(FindAppointmentsByPatientAndDateToQuery);
        		if(DBinstance.sqlite){        			
        			ps.setString(2, Database.getDateFormat().format(end));        			
        		}
        		else{ 			
        			ps.setDate(2, new java.sql.Date(end.getTime()));        			
        		}
        		
        	} else {
        		if(end != null){
        			throw new NullPointerException("begin or end must be != null");
        		}else{
        			ps = this.DBinstance.getConnection().
        					prepareStatement(FindAppointmentsByPatientAndDateFromQuery);
        			if(DBinstance.sqlite){        				
        				ps.setString(2, Database.getDateFormat().format(begin));
        			}
        			else{        				
        				ps.setDate(2, new java.sql.Date(begin.getTime()));
        			}
        		}
        	}
            // Set after the branch because every patient query has the patient id as its first
            // placeholder; only the date placeholders differ in count.
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                appointment = new Appointment();
                appointment.ID = rs.getInt("appointmentid");
               if(DBinstance.sqlite){
                   appointment.date=Timestamp.valueOf(rs.getString("data"));
                   appointment.duration=Timestamp.valueOf(rs.getString("duration"));
                 }
                    else{
                    appointment.date = rs.getTimestamp("data");
                    appointment.duration = rs.getTimestamp("duration");
                    }
                    appointment.description = rs.getString("description");
                    appointment.login = rs.getString("login");
                    appointment.creator = rs.getString("creator");
                    appointment.organizer_description = rs.getString("organizer_description");
                    appointment.tooths = null;     
                    appointment.setVisitPurpose(rs.getString("visit_purpose"));
                    try {
                    	appointment.patient = this.patientCtrl.findPatientByID(rs.getInt("patientid"));
                    } catch (PatientException ex) {
                    	logger.log(Level.SEVERE, null, ex);
                    }
                    appointments.add(appointment);
               }
               rs.close();
           }
           catch(SQLException ex){
        	   System.out.println(ex.getMessage());
               logger.log(Level.SEVERE, null, ex);
           }
        return appointments.toArray(new Appointment[0]);    
    }
    
    public Appointment[] findAppointmentsBetween(java.util.Date pBegin, java.util.Date pEnd) throws DatabaseException, AppointmentException{
    	return findAppointmentsBetween( pBegin,pEnd, null);
    }
    
    /**
     * Follows the same bound rules as findPatientAppointmentsBetween, with an optional doctor
     * filter. index counts placeholders as dates are bound, so the user id lands right after them:
     * at 3 with two dates and at 2 with one. Rows carry type and userid, so visit mode and doctor
     * id are filled. Only visits trigger a patient lookup.
     */
    public Appointment[] findAppointmentsBetween(java.util.Date pBegin, java.util.Date pEnd, Long pUserId) throws DatabaseException, AppointmentException{
        Appointment appointment=null;
        List<Appointment> appointments = new ArrayList<Appointment>();
        PreparedStatement ps = null;
        /*zakres od-do, do lub od w zależności od podanych dat*/
        try{
        	int index = 1;
        	if(pBegin != null && pEnd != null){
        		if(pUserId != null){
        			ps = this.DBinstance.getConnection().
                            prepareStatement(FindAppointmentsByDateBetweenAndUserIdQuery);
        		}else{
        			ps = this.DBinstance.getConnection().
                            prepareStatement(FindAppointmentsByDateBetweenQuery);
        		}
        		if(DBinstance.sqlite){
        			ps.setString(index++, Database.getDateFormat().format(pBegin));
        			ps.setString(index++, Database.getDateFormat().format(pEnd));
                }
                else{
                	ps.setDate(index++, new java.sql.Date(pBegin.getTime()));
                	ps.setDate(index++, new java.sql.Date(pEnd.getTime()));
                }
        	} else if(pBegin == null){
        		if(pUserId != null){
        			ps = this.DBinstance.getConnection().
                            prepareStatement(FindAppointmentsByDateToAndUserIdQuery);
        		}else{
        			ps = this.DBinstance.getConnection().
                            prepareStatement(FindAppointmentsByDateToQuery);
        		}
        		if(DBinstance.sqlite){
        			ps.setString(index++, Database.getDateFormat().format(pEnd));
                }
                else{
                	ps.setDate(index++, new java.sql.Date(pEnd.getTime()));
                }
        	} else {
        		if(pEnd != null){
        			throw new NullPointerException("begin or end must be != null");
        		}else{
        			if(pUserId != null){
                		ps = this.DBinstance.getConnection().
                                prepareStatement(FindAppointmentsByDateFromAndUserIdQuery);
        			}else{
        				ps = this.DBinstance.getConnection().
    							prepareStatement(FindAppointmentsByDateFromQuery);
        			}
        			if(DBinstance.sqlite){
        				ps.setString(index++, Database.getDateFormat().format(pBegin));
                    }
                    else{
                    	ps.setDate(index++, new java.sql.Date(pBegin.getTime()));
                    }
        		}
        	}
        	if(pUserId != null){
        		ps.setLong(index++, pUserId);
        	}
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                appointment = new Appointment();
                appointment.ID = rs.getInt("appointmentid");
               if(DBinstance.sqlite){
                   appointment.date=Timestamp.valueOf(rs.getString("data"));
                   appointment.duration=Timestamp.valueOf(rs.getString("duration"));
                 }
                    else{
                    appointment.date = rs.getTimestamp("data");
                    appointment.duration = rs.getTimestamp("duration");
                    }
                    appointment.description = rs.getString("description");
                    appointment.login = rs.getString("login");
                    appointment.creator = rs.getString("creator");
                    appointment.organizer_description = rs.getString("organizer_description");
                    appointment.tooths = null;  
                    appointment.setVisitMode(rs.getInt("type") == 0? true : false);
                    appointment.setVisitPurpose(rs.getString("visit_purpose"));
                    appointment.setIdDoctor(rs.getInt("userid"));
                    if (appointment.isVisitMode()){
                    	try{
                    		appointment.patient = this.patientCtrl.findPatientByID(rs.getInt("patientid"));
                    	} catch (PatientException ex){
                    		logger.log(Level.SEVERE, null, ex);
                    	}
		            } else {
		            	// Non-visit entries keep their organizer text, set again here through the
		            	// setter after the direct assignment above.
		            	appointment.setOrganizerDescription(rs.getString("organizer_description"));
		            }
                    appointments.add(appointment);
               }
               rs.close();
           }
           catch(SQLException ex){
        	   System.out.println(ex.getMessage());
               logger.log(Level.SEVERE, null, ex);
           }
        return appointments.toArray(new Appointment[0]);    
    }
    
    /**
     * Same null rules as the day-based variant, but full timestamps are compared (formatted with
     * getTimestampFormat on SQLite) rather than whole days.
     */
    public Appointment[] findAppointmentsBetween(Timestamp begin, Timestamp end) throws DatabaseException, AppointmentException{
        Appointment appointment=null;
        List<Appointment> appointments = new ArrayList<Appointment>();
        PreparedStatement ps = null;
        // Example: begin 09:00 and end 12:00 on one day return appointments starting at 09:00
        // through 12:00 inclusive. These rows carry no type or userid, so visit mode and doctor id
        // stay unset.
        try{
        	if(begin != null && end != null){
        		
        		ps = this.DBinstance.getConnection().
                        prepareStatement(FindAppointmentsByDateTimeBetweenQuery);  
        		if(DBinstance.sqlite){
        			ps.setString(1, Database.getTimestampFormat().format(begin));
        			ps.setString(2, Database.getTimestampFormat().format(end));
                }
                else{
                	ps.setTimestamp(1, begin);
                	ps.setTimestamp(2, end);
                }
        	} else if(begin == null){
        		ps = this.DBinstance.getConnection().
                        prepareStatement(FindAppointmentsByDateTimeToQuery);
        		if(DBinstance.sqlite){           			
        			ps.setString(1, Database.getTimestampFormat().format(end)); 
                }
                else{                	
                	ps.setTimestamp(1, end);
                }
        	} else {
        		if(end != null){
        			throw new NullPointerException("begin or end must be != null");
        		}else{
        			ps = this.DBinstance.getConnection().
                            prepareStatement(FindAppointmentsByDateTimeFromQuery);
        			if(DBinstance.sqlite){           			
        				ps.setString(1, Database.getTimestampFormat().format(begin));
                    }
                    else{                	
                    	ps.setTimestamp(1, begin);
                    }
        		}
        	}
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                appointment = new Appointment();
                appointment.ID = rs.getInt("appointmentid");
               if(DBinstance.sqlite){
                   appointment.date=Timestamp.valueOf(rs.getString("data"));
                   appointment.duration=Timestamp.valueOf(rs.getString("duration"));
                 }
                    else{
                    appointment.date = rs.getTimestamp("data");
                    appointment.duration = rs.getTimestamp("duration");
                    }
                    appointment.description = rs.getString("description");
                    appointment.login = rs.getString("login");
                    appointment.creator = rs.getString("creator");
                    appointment.organizer_description = rs.getString("organizer_description");
                    appointment.tooths = null;                                        
                    appointment.setVisitPurpose(rs.getString("visit_purpose"));
                    try {
                    	appointment.patient = this.patientCtrl.findPatientByID(rs.getInt("patientid"));
                    } catch (PatientException ex) {
                    	logger.log(Level.SEVERE, null, ex);
                    }
                    appointments.add(appointment);
               }
               rs.close();
           }
           catch(SQLException ex){
        	   System.out.println(ex.getMessage());
               logger.log(Level.SEVERE, null, ex);
           }
        return appointments.toArray(new Appointment[0]);    
    }
    
    /**
     * Lists the patient's appointments that include the given tooth, newest first. The Patient
     * passed in is attached as is instead of being reloaded. The doctor is built as a UserHeader
     * from the joined user's names and login.
     */
    public Appointment[] findAppointmentsByPatientTooth(Patient patient, int toothNumber) throws DatabaseException, AppointmentException{
    	Log.getLogger().info("Pobranie wizyt dla pacjent: "+patient.getID()+" którego ząb = "+toothNumber);
        Appointment appointment=null;
        List<Appointment> appointments = new ArrayList<Appointment>();
        try{
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(GetAppointmentsByPatientToothQuery);
            ps.setInt(1, patient.ID);
            ps.setInt(2, toothNumber);
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                appointment = new Appointment();
                appointment.ID = rs.getInt("appointmentid");
                if(DBinstance.sqlite){
                    appointment.date=Timestamp.valueOf(rs.getString("data"));
                    appointment.duration=Timestamp.valueOf(rs.getString("duration"));
                 }
                 else{
                    appointment.date = rs.getTimestamp("data");
                    appointment.duration = rs.getTimestamp("duration");
                 }
                 appointment.description = rs.getString("description");
                 appointment.login = rs.getString("login");
                 appointment.creator = rs.getString("creator");
                 appointment.organizer_description = rs.getString("organizer_description");
                 appointment.tooths = null;
                 appointment.patient = patient;
                 appointment.setDoctor(new UserHeader());                 
                 appointment.getDoctor().setFirstName(rs.getString("firstname"));
                 appointment.getDoctor().setLastName(rs.getString("lastname"));
                 appointment.getDoctor().setLogin(rs.getString("login"));             
                 appointment.setVisitPurpose(rs.getString("visit_purpose"));
                 appointments.add(appointment);   
            }
            rs.close();
        }
        catch(SQLException ex){
        	System.out.println(ex.getMessage());        	 
            logger.log(Level.SEVERE, null, ex);
        }
        return appointments.toArray(new Appointment[0]);    
    }
    
    /**
     * Lists all of one patient's appointments, newest first, attaching the caller's Patient object
     * and a UserHeader doctor. Type, visit mode and teeth are not loaded. Only the patient's id is
     * read, which lets removeAppointmentByPatientID pass a bare Patient.
     */
    public Appointment[] findAppointmentsByPatient(Patient patient) throws DatabaseException, AppointmentException{
    	Log.getLogger().info("Pobranie wizyt dla pacjent: "+patient.getID());
        Appointment appointment=null;
        List<Appointment> appointments = new ArrayList<Appointment>();
        try{
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(this.GetAppointmentsByPatientQuery);
            ps.setInt(1, patient.ID);
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                appointment = new Appointment();
                appointment.ID = rs.getInt("appointmentid");
                if(DBinstance.sqlite){
                    appointment.date=Timestamp.valueOf(rs.getString("data"));
                    appointment.duration=Timestamp.valueOf(rs.getString("duration"));
                 }
                 else{
                    appointment.date = rs.getTimestamp("data");
                    appointment.duration = rs.getTimestamp("duration");
                 }
                 appointment.description = rs.getString("description");
                 appointment.login = rs.getString("login");
                 appointment.creator = rs.getString("creator");
                 appointment.organizer_description = rs.getString("organizer_description");
                 appointment.tooths = null;     
                 appointment.setVisitPurpose(rs.getString("visit_purpose"));
                 appointment.patient = patient;
                 appointment.setDoctor(new UserHeader());
                 appointment.getDoctor().setFirstName(rs.getString("firstname"));
                 appointment.getDoctor().setLastName(rs.getString("lastname"));
                 appointment.getDoctor().setLogin(rs.getString("login"));
                 appointments.add(appointment);
            }
            rs.close();
        }
        catch(SQLException ex){
        	System.out.println(ex.getMessage());        	 
            logger.log(Level.SEVERE, null, ex);
        }
        return appointments.toArray(new Appointment[0]);    
    }
    /*zwraca daty wizyt w przedziale czasowym*/
    public Date[] findDatesWithAppointments(java.util.Date begin, java.util.Date end){
        // Returns the distinct days with appointments, newest first, from begin to end inclusive,
        // or from begin onward when end is null; begin is always needed. On SQLite each day's text
        // is parsed with the date format. A parse failure ends the loop but keeps the days already
        // collected.
        List<Date> dates = new ArrayList<Date>();
        try{
            PreparedStatement ps = null;
            if(end!=null){
            	ps = this.DBinstance.getConnection().
                        prepareStatement(FindDatesWithAppointmentsQuery);
            	if(DBinstance.sqlite){
            		ps.setString(1, Database.getDateFormat().format(begin));
            		ps.setString(2, Database.getDateFormat().format(end));

                }
            	else{
            		ps.setDate(1, new java.sql.Date(begin.getTime()));
            		ps.setDate(2, new java.sql.Date(end.getTime()));
            	}
            	
            }else {
            	ps = this.DBinstance.getConnection().
                        prepareStatement(FindDatesWithAppointments1Query);
              	if(DBinstance.sqlite){
          		ps.setString(1, Database.getDateFormat().format(begin));

              }
          	else{
          		ps.setDate(1, new java.sql.Date(begin.getTime()));
          	}
            }
            ResultSet rs = ps.executeQuery();
            try {
                while(rs.next()){ 
                    if(DBinstance.sqlite)
                    	dates.add(Database.getDateFormat().parse(rs.getString("data"))); else
                    	dates.add(rs.getDate("data"));
                }
            } catch (ParseException ex) {                
                Logger.getLogger(AppointmentController.class.getName()).log(Level.SEVERE, null, ex);
            }
            rs.close();
        }
        catch(SQLException ex){
        	System.out.println(ex.getMessage());
            logger.log(Level.SEVERE, null, ex);
        }
        return dates.toArray(new Date[0]);
    }
    
    /**
     * Loads the patients due for an old-patient reminder, using the SQLite or the PostgreSQL
     * query. Only fields needed for reminders are filled: contact data, reminder flags, the
     * reminderold_time text and the last visit date. A date that fails to parse ends the loop, and
     * the patients read so far are returned.
     */
    public Patient[] findOldPatients(){
        List<Patient> patients = 
                new ArrayList<Patient>();
        try{            
            PreparedStatement ps ;

            if(this.DBinstance.isSQLite()) {
            	ps = this.DBinstance.getConnection().prepareStatement(FindOldPatientsQuery);
            } else {
            	ps = this.DBinstance.getConnection().prepareStatement(FindOldPatientsPostgresQuery);
            }
            ResultSet rs = ps.executeQuery();
            Patient patient = null;
            while(rs.next()){
                patient = new Patient();
                patient.ID = rs.getInt("patientid");
                patient.firstName = rs.getString("firstname");
                patient.lastName = rs.getString("lastname");
                                
                if(this.DBinstance.isSQLite()) {
                	String s = rs.getString("birthday");
                	if(s!=null)
                		patient.birthDay=Database.getDateFormat().parse(s);
                } else {
                	patient.birthDay = rs.getDate("birthday");
                }
                
                patient.city = rs.getString("city");
                patient.street = rs.getString("street");
                patient.reminderEmail = rs.getBoolean("reminderemail");
                patient.reminderSms = rs.getBoolean("remindersms");
                patient.phoneNumber = rs.getString("phonenumber");
                patient.email = rs.getString("email");
                patient.setRemindOld(rs.getBoolean("reminderold"));
                patient.setRemindOldTime(rs.getString("reminderold_time"));
                if(this.DBinstance.isSQLite()) {
                	String s = rs.getString("last_visit");
                	// last_visit is parsed with the date format only. DateFormat.parse reads the
                	// leading date and ignores any time text after it.
                	if(s!=null) patient.setLastVisitDate(Database.getDateFormat().parse(s));
                } else {
                	patient.setLastVisitDate(rs.getDate("last_visit"));
                }
                patients.add(patient);             
            }
            rs.close();
            ps.close();
        }
        catch(ParseException ex){
        	logger.log(Level.SEVERE, null, ex);
        }
        catch(SQLException ex){
            System.out.println(ex.getMessage());
            logger.log(Level.SEVERE, null, ex);
        }
        return patients.toArray(new Patient[0]);        
    }
    /**
     * Marks one patient as reminded, so findOldPatients skips them until the flag is cleared
     * again, as addAppointment does.
     */
    public void setOldPatientRemindSent(Patient patient){
        this.setOldPatientRemindSent(patient, true);
    }
    
    /**
     * Writes the oldremindsent flag for one patient; with false, the patient can be picked by
     * findOldPatients again.
     */
    public void setOldPatientRemindSent(Patient patient, boolean sent){
        try{
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(SetOldPatientsRemindSentQuery);
            ps.setBoolean(1, sent);
            ps.setInt(2, patient.ID);
            ps.execute();
            ps.close();
        }
        catch(SQLException ex){
        	System.out.println(ex.toString());
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
    public void setOldPatientsRemindSent(Patient[] patients){
        this.setOldPatientsRemindSent(patients, true);
    }
    
    /**
     * Batch form: one statement is reused for every patient with auto-commit off and completed
     * when auto-commit is switched back on. The loop stops at the first failing patient, and the
     * error is logged.
     */
    public void setOldPatientsRemindSent(Patient[] patients, boolean sent){
        try{ 
        	this.DBinstance.setAutoCommit(false);
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(SetOldPatientsRemindSentQuery);
            for(int i=0;i<patients.length;i++){
                ps.setBoolean(1, sent);
                ps.setInt(2, patients[i].ID);
                ps.executeUpdate();
            }
            this.DBinstance.setAutoCommit(true);
            ps.close();
        }
        catch(SQLException ex){
        	System.out.println(ex.toString());
            logger.log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Turns old-patient reminders on or off for one patient through reminderold, which
     * findOldPatients requires to be set.
     */
    public void setPatientsSendOldReminds(Patient patient, boolean doRemind){
         try{
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(SetPatientsSentOldRemindsQuery);
            ps.setBoolean(1, doRemind);
            ps.setInt(2, patient.ID);
            ps.execute();
            ps.close();
        }
        catch(SQLException ex){
        	System.out.println(ex.toString());
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * The array form wraps the array with Arrays.asList and uses the List form.
     */
    public void setPatientSendOldReminds(Patient[] patients, boolean doRemind){
        this.setPatientSendOldReminds(Arrays.asList(patients), doRemind);
    }
    
    /**
     * Sets reminderold for every listed patient in one auto-commit-off batch; an empty list runs
     * no update.
     */
    public void setPatientSendOldReminds(List<Patient> patients, boolean doRemind){
        try{
             this.DBinstance.setAutoCommit(false);
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(SetPatientsSentOldRemindsQuery);
            for(Patient p : patients){
                ps.setBoolean(1, doRemind);
                ps.setInt(2, p.ID);
                ps.executeUpdate();
            }
            this.DBinstance.setAutoCommit(true);
            ps.close();
        }
            
        catch(SQLException ex){
        	System.out.println(ex.toString());
            logger.log(Level.SEVERE, null, ex);  
        }
    }
    
    /**
     * Marks each listed appointment's SMS reminder as sent or not, in one batch with auto-commit
     * off. An empty list runs no update, and an error stops the loop and is only logged.
     */
    public void updateReminderSmsSent(List<Integer> appointmentids, boolean isSend){
        try { 
             this.DBinstance.setAutoCommit(false);
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(SetAppointmentSmsRemindSentQuery);
            for (int id : appointmentids){
                ps.setBoolean(1, isSend);
                ps.setInt(2, id);
                ps.executeUpdate();
            }
            this.DBinstance.setAutoCommit(true);
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

	/**
	 * Single-appointment form of the SMS flag update; it runs on the current auto-commit setting.
	 */
	public void updateReminderSmsSent(final int appointmentid, final boolean isSend) {
		logger.info("Sent sms about visit: "+appointmentid);
		try { 
			PreparedStatement ps = this.DBinstance.getConnection()
					.prepareStatement(SetAppointmentSmsRemindSentQuery);
			ps.setBoolean(1, isSend);
			ps.setInt(2, appointmentid);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException ex) {
			logger.log(Level.SEVERE, null, ex);
		}
	}
    
    /**
     * Email counterpart of the SMS batch: it sets reminder_email_sent for every listed appointment
     * with auto-commit off.
     */
    public void updateReminderEmailSent(List<Integer> appointmentids, boolean isSend){
         try { 
             this.DBinstance.setAutoCommit(false);
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(SetAppointmentEmailRemindSentQuery);
            for (int id : appointmentids){
                ps.setBoolean(1, isSend);
                ps.setInt(2, id);
                ps.executeUpdate();
            }
            this.DBinstance.setAutoCommit(true);
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
       
    }
    
    /**
     * Single-appointment form of the email flag update, logged with the appointment id.
     */
    public void updateReminderEmailSent(int appointmentid, boolean isSend){
        logger.info("Sent email about visit: "+appointmentid);
    	try { 
            PreparedStatement ps = this.DBinstance.getConnection().
                    prepareStatement(SetAppointmentEmailRemindSentQuery);
            ps.setBoolean(1, isSend);
            ps.setInt(2, appointmentid);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
       
    }
    
    /**
     * Builds one EmailItem per appointment after fromDate whose patient wants email reminders and
     * whose reminder is not yet marked sent. The sender comes from the options and the recipient
     * from the patient. ReminderUtil fills the option templates from the current row to make the
     * title and text. Any exception ends the loop, and the items built so far are returned.
     */
    public List<EmailItem> getUnsendProxyEmailItems(Date fromDate){
    	List<EmailItem> list = new ArrayList<EmailItem>();
    	PreparedStatement ps;
		try {
			if(this.DBinstance.isSQLite()) {
	            ps = this.DBinstance.getConnection().
	                    prepareStatement(this.GetAppointmentsUnsendEmailDateQuery);
	            ps.setString(1, Database.getTimestampFormat().format(fromDate));
			} else {
	            ps = this.DBinstance.getConnection().
	                    prepareStatement(this.GetAppointmentsUnsendEmailDateQueryPostgres);
	            ps.setTimestamp(1, new Timestamp(fromDate.getTime()));
			}
            ResultSet rs = ps.executeQuery();
            // Options are read once per call, so every item in one batch uses the same templates
            // and send offset.
            SysOptions opt = ZabusControler.getSysOptions();
            Calendar sendCal = GregorianCalendar.getInstance();
            while(rs.next()){
            	EmailItem ei = new EmailItem();
            	ei.setId(rs.getInt("appointmentid"));
            	ei.setSender(opt.getEmailSender());
            	ei.setReciever(rs.getString("email"));
            	ei.setTitle(ReminderUtil.prepareMessage(opt.getNotifyEmailTitle(), rs));
            	ei.setText(ReminderUtil.prepareMessage(opt.getNotifyEmailText(), rs));
            	java.util.Date data;
				if(this.DBinstance.isSQLite())
					data = Database.getTimestampFormat().parse(rs.getString("data"));
				else 
					data = rs.getTimestamp("data");
            	
            	// The send date is the appointment time moved back by the SMS send-time setting,
            	// so email and SMS share one offset. Example: with unit Calendar.HOUR and amount
            	// 24, an appointment at 10:00 is sent at 10:00 the day before. setTime resets the
            	// reused calendar for each row.
            	sendCal.setTime(data);
            	sendCal.add(opt.getSmsSendTimeUnit(), -opt.getSmsSendTime());
            	ei.setSendDate(sendCal.getTime());
            	list.add(ei);
            }
            rs.close();
            ps.close();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, null, ex);
		}
    	return list;
    }
    
    
   
    /**
     * Same selection for SMS reminders. Instead of a text, each item gets the link that SendSMS
     * builds from the patient's names, the phone number and the appointment time, and the same
     * send-date offset.
     */
    public List<SmsItem> getUnsendProxySmsItems(Date fromDate){
    	List<SmsItem> list = new ArrayList<SmsItem>();
    	PreparedStatement ps;
		try {
			if(this.DBinstance.isSQLite()) {
	            ps = this.DBinstance.getConnection().
	                    prepareStatement(this.GetAppointmentsUnsendSmsDateQuery);
	            ps.setString(1, Database.getTimestampFormat().format(fromDate));
			} else {
	            ps = this.DBinstance.getConnection().
	                    prepareStatement(this.GetAppointmentsUnsendSmsDateQueryPostgres);
	            ps.setTimestamp(1, new Timestamp(fromDate.getTime()));
			}
            ResultSet rs = ps.executeQuery();
            SysOptions opt = ZabusControler.getSysOptions();
            Calendar sendCal = GregorianCalendar.getInstance();
            while(rs.next()){
            	SmsItem si = new SmsItem();
            	java.util.Date data;
				if(this.DBinstance.isSQLite())
					data = Database.getTimestampFormat().parse(rs.getString("data"));
				else 
					data = rs.getTimestamp("data");
				
            	si.setId(rs.getInt("appointmentid"));
            	si.setLink(SendSMS.getInstance().getNotifySmsSendLink(rs.getString("firstname"), rs.getString("lastname"), rs.getString("phonenumber"), data));
            	sendCal.setTime(data);
            	sendCal.add(opt.getSmsSendTimeUnit(), -opt.getSmsSendTime());
            	si.setSendDate(sendCal.getTime());
            	list.add(si);
            }
            rs.close();
            ps.close();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, null, ex);
		}
    	return list;
    }
    
    /**
     * Returns the patient's appointments dated strictly after currentAppointment, newest first.
     * data and duration are read as text and parsed with Timestamp.valueOf on both databases.
     * Doctor, creator and type are not filled.
     */
    public List<Appointment> getFutureAppointments(final Appointment currentAppointment) throws DatabaseException{
    	List<Appointment> appointments = new ArrayList<Appointment>();
    	try {
    		PreparedStatement ps = DBinstance.getConnection().prepareStatement(this.GetFutureAppointmentsQuery);
    		ps.setInt(1, currentAppointment.getPatient().getID());
    		if(DBinstance.isSQLite()) {
    			ps.setString(2, Database.getTimestampFormat().format(currentAppointment.getDate()));
    		} else {
    			ps.setTimestamp(2, new Timestamp(currentAppointment.getDate().getTime()));
    		}
    		ResultSet rs = ps.executeQuery();
    		while(rs.next()){
    			Appointment appointment = new Appointment();
    			appointment.setID(rs.getInt("appointmentid"));
    			// Teeth are loaded with one extra query per appointment, unlike the other list
    			// methods, which leave tooths null.
    			appointment.setTooths(toothCtrl.getTooths(appointment.getID()));
    			appointment.setDate(Timestamp.valueOf(rs.getString("data")));
    			appointment.setDuration(Timestamp.valueOf(rs.getString("duration")));
    			appointment.setDescription(rs.getString("description"));
    			appointment.setVisitPurpose(rs.getString("visit_purpose"));
                try {
                	appointment.setPatient(this.patientCtrl.findPatientByID(rs.getInt("patientid")));
                } catch (PatientException ex) {
                	logger.log(Level.SEVERE, null, ex);
                }
    			appointments.add(appointment);
    		}
    	} catch (SQLException ex) {
			Logger.getLogger(AppointmentController.class.getName()).log(Level.SEVERE, null, ex);
		}
    	return appointments;
    }
    
    /**
     * min() always returns one row, and its value is null when the patient has no appointments;
     * the SQLite branch checks that null before parsing. PostgreSQL returns the value through
     * getDate, which keeps only the day. SQLite parses it with the date format, reading just the
     * leading date. Null is also returned on SQL or parse errors.
     */
    public Date getFirstAppointmentbyPatientId(int patientId) throws DatabaseException{
    	Log.getLogger().info("Pobranie pierwszej wizyty pacjenta: "+patientId);
		try {
	    	PreparedStatement ps = DBinstance.getConnection().
	    			prepareStatement(GET_FIRST_APPOINTMETN_DATE);
			
	    	ps.setInt(1, patientId);
	    	ResultSet rs = ps.executeQuery();
	    	if(!rs.next()) return null;
	    	if(!DBinstance.sqlite){
	    		return rs.getDate(1);
	    	} else {
	    		try {
	    			if(rs.getString(1) == null) return null;
	    			return Database.getDateFormat().parse(rs.getString(1));
	    		} catch (ParseException ex) {
	    			logger.log(Level.SEVERE, null, ex);
	    			return null;
	    		}
	    	}
		} catch (SQLException ex) {
			Logger.getLogger(AppointmentController.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}
   
}
