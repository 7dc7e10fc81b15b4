/*
 * Stores, reads and edits rows of the "user" table, and keeps the per-viewer ordering table
 * user_doctor_order in step with which users appear on the timetable. Each controller instance is
 * bound at construction to the main or the archive Database. Its methods bind User fields to the
 * positional parameters of the query strings declared below, so every column list and the order of
 * its setter calls must change together. Creating a user, or editing one through
 * updateUserWithoutColor, runs initDoctorOrder, updateDoctorOrder, addDoctorOrder and
 * deleteDoctorOrder; these insert and remove ordering rows and shift the neighbouring orderval
 * values of the same viewer by one. Most methods catch SQLException, log it and return a fallback
 * such as null, -1, an empty or partial list, or an error code.
 */
package caltaren.zabus.dao;

import caltaren.zabus.dao.exceptions.DatabaseException;
import caltaren.zabus.dao.exceptions.UserException;
import caltaren.zabus.dao.exceptions.UserExceptionCode;
import caltaren.zabus.security.auth.CurrentUser;
import caltaren.zabus.utils.logging.Log;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * At most two instances exist through the accessors below, one over the main database and one over
 * the archive. Each is created on the first call of its accessor and reused afterwards. The
 * constructors are protected, so other code gets instances only through those accessors or a
 * subclass.
 */
public class UserController {
    
    /**
     * Returns the largest userid in the table; addUser runs it on SQLite right after its insert
     * and takes the result as the id of the new row.
     */
    protected final String LastInsertIDQuery    = "SELECT max(\"userid\") FROM \"user\"";
    /**
     * Leaves out userid so the database assigns it, and leaves out every scheduler column, so a
     * new user starts with whatever the table supplies for those columns. Its 21 placeholders are
     * bound by addUser in exactly this column order, ending with hash and last_change.
     */
    protected final String CreateUserQuery      = "INSERT INTO \"user\"(\"login\", \"password\", \"firstname\", \"lastname\", \"reception\", \"viewTimetable\", \"timetablecolor\", \"editAllData\", ewus_profile_id, isDoctor, can_print, specialization, nr_pwz, date_format, printing_footer_profile_id, password_remember, can_print_visits, administrator, pass_must_changed, hash, last_change) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Carries an explicit userid and all scheduler columns, but not editAllData, ewus_profile_id
     * or last_change. copyUserBetweenDb binds its 42 parameters in this column order when copying
     * rows into the archive.
     */
    protected final String CreateUserWithIdQuery = "INSERT INTO \"user\" (\"userid\", \"login\", \"password\", \"firstname\", \"lastname\", \"reception\", \"viewTimetable\", \"timetablecolor\",SchedulerMonBegin, SchedulerMonEnd, SchedulerTueBegin,SchedulerTueEnd,SchedulerWedBegin,SchedulerWedEnd,SchedulerThuBegin,SchedulerThuEnd,SchedulerFriBegin,SchedulerFriEnd, SchedulerSatBegin, SchedulerSatEnd, SchedulerSunBegin,SchedulerSunEnd, SchedulerBreak,SchedulerLength,SchedulerMonEnabled,SchedulerTueEnabled,SchedulerWedEnabled,SchedulerThuEnabled,SchedulerFriEnabled,SchedulerSatEnabled,SchedulerSunEnabled,isDoctor, can_print, specialization, nr_pwz, date_format, printing_footer_profile_id, password_remember, can_print_visits, administrator, pass_must_changed, hash)  VALUES (?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?,?, ?, ?, ?, ?,?, ?, ?, ?,?, ?, ?, ?,?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Nineteen assignments plus the userid condition, 20 parameters in all. It rewrites the
     * profile and permission columns but leaves the scheduler columns, hash and last_change as
     * they are.
     */
    protected final String UpdateUserQuery      = "UPDATE \"user\" SET \"login\" = ?, \"password\" = ?, \"firstname\" = ?, \"lastname\" = ?, \"reception\" = ?, \"viewTimetable\" = ?, \"timetablecolor\" = ?, \"editAllData\" = ?, ewus_profile_id = ?, isDoctor = ?, can_print = ?,  specialization = ?, nr_pwz = ?, date_format = ?, printing_footer_profile_id = ?, password_remember = ?, can_print_visits = ?, administrator = ?, pass_must_changed=?  WHERE \"userid\" = ?";
    /**
     * Sets the password, the date of the change and the hash flag in one statement; updatePass
     * binds true for hash, so a password stored through it is marked as hashed.
     */
    protected final String UpdatePassQuery      = "UPDATE \"user\" SET \"password\" = ?, \"last_change\" = ?, \"hash\" = ? WHERE \"userid\" = ?";
    /**
     * Same as UpdateUserQuery without the timetablecolor assignment, so every later parameter
     * index is one lower: 18 assignments plus userid, 19 parameters.
     */
    protected final String UpdateWithoutColorUserQuery      = "UPDATE \"user\" SET \"login\" = ?, \"password\" = ?, \"firstname\" = ?, \"lastname\" = ?, \"reception\" = ?, \"viewTimetable\" = ?, \"editAllData\" = ?, ewus_profile_id = ?, isDoctor = ?, can_print = ?, specialization = ?, nr_pwz = ?, date_format = ?, printing_footer_profile_id = ?, password_remember = ?, can_print_visits = ?, administrator = ?, pass_must_changed=? WHERE \"userid\" = ?";
    /**
     * Like CreateUserWithIdQuery but also writes editAllData and last_change, giving the 44
     * parameters that moveUser binds; ewus_profile_id is not among its columns, so a moved row
     * gets no value for it from the User.
     */
    protected final String MoveUserQuery      = "INSERT INTO \"user\"(\"userid\", \"login\", \"password\", \"firstname\", \"lastname\", \"reception\", \"viewTimetable\", \"timetablecolor\",SchedulerMonBegin, SchedulerMonEnd, SchedulerTueBegin,SchedulerTueEnd,SchedulerWedBegin,SchedulerWedEnd,SchedulerThuBegin,SchedulerThuEnd,SchedulerFriBegin,SchedulerFriEnd, SchedulerSatBegin, SchedulerSatEnd, SchedulerSunBegin,SchedulerSunEnd, SchedulerBreak,SchedulerLength,SchedulerMonEnabled,SchedulerTueEnabled,SchedulerWedEnabled,SchedulerThuEnabled,SchedulerFriEnabled,SchedulerSatEnabled,SchedulerSunEnabled, \"editAllData\", isDoctor, can_print, specialization, nr_pwz, date_format, printing_footer_profile_id, password_remember, can_print_visits, administrator, pass_must_changed, hash, last_change) VALUES(?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?, ?, ?, ?, ?, ?, ?)";
    protected final String DeleteUserQuery      = "DELETE FROM \"user\" WHERE \"userid\" = ?";
    /**
     * Deletes every row except those whose login is exactly 'admin'; rows with a NULL login are
     * also kept, because a comparison with NULL is never true in SQL.
     */
    protected final String DeleteAllUsersQuery  = "DELETE FROM \"user\" WHERE \"login\" <> 'admin'";
    /**
     * Used by findUserByID, and by copyUserBetweenDb against the archive connection to test
     * whether an id is already there.
     */
    protected final String FindUserByIDQuery    = "SELECT * FROM \"user\" WHERE \"userid\" = ?";
    protected final String FindUserByLoginQuery = "SELECT * FROM \"user\" WHERE \"login\" = ?";
    /**
     * Matches the stored password text exactly, so loginUser must hash the typed password first
     * for users whose hash flag is set.
     */
    protected final String LoginUserQuery       = "SELECT * FROM \"user\" WHERE \"login\" = ? AND \"password\" = ?";
    /**
     * Ordered by login; used by getUsers and as the source query run on the main database in
     * copyUserBetweenDb.
     */
    protected final String GetAllUsersQuery     = "SELECT * FROM \"user\" ORDER BY login";
    /**
     * Has no ORDER BY, so rows come back in whatever order the database returns them.
     */
    protected final String GetAllUsersQueryWithoutAdmin = "SELECT * FROM \"user\" WHERE \"login\" <> 'admin'";
    /**
     * The single parameter is the isDoctor value to match; getDoctorsOnly binds true.
     */
    protected final String GetAllDoctorsQuery   = "SELECT * FROM \"user\" WHERE isDoctor = ?";
    /**
     * Changes only the permission flags and the timetable colour; it touches neither the profile
     * columns nor user_doctor_order.
     */
    protected final String UpdateUserAuthority  = "UPDATE \"user\" SET \"reception\" = ?, \"viewTimetable\" = ?, \"timetablecolor\" = ?, \"editAllData\" = ?, isDoctor = ?, can_print = ?, password_remember = ?, can_print_visits = ?  WHERE \"userid\" = ?";
    /**
     * Twenty-three scheduler assignments followed by the userid condition; updateUserScheduer
     * binds them with a running index, so reordering columns here means reordering its setter
     * calls in the same way.
     */
    protected final String UpdateUserScheduler  = "UPDATE \"user\" SET SchedulerMonBegin = ?, SchedulerMonEnd = ?, SchedulerTueBegin = ?,SchedulerTueEnd = ?,SchedulerWedBegin = ?,SchedulerWedEnd = ?,SchedulerThuBegin = ?,SchedulerThuEnd = ?,SchedulerFriBegin = ?,SchedulerFriEnd = ?, SchedulerSatBegin = ?, SchedulerSatEnd = ?, SchedulerSunBegin = ?,SchedulerSunEnd = ?, SchedulerBreak = ?,SchedulerLength = ?,SchedulerMonEnabled = ?,SchedulerTueEnabled = ?,SchedulerWedEnabled = ?,SchedulerThuEnabled = ?,SchedulerFriEnabled = ?,SchedulerSatEnabled = ?,SchedulerSunEnabled = ? WHERE \"userid\" = ?";
    
    /**
     * Instance over Database.getInstance(), created on the first getInstance() call.
     */
    protected static UserController instance = null;
    /**
     * Instance over Database.getArchInstance(), created on the first getArchInstance() call.
     */
    protected static UserController archInstance = null;
    /**
     * Set once by the constructor. Every method except copyUserBetweenDb takes its connection from
     * this Database, so an archive controller reads and writes only the archive.
     */
    protected Database DBinstance = null;
    /**
     * Shared logger from Log; several finally blocks and copyUserBetweenDb log through
     * Logger.getLogger(UserController.class.getName()) instead.
     */
    protected static final Logger logger = Log.getLogger();

    /**
     * Picks the archive Database when isArchive is true and the main one otherwise; only the
     * Database object is stored here, no statement is run.
     */
    protected UserController(boolean isArchive) {
        if (isArchive)
            DBinstance = Database.getArchInstance();
        else DBinstance = Database.getInstance();        
    }
    
    /**
     * Main-database controller, the form getInstance() creates.
     */
    protected UserController() {
        this(false);
    }
    
    /**
     * Creates the main controller on the first call and returns that same object on every later
     * call.
     */
    public static UserController getInstance() {
        if(instance == null)
            instance = new UserController();
        
        return instance;
    }
    
    /**
     * Same as getInstance but for the archive controller, constructed with isArchive true.
     */
    public static UserController getArchInstance() {
        if(archInstance == null)
            archInstance = new UserController(true);
        
        return archInstance;
    }
    
    /**
     * Dodaje nowego użytkownika do bazy danych.
     * @param user obiekt encji User
     * @return id nowego użytkownika lub -1
     * @throws DatabaseException
     * @throws UserException 
     */    
    public int addUser(User user) throws DatabaseException, UserException {
        // Inserts the row, then reads back its id, then builds the ordering rows. An SQLException
        // anywhere in the insert or the id lookup is logged and rethrown as UserException with
        // UserAlreadyExists, whatever its real cause.
        try {
            Log.getLogger().log(Level.INFO, "Dodanie nowego urzytkownika {0}", user.getLogin());
            PreparedStatement ps = DBinstance.getConnection().prepareStatement(CreateUserQuery);
            ps.setString(1, user.getLogin());
            ps.setString(2, user.getPassword());
            ps.setString(3, user.getFirstName());
            ps.setString(4, user.getLastName());
            ps.setBoolean(5, user.isReception());
            ps.setBoolean(6, user.isViewTimetable());
            ps.setInt(7, user.getTimeTableColor());
            ps.setBoolean(8, user.isEditAllData());
            // geteWusProfile() is dereferenced without a null check, so the User must carry a
            // profile object; one whose id is null writes SQL NULL.
            if(user.geteWusProfile().getId() == null) ps.setObject(9, null);
            else ps.setInt(9, user.geteWusProfile().getId());
            ps.setBoolean(10, user.isDoctor());     
            ps.setBoolean(11, user.getCanPrint());
            ps.setString(12, user.getSpecialization());
            ps.setString(13, user.getNrpwz());
            ps.setString(14, user.getDateFormat());
            // A null footer profile id becomes SQL NULL; unlike updateUser, a negative id is
            // written as given.
            if(user.getPrintingFooterProfileId() == null) ps.setNull(15, Types.INTEGER);
            else ps.setInt(15, user.getPrintingFooterProfileId());
            ps.setBoolean(16, user.canRememberPassword());
            ps.setBoolean(17, user.getCanPrintVisits());
            ps.setBoolean(18, user.isAdministrator());
            ps.setBoolean(19, user.isPass_must_changed());
            ps.setBoolean(20, user.isHash());
            // Fills a missing last_change with today's date on the passed User itself, so the
            // caller sees the value that was stored.
            if(user.getLast_change() == null)
                user.setLast_change(new Date(Calendar.getInstance().getTimeInMillis()));
            // SQLite gets the date formatted by Database.getDateFormat() followed by a " 00:00:00"
            // time part, which the readers later parse with Timestamp.valueOf. Other databases get
            // a java.sql.Date built from the same millisecond value.
            if(DBinstance.sqlite)
                ps.setString(21, Database.getDateFormat().format(user.getLast_change()) +" 00:00:00");
            else ps.setDate(21, new Date(user.getLast_change().getTime()));
            ps.execute();
            ps.close();
            // The id stays -1 when none can be read back, and the method then returns before any
            // ordering rows are written.
            int id = -1;
            // On SQLite the id is read back over the same connection as the current max(userid),
            // taking the new row to be the one with the largest userid.
            if(DBinstance.isSQLite()) {
                ps = DBinstance.getConnection().prepareStatement(LastInsertIDQuery);
                ResultSet rs = ps.executeQuery();
                rs.next();
                id = rs.getInt(1);
                rs.close();
                ps.close();
            }
            else {
                // On other databases the id comes from currval of the user_userid_seq sequence,
                // which reports the value the insert just drew from it in this session; if the
                // query gives no row the id stays -1.
                CallableStatement cs = DBinstance.getConnection().prepareCall("SELECT currval('user_userid_seq') AS id");
                ResultSet rs = cs.executeQuery();
                if (rs.next())
                    id = rs.getInt("id");
                cs.close();
            }
            if(id == -1)
                return -1;
            // The id is stored on the User before the ordering steps because initDoctorOrder and
            // updateDoctorOrder key their rows by user.getID().
            user.setID(id);
            
            // A user who appears on the timetable first gets a list of every other timetable user
            // from initDoctorOrder. updateDoctorOrder with -1 then adds the new user to the
            // current user's list and to the list of each other user.
            if (user.isViewTimetable()) {
                initDoctorOrder(user);
                updateDoctorOrder(user, -1);
            } else {
                // A user not shown on the timetable still gets a viewing order of all timetable
                // users, numbered 0, 1, 2 in the order the query returns them. With timetable
                // users 4 and 7 returned in that order, the rows are (new id, 4, 0) and (new id,
                // 7, 1). The new user has no ordering rows yet, so the shift inside addDoctorOrder
                // moves nothing.
                ps = DBinstance.getConnection().prepareStatement("SELECT userid FROM \"user\" where \"viewTimetable\";");
                ResultSet rs = ps.executeQuery();
                int order = 0;
                while (rs.next())
                    addDoctorOrder(user.getID(), rs.getInt(1), order++);
                ps.close();
            }
            // The ordering helpers log their own SQL errors and do not throw, so the id is
            // returned even if some ordering rows were not written.
            return id;
        }
        catch (SQLException ex) {
            logger.log(Level.SEVERE, "Błąd dodawania usera", ex);
            throw new UserException("addUser", UserExceptionCode.UserAlreadyExists);
        }
        
    }
    
    /**
     * Przenosi użytkownika (razem z jego id) do bazy danych.
     * @param user obiekt encji User
     * @throws UserException 
     */   
    public void moveUser(User user) throws UserException {
        // Declared outside the try so the finally block can close it however the method ends.
        PreparedStatement ps = null;
        try {
            ps = DBinstance.getConnection().prepareStatement(MoveUserQuery);
            // A running index binds the 44 parameters, so each setter call's position must match
            // the column order of MoveUserQuery; adding a column there means adding a setter at
            // the same place here.
            int i = 1;
            // The existing id is inserted too, so the row keeps the id it had; no id is read back
            // and no user_doctor_order rows are written here.
            ps.setInt(i++, user.getID());
            ps.setString(i++, user.getLogin());
            ps.setString(i++, user.getPassword());
            ps.setString(i++, user.getFirstName());
            ps.setString(i++, user.getLastName());
            ps.setBoolean(i++, user.isReception());
            ps.setBoolean(i++, user.isViewTimetable());
            ps.setInt(i++, user.getTimeTableColor());
            ps.setString(i++, user.getSchedulerMonBegin());
            ps.setString(i++, user.getSchedulerMonEnd());
            ps.setString(i++, user.getSchedulerTueBegin());
            ps.setString(i++, user.getSchedulerTueEnd());
            ps.setString(i++, user.getSchedulerWedBegin());
            ps.setString(i++, user.getSchedulerWedEnd());
            ps.setString(i++, user.getSchedulerThuBegin());
            ps.setString(i++, user.getSchedulerThuEnd());
            ps.setString(i++, user.getSchedulerFriBegin());
            ps.setString(i++, user.getSchedulerFriEnd());
            ps.setString(i++, user.getSchedulerSatBegin());
            ps.setString(i++, user.getSchedulerSatEnd());
            ps.setString(i++, user.getSchedulerSunBegin());
            ps.setString(i++, user.getSchedulerSunEnd());
            ps.setString(i++, user.getSchedulerBreak());
            ps.setString(i++, user.getSchedulerLength());
            ps.setBoolean(i++, user.isSchedulerMonEnabled());
            ps.setBoolean(i++, user.isSchedulerTueEnabled());
            ps.setBoolean(i++, user.isSchedulerWedEnabled());
            ps.setBoolean(i++, user.isSchedulerThuEnabled());
            ps.setBoolean(i++, user.isSchedulerFriEnabled());
            ps.setBoolean(i++, user.isSchedulerSatEnabled());
            ps.setBoolean(i++, user.isSchedulerSunEnabled());
            ps.setBoolean(i++, user.isEditAllData());
            ps.setBoolean(i++, user.isDoctor());
            ps.setBoolean(i++, user.getCanPrint());
            ps.setString(i++, user.getSpecialization());
            ps.setString(i++, user.getNrpwz());
            ps.setString(i++, user.getDateFormat());
            // Both branches use i++, so the index advances by exactly one whether the footer id is
            // null or not.
            if(user.getPrintingFooterProfileId() == null) ps.setNull(i++, Types.INTEGER);
            else ps.setInt(i++, user.getPrintingFooterProfileId());
            ps.setBoolean(i++, user.canRememberPassword());
            ps.setBoolean(i++, user.getCanPrintVisits());
            ps.setBoolean(i++, user.isAdministrator());
            ps.setBoolean(i++, user.isPass_must_changed());
            ps.setBoolean(i++, user.isHash());
            // Same default and same per-database date encoding for last_change as in addUser.
            if(user.getLast_change() == null)
                user.setLast_change(new Date(Calendar.getInstance().getTimeInMillis()));
            if(DBinstance.sqlite)
                ps.setString(i++, Database.getDateFormat().format(user.getLast_change()) +" 00:00:00");
            else ps.setDate(i++, new Date(user.getLast_change().getTime()));
            ps.execute();
            // The finally block closes it again; JDBC treats closing an already closed statement
            // as having no effect.
            ps.close();
            
        }
        catch (SQLException ex) {
            // Every SQL failure is logged and reported to the caller as UserAlreadyExists.
            logger.log(Level.SEVERE, "Błąd przenoszenia usera", ex);
            throw new UserException("moveUser", UserExceptionCode.UserAlreadyExists);
        }
        finally {
            try {
                if(ps != null) ps.close();
            } catch (SQLException ex) {
                Logger.getLogger(UserController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Usuwa użytkownika z bazy na podstawie id.
     * @param id id użytkownika
     * @return kod wyjątku
     * @throws DatabaseException
     */
    public UserExceptionCode removeUser(int id) throws DatabaseException {
        // Returns OK when at least one row was deleted, and UserNotExists when none matched the id
        // or the delete failed. Only the "user" row is removed; user_doctor_order rows that name
        // this id are left in place.
        try {
            PreparedStatement ps = DBinstance.getConnection().prepareStatement(DeleteUserQuery);
            ps.setInt(1, id);
            
            if (ps.executeUpdate() > 0) return UserExceptionCode.OK;
            else return UserExceptionCode.UserNotExists;
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        
        return UserExceptionCode.UserNotExists;
    }
    
    /**
     * Deletes all non-admin users in one statement; failures are only logged, and ordering rows
     * are not touched.
     */
    public void removeAllUsers() throws DatabaseException {
        try {
            PreparedStatement ps = DBinstance.getConnection().prepareStatement(DeleteAllUsersQuery);
            
            ps.execute();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Aktualizuje hasło użytkownika.
     * @param id id użytkownika
     * @param pass Nowe hasło (poprzedniego nie sprawdza)
     * @return true, jeśli aktualizacja się powiodła
     */
    public boolean updatePass(int id, String pass) {
        // Stores the SHA-1 hex digest of the new password from DigestUtils.shaHex, stamps
        // last_change with today's date in the per-database encoding, and sets hash to true so
        // that loginUser hashes the typed password before comparing. The number of updated rows is
        // not checked, so an id that matches no row still returns true; only an exception gives
        // false. pass_must_changed is left unchanged.
        try {            
            PreparedStatement ps = DBinstance.getConnection().prepareStatement(UpdatePassQuery);
            ps.setString(1, DigestUtils.shaHex(pass));
            if(DBinstance.sqlite)
                ps.setString(2, Database.getDateFormat().format(new Date(Calendar.getInstance().getTime().getTime())) +" 00:00:00");
            else ps.setDate(2, new Date(Calendar.getInstance().getTime().getTime()));            
            ps.setBoolean(3, true);
            ps.setInt(4, id);
            ps.executeUpdate();
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return false;
    }
    
    /**
     * Aktualizuje profil użytkownika.
     * @param user obiekt User z nowymi danymi oraz id starego rekordu, który ma być zaktualizowany
     * @return kod wyjątku
     */
    public UserExceptionCode updateUser(User user) throws DatabaseException {
        // Writes every profile and permission column including the colour. The password is written
        // as given, without hashing, and the hash flag is left untouched, so the caller must pass
        // the value already in its stored form. Ordering rows are not updated here, unlike in
        // updateUserWithoutColor.
        try {
            PreparedStatement ps = DBinstance.getConnection().prepareStatement(UpdateUserQuery);
            ps.setString(1, user.getLogin());
            ps.setString(2, user.getPassword());
            ps.setString(3, user.getFirstName());
            ps.setString(4, user.getLastName());
            ps.setBoolean(5, user.isReception());
            ps.setBoolean(6, user.isViewTimetable());
            ps.setInt(7, user.getTimeTableColor());
            ps.setBoolean(8, user.isEditAllData());
            // geteWusProfile() must return an object here as well; a null id is stored as SQL
            // NULL.
            if(user.geteWusProfile().getId() == null) ps.setNull(9, Types.INTEGER);
            else ps.setInt(9, user.geteWusProfile().getId());
            ps.setBoolean(10, user.isDoctor());
            ps.setBoolean(11, user.getCanPrint());
            ps.setString(12, user.getSpecialization());
            ps.setString(13, user.getNrpwz());
            ps.setString(14, user.getDateFormat());
            // Both null and negative footer ids are stored as NULL, so -1 clears the column;
            // addUser and updateUserWithoutColor map only null.
            if(user.getPrintingFooterProfileId() == null || user.getPrintingFooterProfileId() < 0) ps.setNull(15, Types.INTEGER);
            else ps.setInt(15, user.getPrintingFooterProfileId());
            ps.setBoolean(16, user.canRememberPassword());
            ps.setBoolean(17, user.getCanPrintVisits());
            ps.setBoolean(18, user.isAdministrator());
            ps.setBoolean(19, user.isPass_must_changed());
            ps.setInt(20, user.getID());
            // OK only when a row with the given id was changed; a failed statement and an unknown
            // id both give UserNotExists.
            if (ps.executeUpdate() > 0) return UserExceptionCode.OK;
            else return UserExceptionCode.UserNotExists;
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        
        return UserExceptionCode.UserNotExists;
    }
       
    /**
     * Aktualizuje profil użytkownika (bez koloru w terminarzu).
     * @param user obiekt User z nowymi danymi oraz id starego rekordu, który ma być zaktualizowany
     * @return kod wyjątku
     */
    public UserExceptionCode updateUserWithoutColor(User user) throws DatabaseException {
        // Like updateUser but keeps the stored timetable colour, and afterwards brings the
        // ordering rows in line with the new viewTimetable value.
        try {
            PreparedStatement ps = DBinstance.getConnection().prepareStatement(UpdateWithoutColorUserQuery);
            ps.setString(1, user.getLogin());
            ps.setString(2, user.getPassword());
            ps.setString(3, user.getFirstName());
            ps.setString(4, user.getLastName());
            ps.setBoolean(5, user.isReception());
            ps.setBoolean(6, user.isViewTimetable());
            ps.setBoolean(7, user.isEditAllData());
            if(user.geteWusProfile().getId() == null) ps.setNull(8, Types.INTEGER);
            else ps.setInt(8, user.geteWusProfile().getId());
            ps.setBoolean(9, user.isDoctor());
            ps.setBoolean(10, user.getCanPrint());
            ps.setString(11, user.getSpecialization());
            ps.setString(12, user.getNrpwz());
            ps.setString(13, user.getDateFormat());
            if(user.getPrintingFooterProfileId() == null) ps.setNull(14, Types.INTEGER);
            else ps.setInt(14, user.getPrintingFooterProfileId());
            ps.setBoolean(15, user.canRememberPassword());
            ps.setBoolean(16, user.getCanPrintVisits());
            ps.setBoolean(17, user.isAdministrator());
            ps.setBoolean(18, user.isPass_must_changed());
            ps.setInt(19, user.getID());
            // Reads the current user's existing position for the edited user before the update; -1
            // means the current user has no row for them. CurrentUser.getCurrentUser() is
            // dereferenced, so a logged-in user is required.
            int actualOrder = getDoctorOrderByUser(CurrentUser.getCurrentUser().getID(), user.getID());
            if (ps.executeUpdate() > 0) {
                // Skipped only when there was no row and the user is still hidden. Otherwise, a
                // hidden user with a row at 2 is removed from every list; a visible user with a
                // row at 2 is moved within the current user's list to getOrderInViewTimetable(); a
                // visible user with no row is added to every list.
                if (actualOrder != -1 || user.isViewTimetable())
                    updateDoctorOrder(user, actualOrder);
                return UserExceptionCode.OK;
            }
            else return UserExceptionCode.UserNotExists;
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        
        return UserExceptionCode.UserNotExists;
    }
    
    /**
     * Pobiera listę wszystkich użytkowników.
     * @return tablicę użytkowników (może być pusta)
     */
    public User[] getUsers() throws DatabaseException, UserException {
        
        // Reads every user ordered by login and maps each row onto a User, loading the profile
        // through EWusController when ewus_profile_id is set. On an SQL error the users read
        // before it are still returned.
        Log.getLogger().info("Pobranie wszystkich użytkowników");
        
        List<User> users = new ArrayList<>();
        try{
            PreparedStatement ps = DBinstance.getConnection().prepareStatement(GetAllUsersQuery);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                User user = new User(rs.getString("login"), rs.getString("password"), rs.getString("firstname"), 
                        rs.getString("lastname"), rs.getBoolean("reception"), rs.getBoolean("viewTimetable"), rs.getInt("timetablecolor"), rs.getBoolean("password_remember"));
                // JDBC matches column labels without regard to case, so the lower-case names here
                // and the mixed-case names in findUserByLogin reach the same columns.
                user.setEditAllData(rs.getBoolean("editAllData"));
                user.setID(rs.getInt("userid"));
                user.setSchedulerMonBegin(rs.getString("schedulermonbegin"));
                user.setSchedulerMonEnd(rs.getString("schedulermonend"));
                user.setSchedulerTueBegin(rs.getString("schedulertuebegin"));
                user.setSchedulerTueEnd(rs.getString("schedulertueend"));
                user.setSchedulerWedBegin(rs.getString("schedulerwedbegin"));
                user.setSchedulerWedEnd(rs.getString("schedulerwedend"));
                user.setSchedulerThuBegin(rs.getString("schedulerthubegin"));
                user.setSchedulerThuEnd(rs.getString("schedulerthuend"));
                user.setSchedulerFriBegin(rs.getString("schedulerfribegin"));
                user.setSchedulerFriEnd(rs.getString("schedulerfriend"));
                user.setSchedulerSatBegin(rs.getString("schedulersatbegin"));
                user.setSchedulerSatEnd(rs.getString("schedulersatend"));
                user.setSchedulerSunBegin(rs.getString("schedulersunbegin"));
                user.setSchedulerSunEnd(rs.getString("schedulersunend"));
                user.setSchedulerBreak(rs.getString("schedulerbreak"));
                user.setSchedulerLength(rs.getString("schedulerlength"));
                user.setSchedulerMonEnabled(rs.getBoolean("schedulermonenabled"));
                user.setSchedulerTueEnabled(rs.getBoolean("schedulertueenabled"));
                user.setSchedulerWedEnabled(rs.getBoolean("schedulerwedenabled"));
                user.setSchedulerThuEnabled(rs.getBoolean("schedulerthuenabled"));
                user.setSchedulerFriEnabled(rs.getBoolean("schedulerfrienabled"));
                user.setSchedulerSatEnabled(rs.getBoolean("schedulersatenabled"));
                user.setSchedulerSunEnabled(rs.getBoolean("schedulersunenabled"));
                user.setShowToothNumber(rs.getBoolean("showtoothnumber"));
                user.setDoctor(rs.getBoolean("isDoctor"));
                user.setCanPrint(rs.getBoolean("can_print"));
                user.setSpecialization(rs.getString("specialization"));
                user.setDateFormat(rs.getString("date_format"));
                user.setNrpwz(rs.getString("nr_pwz"));
                // The NULL test goes through getString because getInt returns 0 for SQL NULL; each
                // non-null id costs one lookup through EWusController for that row.
                if(rs.getString("ewus_profile_id") != null)
                    user.seteWusProfile(EWusController.getInstance().getProfileById(rs.getInt("ewus_profile_id")));
                // Same NULL test for the footer profile id; when the column is NULL the User keeps
                // its own default.
                if(rs.getString("printing_footer_profile_id") != null)
                    user.setPrintingFooterProfileId(rs.getInt("printing_footer_profile_id"));
                user.setCanPrintVisits(rs.getBoolean("can_print_visits"));
                user.setPass_must_changed(rs.getBoolean("pass_must_changed"));
                user.setAdministrator(rs.getBoolean("administrator"));
                // On SQLite, last_change is read as text and parsed with Timestamp.valueOf; any
                // text it rejects falls back to the current date, so a bad value reads as changed
                // today. Other databases return a Timestamp directly.
                if(DBinstance.sqlite)
                    try {
                        user.setLast_change(Timestamp.valueOf(rs.getString("last_change")));                
                    } catch (Exception ex) {
                        user.setLast_change(new Date(Calendar.getInstance().getTimeInMillis()));
                    }
                else user.setLast_change(rs.getTimestamp("last_change"));
                user.setHash(rs.getBoolean("hash"));
                
                users.add(user);
            }
            rs.close();
        }catch(SQLException ex){
            logger.log(Level.SEVERE, null, ex);
        }
        // An empty table or an early error gives an empty or shortened array, never null.
        return users.toArray(new User[0]);
    }
    
    /**
     * Pobiera listę wszystkich użytkowników (prócz admina).
     * @return tablicę użytkowników (może być pusta)
     */
    public User[] getUsersWithoutAdmin() throws DatabaseException, UserException {
        
        // Same mapping as getUsers for every login other than 'admin', unordered, except that
        // neither the ewus profile nor the printing footer profile id is loaded, so both stay at
        // the User's defaults.
        Log.getLogger().info("Pobranie wszystkich użytkowników (poza adminem)");
        
        List<User> users = new ArrayList<>();
        try{
            PreparedStatement ps = DBinstance.getConnection().prepareStatement(GetAllUsersQueryWithoutAdmin);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                User user = new User(rs.getString("login"), rs.getString("password"), rs.getString("firstname"), 
                rs.getString("lastname"), rs.getBoolean("reception"), rs.getBoolean("viewTimetable"),  rs.getInt("timetablecolor"), rs.getBoolean("password_remember"));
                user.setID(rs.getInt("userid"));
                user.setEditAllData(rs.getBoolean("editAllData"));
                user.setSchedulerMonBegin(rs.getString("schedulermonbegin"));
                user.setSchedulerMonEnd(rs.getString("schedulermonend"));
                user.setSchedulerTueBegin(rs.getString("schedulertuebegin"));
                user.setSchedulerTueEnd(rs.getString("schedulertueend"));
                user.setSchedulerWedBegin(rs.getString("schedulerwedbegin"));
                user.setSchedulerWedEnd(rs.getString("schedulerwedend"));
                user.setSchedulerThuBegin(rs.getString("schedulerthubegin"));
                user.setSchedulerThuEnd(rs.getString("schedulerthuend"));
                user.setSchedulerFriBegin(rs.getString("schedulerfribegin"));
                user.setSchedulerFriEnd(rs.getString("schedulerfriend"));
                user.setSchedulerSatBegin(rs.getString("schedulersatbegin"));
                user.setSchedulerSatEnd(rs.getString("schedulersatend"));
                user.setSchedulerSunBegin(rs.getString("schedulersunbegin"));
                user.setSchedulerSunEnd(rs.getString("schedulersunend"));
                user.setSchedulerBreak(rs.getString("schedulerbreak"));
                user.setSchedulerLength(rs.getString("schedulerlength"));
                user.setSchedulerMonEnabled(rs.getBoolean("schedulermonenabled"));
                user.setSchedulerTueEnabled(rs.getBoolean("schedulertueenabled"));
                user.setSchedulerWedEnabled(rs.getBoolean("schedulerwedenabled"));
                user.setSchedulerThuEnabled(rs.getBoolean("schedulerthuenabled"));
                user.setSchedulerFriEnabled(rs.getBoolean("schedulerfrienabled"));
                user.setSchedulerSatEnabled(rs.getBoolean("schedulersatenabled"));
                user.setSchedulerSunEnabled(rs.getBoolean("schedulersunenabled"));
                user.setShowToothNumber(rs.getBoolean("showtoothnumber"));
                user.setDoctor(rs.getBoolean("isDoctor"));
                user.setCanPrint(rs.getBoolean("can_print"));
                user.setSpecialization(rs.getString("specialization"));
                user.setNrpwz(rs.getString("nr_pwz"));
                user.setDateFormat(rs.getString("date_format"));
                user.setCanPrintVisits(rs.getBoolean("can_print_visits"));
                user.setAdministrator(rs.getBoolean("administrator"));
                user.setPass_must_changed(rs.getBoolean("pass_must_changed"));
                if(DBinstance.sqlite)
                    try {
                        user.setLast_change(Timestamp.valueOf(rs.getString("last_change")));                
                    } catch (Exception ex) {
                        user.setLast_change(new Date(Calendar.getInstance().getTimeInMillis()));
                    }
                else user.setLast_change(rs.getTimestamp("last_change"));
                user.setHash(rs.getBoolean("hash"));
                
                users.add(user);
            }
            rs.close();
        }catch(SQLException ex){
            logger.log(Level.SEVERE, null, ex);
        }
        return users.toArray(new User[0]);
    }
    
    /**
     * Lists the non-admin timetable users that the current user has an ordering row for, in that
     * user's orderval order. Because user_id = ? sits in the inner join's ON clause, timetable
     * users without a row for the current user are left out. The password is set to an empty
     * string, and editAllData and the ewus profile are not read.
     */
    public List<User> getUsersOnTimeTableWithoutAdmin() throws DatabaseException, UserException {
        
        Log.getLogger().info("Pobranie wszystkich użytkowników do timeTable (poza adminem)");
        
        List<User> users = new ArrayList<>();
        try{
            PreparedStatement ps = DBinstance.getConnection().prepareStatement("select * from \"user\" JOIN user_doctor_order ON user_doctor_order.doctor_id = userid and user_id = ? "
                    + "where login <> 'admin' and \"viewTimetable\" order by user_doctor_order.orderVal;");
            // The viewer is the current user, so each logged-in user gets their own column order;
            // CurrentUser must be set.
            ps.setInt(1, CurrentUser.getCurrentUser().getID());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                User user = new User(rs.getString("login"), "", rs.getString("firstname"), 
                rs.getString("lastname"), rs.getBoolean("reception"), rs.getBoolean("viewTimetable"), rs.getInt("timetablecolor"), rs.getBoolean("password_remember"));
                user.setID(rs.getInt("userid"));
                user.setSchedulerMonBegin(rs.getString("schedulermonbegin"));
                user.setSchedulerMonEnd(rs.getString("schedulermonend"));
                user.setSchedulerTueBegin(rs.getString("schedulertuebegin"));
                user.setSchedulerTueEnd(rs.getString("schedulertueend"));
                user.setSchedulerWedBegin(rs.getString("schedulerwedbegin"));
                user.setSchedulerWedEnd(rs.getString("schedulerwedend"));
                user.setSchedulerThuBegin(rs.getString("schedulerthubegin"));
                user.setSchedulerThuEnd(rs.getString("schedulerthuend"));
                user.setSchedulerFriBegin(rs.getString("schedulerfribegin"));
                user.setSchedulerFriEnd(rs.getString("schedulerfriend"));
                user.setSchedulerSatBegin(rs.getString("schedulersatbegin"));
                user.setSchedulerSatEnd(rs.getString("schedulersatend"));
                user.setSchedulerSunBegin(rs.getString("schedulersunbegin"));
                user.setSchedulerSunEnd(rs.getString("schedulersunend"));
                user.setSchedulerBreak(rs.getString("schedulerbreak"));
                user.setSchedulerLength(rs.getString("schedulerlength"));
                user.setSchedulerMonEnabled(rs.getBoolean("schedulermonenabled"));
                user.setSchedulerTueEnabled(rs.getBoolean("schedulertueenabled"));
                user.setSchedulerWedEnabled(rs.getBoolean("schedulerwedenabled"));
                user.setSchedulerThuEnabled(rs.getBoolean("schedulerthuenabled"));
                user.setSchedulerFriEnabled(rs.getBoolean("schedulerfrienabled"));
                user.setSchedulerSatEnabled(rs.getBoolean("schedulersatenabled"));
                user.setSchedulerSunEnabled(rs.getBoolean("schedulersunenabled"));
                user.setShowToothNumber(rs.getBoolean("showtoothnumber"));
                user.setDoctor(rs.getBoolean("isDoctor"));
                user.setCanPrint(rs.getBoolean("can_print"));
                user.setSpecialization(rs.getString("specialization"));
                user.setNrpwz(rs.getString("nr_pwz"));
                user.setDateFormat(rs.getString("date_format"));
                user.setCanPrintVisits(rs.getBoolean("can_print_visits"));
                user.setAdministrator(rs.getBoolean("administrator"));
                user.setPass_must_changed(rs.getBoolean("pass_must_changed"));
                if(DBinstance.sqlite)
                    try {
                        user.setLast_change(Timestamp.valueOf(rs.getString("last_change")));                
                    } catch (Exception ex) {
                        user.setLast_change(new Date(Calendar.getInstance().getTimeInMillis()));
                    }
                else user.setLast_change(rs.getTimestamp("last_change"));
                user.setHash(rs.getBoolean("hash"));
                if(rs.getString("printing_footer_profile_id") != null)
                    user.setPrintingFooterProfileId(rs.getInt("printing_footer_profile_id"));
                
                users.add(user);
            }
            rs.close();
        }catch(SQLException ex){
            logger.log(Level.SEVERE, null, ex);
        }
        return users;
    }
    
    /**
     * Counts non-admin timetable users straight from the "user" table, so users missing from the
     * current user's ordering are counted too. Returns 0 if the query fails or gives no row;
     * updateDoctorOrder uses the count minus one as the last position when no order was requested.
     */
    public int getCountUsersOnTimeTableWithoutAdmin() {
        
        Log.getLogger().info("Pobranie wszystkich użytkowników do timeTable (poza adminem)");
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            ps = DBinstance.getConnection().prepareStatement("select count(*) from \"user\" where login <> 'admin' and \"viewTimetable\" ;");
            rs = ps.executeQuery();
            if (rs.next())
                return rs.getInt(1);
        }catch(SQLException ex){
            logger.log(Level.SEVERE, null, ex);
        } finally {
            try {                
                if (rs != null) rs.close();
                if (ps != null) ps.close();
            } catch (SQLException ex) {}
        }
        return 0;
    }
    
    /**
     * Pobiera użytkownika z bazy na podstawie loginu.
     * @param login 
     * @return obiekt encji User lub null
     */
    public User findUserByLogin(String login) {
        // Returns only the first matching row, or null when none matches or the query fails.
        // Unlike findUserByID, it also loads the ewus profile.
        Log.getLogger().log(Level.INFO, "Pobranie użytkonika po loginie: {0}", login);
        User user = null;
        try {
            PreparedStatement ps = DBinstance.getConnection().prepareStatement(FindUserByLoginQuery);
            ps.setString(1, login);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                user = new User(rs.getString("login"), rs.getString("password"), rs.getString("firstname"), 
                    rs.getString("lastname"), rs.getBoolean("reception"), rs.getBoolean("viewtimetable"), rs.getInt("timetablecolor"), rs.getBoolean("password_remember"));
                user.setID(rs.getInt("userid"));
                user.setEditAllData(rs.getBoolean("editAllData"));
                user.setSchedulerMonBegin(rs.getString("SchedulerMonBegin"));
                user.setSchedulerMonEnd(rs.getString("SchedulerMonEnd"));
                user.setSchedulerTueBegin(rs.getString("SchedulerTueBegin"));
                user.setSchedulerTueEnd(rs.getString("SchedulerTueEnd"));
                user.setSchedulerWedBegin(rs.getString("SchedulerWedBegin"));
                user.setSchedulerWedEnd(rs.getString("SchedulerWedEnd"));
                user.setSchedulerThuBegin(rs.getString("SchedulerThuBegin"));
                user.setSchedulerThuEnd(rs.getString("SchedulerThuEnd"));
                user.setSchedulerFriBegin(rs.getString("SchedulerFriBegin"));
                user.setSchedulerFriEnd(rs.getString("SchedulerFriEnd"));
                user.setSchedulerSatBegin(rs.getString("SchedulerSatBegin"));
                user.setSchedulerSatEnd(rs.getString("SchedulerSatEnd"));
                user.setSchedulerSunBegin(rs.getString("SchedulerSunBegin"));
                user.setSchedulerSunEnd(rs.getString("SchedulerSunEnd"));
                user.setSchedulerBreak(rs.getString("SchedulerBreak"));
                user.setSchedulerLength(rs.getString("SchedulerLength"));
                user.setSchedulerMonEnabled(rs.getBoolean("SchedulerMonEnabled"));
                user.setSchedulerTueEnabled(rs.getBoolean("SchedulerTueEnabled"));
                user.setSchedulerWedEnabled(rs.getBoolean("SchedulerWedEnabled"));
                user.setSchedulerThuEnabled(rs.getBoolean("SchedulerThuEnabled"));
                user.setSchedulerFriEnabled(rs.getBoolean("SchedulerFriEnabled"));
                user.setSchedulerSatEnabled(rs.getBoolean("SchedulerSatEnabled"));
                user.setSchedulerSunEnabled(rs.getBoolean("SchedulerSunEnabled"));
                user.setShowToothNumber(rs.getBoolean("showtoothnumber"));
                user.setDoctor(rs.getBoolean("isDoctor"));
                user.setCanPrint(rs.getBoolean("can_print"));
                user.setSpecialization(rs.getString("specialization"));
                user.setNrpwz(rs.getString("nr_pwz"));
                user.setDateFormat(rs.getString("date_format"));
                if(rs.getString("ewus_profile_id") != null)
                    user.seteWusProfile(EWusController.getInstance().getProfileById(rs.getInt("ewus_profile_id")));
                if(rs.getString("printing_footer_profile_id") != null)
                    user.setPrintingFooterProfileId(rs.getInt("printing_footer_profile_id"));
                user.setCanPrintVisits(rs.getBoolean("can_print_visits"));
                user.setAdministrator(rs.getBoolean("administrator"));
                user.setPass_must_changed(rs.getBoolean("pass_must_changed"));
                if(DBinstance.sqlite)
                    try {
                        user.setLast_change(Timestamp.valueOf(rs.getString("last_change")));                
                    } catch (Exception ex) {
                        user.setLast_change(new Date(Calendar.getInstance().getTimeInMillis()));
                    }
                else user.setLast_change(rs.getTimestamp("last_change"));
                user.setHash(rs.getBoolean("hash"));
            }
            rs.close(); 
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        
        return user;
        
    }
    
    /**
     * Pobiera użytkownika na podstawie id.
     * @param id id usera
     * @return obiekt encji User lub null
     */
    public User findUserByID(int id) throws DatabaseException, UserException {
        
        // Returns null for an unknown id or on error; reads the footer profile id but not the ewus
        // profile, which stays at the User's default.
        Log.getLogger().info("Pobranie użytkownika po id " + id);
        
        User user = null;
        try {
            PreparedStatement ps = DBinstance.getConnection().prepareStatement(FindUserByIDQuery);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                user = new User(rs.getString("login"), rs.getString("password"), rs.getString("firstname"), 
                        rs.getString("lastname"), rs.getBoolean("reception"), rs.getBoolean("viewTimetable"), rs.getInt("timetablecolor"), rs.getBoolean("password_remember"));
                user.setID(rs.getInt("userid"));
                user.setEditAllData(rs.getBoolean("editAllData"));
                user.setSchedulerMonBegin(rs.getString("schedulermonbegin"));
                user.setSchedulerMonEnd(rs.getString("schedulermonend"));
                user.setSchedulerTueBegin(rs.getString("schedulertuebegin"));
                user.setSchedulerTueEnd(rs.getString("schedulertueend"));
                user.setSchedulerWedBegin(rs.getString("schedulerwedbegin"));
                user.setSchedulerWedEnd(rs.getString("schedulerwedend"));
                user.setSchedulerThuBegin(rs.getString("schedulerthubegin"));
                user.setSchedulerThuEnd(rs.getString("schedulerthuend"));
                user.setSchedulerFriBegin(rs.getString("schedulerfribegin"));
                user.setSchedulerFriEnd(rs.getString("schedulerfriend"));
                user.setSchedulerSatBegin(rs.getString("schedulersatbegin"));
                user.setSchedulerSatEnd(rs.getString("schedulersatend"));
                user.setSchedulerSunBegin(rs.getString("schedulersunbegin"));
                user.setSchedulerSunEnd(rs.getString("schedulersunend"));
                user.setSchedulerBreak(rs.getString("schedulerbreak"));
                user.setSchedulerLength(rs.getString("schedulerlength"));
                user.setSchedulerMonEnabled(rs.getBoolean("schedulermonenabled"));
                user.setSchedulerTueEnabled(rs.getBoolean("schedulertueenabled"));
                user.setSchedulerWedEnabled(rs.getBoolean("schedulerwedenabled"));
                user.setSchedulerThuEnabled(rs.getBoolean("schedulerthuenabled"));
                user.setSchedulerFriEnabled(rs.getBoolean("schedulerfrienabled"));
                user.setSchedulerSatEnabled(rs.getBoolean("schedulersatenabled"));
                user.setSchedulerSunEnabled(rs.getBoolean("schedulersunenabled"));
                user.setShowToothNumber(rs.getBoolean("showtoothnumber"));
                user.setDoctor(rs.getBoolean("isDoctor"));
                user.setCanPrint(rs.getBoolean("can_print"));
                user.setSpecialization(rs.getString("specialization"));
                user.setNrpwz(rs.getString("nr_pwz"));
                user.setDateFormat(rs.getString("date_format"));
                user.setCanPrintVisits(rs.getBoolean("can_print_visits"));
                user.setAdministrator(rs.getBoolean("administrator"));
                user.setPass_must_changed(rs.getBoolean("pass_must_changed"));
                if(DBinstance.sqlite)
                    try {
                        user.setLast_change(Timestamp.valueOf(rs.getString("last_change")));                
                    } catch (Exception ex) {
                        user.setLast_change(new Date(Calendar.getInstance().getTimeInMillis()));
                    }
                else user.setLast_change(rs.getTimestamp("last_change"));
                user.setHash(rs.getBoolean("hash"));
                if(rs.getString("printing_footer_profile_id") != null)
                    user.setPrintingFooterProfileId(rs.getInt("printing_footer_profile_id"));
            }
            rs.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        
        return user;
    }
    
    /**
     * Sprawdza czy taki użytkownik istnieje w bazie i jeśli tak, to czy hasło jest zgodne.
     * @param login
     * @param password
     * @return kod wyjątku
     */
    public UserExceptionCode loginUser(String login, String password) throws DatabaseException {
        
        // Uses two lookups. The first, by login, decides whether the stored password is a SHA-1
        // hex digest (hash set) or plain text, and the second checks the login and password pair.
        // An unknown login, a wrong password and an SQL error all give LoginIncorrect.
        Log.getLogger().info("Zalogowanie użytkownika " + login);
        
        try {
            User u = findUserByLogin(login);
            if (u == null)
                return UserExceptionCode.LoginIncorrect;
            PreparedStatement ps = DBinstance.getConnection().prepareStatement(LoginUserQuery);
            ps.setString(1, login);
            // With hash set, the typed password is digested by DigestUtils.shaHex and that
            // 40-character hex string is compared; with hash unset, the typed text is compared as
            // is.
            if(u.isHash())
                ps.setString(2, DigestUtils.shaHex(password));
            else ps.setString(2, password);
            ResultSet rs = ps.executeQuery();
            boolean found = rs.next();
            // found is taken before the close, so the answer no longer needs the result set.
            ps.close();
            if (found) return UserExceptionCode.OK;
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return UserExceptionCode.LoginIncorrect;
    }
    
    /**
     * Updates only the permission flags and colour; ordering rows are not adjusted even when
     * viewTimetable changes, unlike in updateUserWithoutColor. Returns OK only if a row matched.
     */
    public UserExceptionCode updateUserAuthority(User user) throws DatabaseException {
        try {
            PreparedStatement ps = DBinstance.getConnection().prepareStatement(UpdateUserAuthority);
            ps.setBoolean(1, user.isReception());
            ps.setBoolean(2, user.isViewTimetable());
            ps.setInt(3, user.getTimeTableColor());
            ps.setBoolean(4, user.isEditAllData());
            ps.setBoolean(5, user.isDoctor());
            ps.setBoolean(6, user.getCanPrint());
            ps.setBoolean(7, user.canRememberPassword());
            ps.setBoolean(8, user.getCanPrintVisits());
            ps.setInt(9, user.getID());

            if (ps.executeUpdate() > 0) return UserExceptionCode.OK;
            else return UserExceptionCode.UserNotExists;
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        
        return UserExceptionCode.UserNotExists;
    }
    
    /**
     * Writes the weekly schedule: begin and end strings for each day, then break, length and the
     * seven enabled flags, then the id as the 24th parameter. Returns OK only if a row matched.
     */
    public UserExceptionCode updateUserScheduer(User user) throws DatabaseException {
        try {
            PreparedStatement ps = DBinstance.getConnection().prepareStatement(UpdateUserScheduler);
            int i = 1;
            ps.setString(i++, user.getSchedulerMonBegin());
            ps.setString(i++, user.getSchedulerMonEnd());
            ps.setString(i++, user.getSchedulerTueBegin());
            ps.setString(i++, user.getSchedulerTueEnd());
            ps.setString(i++, user.getSchedulerWedBegin());
            ps.setString(i++, user.getSchedulerWedEnd());
            ps.setString(i++, user.getSchedulerThuBegin());
            ps.setString(i++, user.getSchedulerThuEnd());
            ps.setString(i++, user.getSchedulerFriBegin());
            ps.setString(i++, user.getSchedulerFriEnd());
            ps.setString(i++, user.getSchedulerSatBegin());
            ps.setString(i++, user.getSchedulerSatEnd());
            ps.setString(i++, user.getSchedulerSunBegin());
            ps.setString(i++, user.getSchedulerSunEnd());
            ps.setString(i++, user.getSchedulerBreak());
            ps.setString(i++, user.getSchedulerLength());
            ps.setBoolean(i++, user.isSchedulerMonEnabled());
            ps.setBoolean(i++, user.isSchedulerTueEnabled());
            ps.setBoolean(i++, user.isSchedulerWedEnabled());
            ps.setBoolean(i++, user.isSchedulerThuEnabled());
            ps.setBoolean(i++, user.isSchedulerFriEnabled());
            ps.setBoolean(i++, user.isSchedulerSatEnabled());
            ps.setBoolean(i++, user.isSchedulerSunEnabled());
            ps.setInt(i++, user.getID());

            if (ps.executeUpdate() > 0) return UserExceptionCode.OK;
            else return UserExceptionCode.UserNotExists;
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        
        return UserExceptionCode.UserNotExists;
    }
    
    /**
     * Copies into the archive every user from the main database whose userid is not already there,
     * keeping the ids; existing archive rows are left unchanged. It always uses the two global
     * Database objects, so it behaves the same whichever controller it is called on.
     */
    public void copyUserBetweenDb() {
        Database dbFrom = Database.getInstance();
        // A failed connection attempt is only logged, and the method goes on regardless.
        if(!dbFrom.isConnected())
            try {
                DaoUtils.connectToDB(dbFrom);
        } catch (DatabaseException ex) {
            Logger.getLogger(UserController.class.getName()).log(Level.SEVERE, null, ex);
        }
        Database dbTo = Database.getArchInstance();
        if(!dbTo.isConnected())
            try {
                DaoUtils.connectToArchiveDB(dbTo);
        } catch (DatabaseException ex) {
            Logger.getLogger(UserController.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            Connection fromConn = dbFrom.getConnection();
            Connection toConn = dbTo.getConnection();

            PreparedStatement select = fromConn.prepareStatement(GetAllUsersQuery);
            PreparedStatement insert = toConn.prepareStatement(CreateUserWithIdQuery);
            PreparedStatement selectById = toConn.prepareStatement(FindUserByIDQuery);
            ResultSet rs = select.executeQuery();
            while (rs.next()) {
                // Looks the id up in the archive first, so repeated runs skip users copied
                // earlier.
                selectById.setInt(1, rs.getInt("userid"));
                ResultSet rsUser = selectById.executeQuery();
                if (!rsUser.next()) {
                    int i = 1;
                    // Binds 42 parameters in the column order of CreateUserWithIdQuery.
                    // editAllData, ewus_profile_id, showtoothnumber and last_change are not
                    // copied, so archived rows get no value for them from the source.
                    insert.setInt(i++, rs.getInt("userid"));
                    insert.setString(i++, rs.getString("login"));
                    insert.setString(i++, rs.getString("password"));
                    insert.setString(i++, rs.getString("firstname"));
                    insert.setString(i++, rs.getString("lastname"));
                    insert.setBoolean(i++, rs.getBoolean("reception"));
                    insert.setBoolean(i++, rs.getBoolean("viewTimetable"));
                    insert.setInt(i++, rs.getInt("timetablecolor"));
                    insert.setString(i++, rs.getString("schedulermonbegin"));
                    insert.setString(i++, rs.getString("schedulermonend"));
                    insert.setString(i++, rs.getString("schedulertuebegin"));
                    insert.setString(i++, rs.getString("schedulertueend"));
                    insert.setString(i++, rs.getString("schedulerwedbegin"));
                    insert.setString(i++, rs.getString("schedulerwedend"));
                    insert.setString(i++, rs.getString("schedulerthubegin"));
                    insert.setString(i++, rs.getString("schedulerthuend"));
                    insert.setString(i++, rs.getString("schedulerfribegin"));
                    insert.setString(i++, rs.getString("schedulerfriend"));
                    insert.setString(i++, rs.getString("schedulersatbegin"));
                    insert.setString(i++, rs.getString("schedulersatend"));
                    insert.setString(i++, rs.getString("schedulersunbegin"));
                    insert.setString(i++, rs.getString("schedulersunend"));
                    insert.setString(i++, rs.getString("schedulerbreak"));
                    insert.setString(i++, rs.getString("schedulerlength"));
                    insert.setBoolean(i++, rs.getBoolean("schedulermonenabled"));
                    insert.setBoolean(i++, rs.getBoolean("schedulertueenabled"));
                    insert.setBoolean(i++, rs.getBoolean("schedulerwedenabled"));
                    insert.setBoolean(i++, rs.getBoolean("schedulerthuenabled"));
                    insert.setBoolean(i++, rs.getBoolean("schedulerfrienabled"));
                    insert.setBoolean(i++, rs.getBoolean("schedulersatenabled"));
                    insert.setBoolean(i++, rs.getBoolean("schedulersunenabled"));
                    insert.setBoolean(i++, rs.getBoolean("isDoctor"));
                    insert.setBoolean(i++, rs.getBoolean("can_print"));
                    insert.setString(i++, rs.getString("specialization"));
                    insert.setString(i++, rs.getString("nr_pwz"));
                    insert.setString(i++, rs.getString("date_format"));
                    
                    // getInt gives 0 for SQL NULL, so wasNull() tells a NULL apart from a real 0:
                    // NULL becomes setNull, while 0 is copied as 0.
                    int printing_footer_profile_id = rs.getInt("printing_footer_profile_id");
                    if(rs.wasNull()) insert.setNull(i++, Types.INTEGER);
                    else insert.setInt(i++, printing_footer_profile_id);
                    
                    insert.setBoolean(i++, rs.getBoolean("password_remember"));
                    insert.setBoolean(i++, rs.getBoolean("can_print_visits"));
                    insert.setBoolean(i++, rs.getBoolean("administrator"));
                    insert.setBoolean(i++, rs.getBoolean("pass_must_changed"));
                    insert.setBoolean(i++, rs.getBoolean("hash"));
                    insert.execute();
                }
            }
            // The statements and both connections from the Database objects are closed only after
            // all rows are copied; an SQLException during the copy skips these closes.
            insert.close();
            select.close();
            selectById.close();
            toConn.close();
            fromConn.close();

        } 
        catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Returns the position of doctorId in userId's viewing order, counted from 0, or -1 when there
     * is no such row or the query fails. updateUserWithoutColor and updateDoctorOrder treat -1 as
     * not yet listed.
     */
    public int getDoctorOrderByUser(int userId, int doctorId) {
        
        Log.getLogger().info("Pobranie kolejności dla " + userId + " " + doctorId);
        ResultSet rs = null;
        PreparedStatement ps = null;
        try{
            ps = DBinstance.getConnection().prepareStatement("select orderval from user_doctor_order where user_id = ? and doctor_id = ?;");
            ps.setInt(1, userId);
            ps.setInt(2, doctorId);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        }catch(SQLException ex){
            logger.log(Level.SEVERE, null, ex);
        } finally {
            try {
                if(ps != null) ps.close();
                if(rs != null) rs.close();
            } catch (SQLException ex) {
                Logger.getLogger(UserController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return -1;
    }
    
    /**
     * Inserts doctorId into userId's order at position orderVal. It first moves every entry of
     * that viewer at orderVal or later one place down, then inserts. Example: with entries at 0, 1
     * and 2, adding at 1 moves the old 1 and 2 to 2 and 3, and the new entry takes 1.
     */
    public void addDoctorOrder(int userId, int doctorId, int orderVal) {
        
        Log.getLogger().info("Dodanie kolejności dla lekarza " + userId + " " + doctorId + " " + orderVal);
        PreparedStatement ps = null;
            try{
                int id = -1;
                // On SQLite the new id is max(id) + 1; an empty table gives max NULL, which getInt
                // reads as 0, so the first id is 1.
                if(DBinstance.isSQLite()) {
                    ps = DBinstance.getConnection().prepareStatement("SELECT max(id) FROM user_doctor_order;");
                    ResultSet rs = ps.executeQuery();
                    rs.next();
                    id = rs.getInt(1);
                    id++;
                    rs.close();
                    ps.close();
                }
                else {
                    // On other databases nextval draws a fresh id from user_doctor_order_id_seq;
                    // if no row comes back, the id stays -1.
                    CallableStatement cs = DBinstance.getConnection().prepareCall("SELECT nextval('user_doctor_order_id_seq') AS id");
                    ResultSet rs = cs.executeQuery();
                    if (rs.next()) {
                        id = rs.getInt("id");
                    }
                    rs.close();
                    cs.close();
                }

                // The shift must run before the insert, or the new row would be moved along with
                // the rest.
                ps = DBinstance.getConnection().prepareStatement("update user_doctor_order set orderval = orderval + 1 where user_id = ? and orderval >= ?;");
                ps.setInt(1, userId);
                ps.setInt(2, orderVal);
                ps.execute();
                ps.close();

                ps = DBinstance.getConnection().prepareStatement("insert into user_doctor_order(id, user_id, doctor_id, orderVal) values(?,?,?,?);");
                ps.setInt(1, id);
                ps.setInt(2, userId);
                ps.setInt(3, doctorId);
                ps.setInt(4, orderVal);
                ps.execute();
            }catch(SQLException ex){
                logger.log(Level.SEVERE, null, ex);
            } finally {
                try {
                    if(ps != null) ps.close();
                } catch (SQLException ex) {
                    Logger.getLogger(UserController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
    }
    
    /**
     * Removes doctorId from userId's order and closes the gap by moving each later entry of that
     * viewer up one place. Example: with A at 0, B at 1 and C at 2, removing B leaves A at 0 and C
     * at 1.
     */
    public void deleteDoctorOrder(int userId, int doctorId, Integer order) {
        
        Log.getLogger().info("Usunięcie kolejności dla lekarza " + userId + " " + doctorId);
        // A null order is looked up before the delete, because afterwards the row no longer
        // exists.
        if (order == null)
            order = getDoctorOrderByUser(userId, doctorId);

        PreparedStatement ps = null;
        try{
            ps = DBinstance.getConnection().prepareStatement("delete from user_doctor_order where user_id = ? and doctor_id = ?;");
            ps.setInt(1, userId);
            ps.setInt(2, doctorId);
            ps.execute();

            ps = DBinstance.getConnection().prepareStatement("update user_doctor_order set orderval = orderval - 1 where user_id = ? and orderval > ?;");
            ps.setInt(1, userId);
            ps.setInt(2, order);
            ps.execute();
        }catch(SQLException ex){
            logger.log(Level.SEVERE, null, ex);
        } finally {
            try {
                if(ps != null) ps.close();
            } catch (SQLException ex) {
                Logger.getLogger(UserController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Brings the ordering rows for one user in line with their viewTimetable flag. actualOrder is
     * that user's current position in the current user's list, or -1 when it has none.
     */
    private void updateDoctorOrder(User user, int actualOrder) {
        Log.getLogger().info("updateDoctorOrderUpdate user order " + user.getID());
        PreparedStatement ps = null;
        try{
            // Newly visible: the current user gets the entry at the requested position, or else at
            // the end. Example: with 5 non-admin timetable users, position 5 - 1 = 4.
            if (user.isViewTimetable() && actualOrder == -1) {
                if (CurrentUser.getCurrentUser() != null)
                    addDoctorOrder(CurrentUser.getCurrentUser().getID(), user.getID(), user.getOrderInViewTimetable() != null ? user.getOrderInViewTimetable() : getCountUsersOnTimeTableWithoutAdmin() - 1);

                // maxOrder counts every timetable user, admin included. Every user other than the
                // current one, the edited user too, then gets the new entry at maxOrder - 1, and
                // the shift inside addDoctorOrder makes room at that slot.
                ps = DBinstance.getConnection().prepareStatement("SELECT count(*) FROM \"user\" where \"viewTimetable\";");
                ResultSet rs = ps.executeQuery();
                rs.next();
                int maxOrder = rs.getInt(1);
                ps.close();

                ps = DBinstance.getConnection().prepareStatement("select userid from \"user\" where userid <> ?;");
                // With no current user, -1 is bound in its place, and the current-user step above
                // was skipped.
                if (CurrentUser.getCurrentUser() != null)
                    ps.setInt(1, CurrentUser.getCurrentUser().getID());
                else ps.setInt(1, -1);
                rs = ps.executeQuery();
                while (rs.next())
                    addDoctorOrder(rs.getInt(1), user.getID(), maxOrder - 1);
            } else if (user.isViewTimetable() && actualOrder >= 0) {
                deleteDoctorOrder(CurrentUser.getCurrentUser().getID(), user.getID(), actualOrder);
                addDoctorOrder(CurrentUser.getCurrentUser().getID(), user.getID(), user.getOrderInViewTimetable());
            } else {
                deleteDoctorOrder(CurrentUser.getCurrentUser().getID(), user.getID(), null);

                ps = DBinstance.getConnection().prepareStatement("select userid from \"user\" where userid <> ?;");
                ps.setInt(1, CurrentUser.getCurrentUser().getID());
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                    deleteDoctorOrder(rs.getInt(1), user.getID(), null);
            }
        }catch(SQLException ex){
            logger.log(Level.SEVERE, null, ex);
        } finally {
            try {
                if(ps != null) ps.close();
            } catch (SQLException ex) {
                Logger.getLogger(UserController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Gives a newly added user a viewing order of every other timetable user sorted by login, with
     * positions counted from 0. Example: if the other timetable users have ids 7 and 4 and the
     * login of 7 sorts first, the rows are (new, 7, 0) and (new, 4, 1).
     */
    private void initDoctorOrder(User user) {
        Log.getLogger().info("Inicjalizacja wartości poczatkowych dla " + user.getID());
        PreparedStatement ps = null;
        try{
            ps = DBinstance.getConnection().prepareStatement("select userid from \"user\" where \"viewTimetable\" and userid <> ? order by login;");
            ps.setInt(1, user.getID());
            ResultSet rs = ps.executeQuery();
            int order = 0;
            while (rs.next())
                addDoctorOrder(user.getID(), rs.getInt(1), order++);
        }catch(SQLException ex){
            logger.log(Level.SEVERE, null, ex);
        } finally {
            try {
                if(ps != null) ps.close();
            } catch (SQLException ex) {
                Logger.getLogger(UserController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Sets showtoothnumber for the logged-in user only; CurrentUser must be set, and an SQL error
     * is only logged.
     */
    public void updateShowToothNumber(boolean showToothNumber) {
        try {
            PreparedStatement ps = DBinstance.getConnection().prepareStatement("UPDATE \"user\" SET \"showtoothnumber\" = ? WHERE \"userid\" = ?");
            ps.setBoolean(1, showToothNumber);
            ps.setInt(2, CurrentUser.getCurrentUser().getID());
            ps.executeUpdate();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Reads every user whose isDoctor is true, mapped like findUserByID (footer id but no ewus
     * profile). It takes its statement from the Database's conn field rather than calling
     * getConnection(). On error, the users mapped so far are returned.
     */
    public List<User> getDoctorsOnly() throws DatabaseException, UserException {
        List<User> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DBinstance.conn.prepareStatement(GetAllDoctorsQuery);
            ps.setBoolean(1, true);
            rs = ps.executeQuery();
            while (rs.next()) {
                User user = new User(rs.getString("login"), rs.getString("password"), rs.getString("firstname"), 
                    rs.getString("lastname"), rs.getBoolean("reception"), rs.getBoolean("viewTimetable"), rs.getInt("timetablecolor"), rs.getBoolean("password_remember"));
                user.setID(rs.getInt("userid"));
                user.setEditAllData(rs.getBoolean("editAllData"));
                user.setSchedulerMonBegin(rs.getString("schedulermonbegin"));
                user.setSchedulerMonEnd(rs.getString("schedulermonend"));
                user.setSchedulerTueBegin(rs.getString("schedulertuebegin"));
                user.setSchedulerTueEnd(rs.getString("schedulertueend"));
                user.setSchedulerWedBegin(rs.getString("schedulerwedbegin"));
                user.setSchedulerWedEnd(rs.getString("schedulerwedend"));
                user.setSchedulerThuBegin(rs.getString("schedulerthubegin"));
                user.setSchedulerThuEnd(rs.getString("schedulerthuend"));
                user.setSchedulerFriBegin(rs.getString("schedulerfribegin"));
                user.setSchedulerFriEnd(rs.getString("schedulerfriend"));
                user.setSchedulerSatBegin(rs.getString("schedulersatbegin"));
                user.setSchedulerSatEnd(rs.getString("schedulersatend"));
                user.setSchedulerSunBegin(rs.getString("schedulersunbegin"));
                user.setSchedulerSunEnd(rs.getString("schedulersunend"));
                user.setSchedulerBreak(rs.getString("schedulerbreak"));
                user.setSchedulerLength(rs.getString("schedulerlength"));
                user.setSchedulerMonEnabled(rs.getBoolean("schedulermonenabled"));
                user.setSchedulerTueEnabled(rs.getBoolean("schedulertueenabled"));
                user.setSchedulerWedEnabled(rs.getBoolean("schedulerwedenabled"));
                user.setSchedulerThuEnabled(rs.getBoolean("schedulerthuenabled"));
                user.setSchedulerFriEnabled(rs.getBoolean("schedulerfrienabled"));
                user.setSchedulerSatEnabled(rs.getBoolean("schedulersatenabled"));
                user.setSchedulerSunEnabled(rs.getBoolean("schedulersunenabled"));
                user.setShowToothNumber(rs.getBoolean("showtoothnumber"));
                user.setDoctor(rs.getBoolean("isDoctor"));
                user.setCanPrint(rs.getBoolean("can_print"));
                user.setSpecialization(rs.getString("specialization"));
                user.setNrpwz(rs.getString("nr_pwz"));
                user.setDateFormat(rs.getString("date_format"));
                user.setCanPrintVisits(rs.getBoolean("can_print_visits"));
                user.setAdministrator(rs.getBoolean("administrator"));
                user.setPass_must_changed(rs.getBoolean("pass_must_changed"));
                if(DBinstance.sqlite)
                    try {
                        user.setLast_change(Timestamp.valueOf(rs.getString("last_change")));                
                    } catch (Exception ex) {
                        user.setLast_change(new Date(Calendar.getInstance().getTimeInMillis()));
                    }
                else user.setLast_change(rs.getTimestamp("last_change"));
                user.setHash(rs.getBoolean("hash"));
                if(rs.getString("printing_footer_profile_id") != null)
                    user.setPrintingFooterProfileId(rs.getInt("printing_footer_profile_id"));
                
                result.add(user);
            }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        } finally {
            try {
                if(ps != null) ps.close();
                if(rs != null) rs.close();
            } catch (SQLException ex) {
                Logger.getLogger(UserController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }
}
