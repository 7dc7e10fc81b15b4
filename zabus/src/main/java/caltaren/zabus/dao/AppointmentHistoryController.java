/*
 * Reads and writes rows of the appointment_history table, against either the main database or the
 * archive. Two lazily created instances exist, and each is bound at construction to the matching
 * Database and UserController. getHistoryForPatient joins each history row with its user and
 * appointment. It turns every row into an AppointmentHistory, converting dates according to
 * whether the database is SQLite, and adds a readable label for known change types. insertHistory
 * records a change by the configured login at the current time. insertHistoryFull writes a
 * prepared history object as given.
 */
package caltaren.zabus.dao;

import caltaren.zabus.utils.logging.Log;
import caltaren.zabus.view.ZabusControler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppointmentHistoryController {

    // fields
    protected Database DBinstance = null;
    /**
     * Resolves the configured login to a user id in insertHistory. It always points at the same
     * side, main or archive, as DBinstance.
     */
    protected UserController userCtrl = null;
    protected static AppointmentHistoryController instance = null;
    /**
     * Kept apart from instance so archive history goes through the archive Database and
     * UserController rather than the main ones.
     */
    protected static AppointmentHistoryController archInstance = null;
    protected static final Logger logger = Log.getLogger();

    // query
    protected final String FindPatientHistoryByIDQuery = "select h.id, h.user_id, h.patient_id, h.appointment_id, u.firstname, u.lastname, u.login,  h.type, h.old, h.new, h.data_zmiany, a.data, h.opis_zmiany FROM \"appointment_history\" h LEFT JOIN \"user\" u ON u.userid=h.user_id  LEFT JOIN \"appointment\" a ON a.appointmentid=h.appointment_id  WHERE h.patient_id = ? order by u.lastname, u.firstname, u.login, h.data_zmiany";
    /**
     * Placeholders run user, appointment, patient, change date, type, old, new, and both insert
     * methods bind them in that order. opis_zmiany is not among the inserted columns.
     */
    protected final String CreateAppointmentHistoryQuery = "INSERT INTO appointment_history (user_id, appointment_id, patient_id, data_zmiany, type, old, new) VALUES (?, ?, ?, ?, ?, ?, ?)";

    

    /**
     * The flag is fixed for the object's lifetime, so a controller never switches databases after
     * construction.
     */
    protected AppointmentHistoryController(boolean isArchive) {
        if (isArchive) {
            DBinstance = Database.getArchInstance();
            userCtrl = UserController.getArchInstance();
        } else {
            DBinstance = Database.getInstance();
            userCtrl = UserController.getInstance();
        }        
    }

    protected AppointmentHistoryController() {
        this(false);
    }

    /**
     * Created on the first call and then reused, bound to the main database.
     */
    public static AppointmentHistoryController getInstance() {
        if (instance == null) {
            instance = new AppointmentHistoryController();
        }
        return instance;
    }

    public static AppointmentHistoryController getArchInstance() {
        if (archInstance == null) {
            archInstance = new AppointmentHistoryController(true);
        }
        return archInstance;
    }

    /**
     * Zwraca historię pacjenta
     *
     * @param p - pacjent
     * @return zwraca tablice z obiektami historii pacjenta
     */
    public AppointmentHistory[] getHistoryForPatient(Patient p) {
        // If the query fails, the rows collected before the failure are still returned and the
        // error is only logged.
        List<AppointmentHistory> tab = new ArrayList<>();
        Log.getLogger().info("Pobieranie historii pacjenta id: "+p.getID());
        try {
            // The query orders by user last name, first name and login, then by change date, so
            // each user's entries come out together in time order.
            PreparedStatement ps = DBinstance.getConnection().prepareStatement(FindPatientHistoryByIDQuery);
            ps.setInt(1, p.getID());
            ResultSet rs = ps.executeQuery();
            AppointmentHistory h;
            while (rs.next()) {
                h = new AppointmentHistory();
                h.setID(rs.getInt("id"));
                h.setId_user(rs.getInt("user_id"));
                h.setId_appointment(rs.getInt("appointment_id"));
                h.setId_patient(rs.getInt("patient_id"));
                // Built as "first last (login)". For example, the values A, B and ab give "A B
                // (ab)".
                h.setDoktor(rs.getString("firstname") + " " + rs.getString("lastname") + " (" + rs.getString("login") + ")");
                h.setTyp(rs.getString("type"));
                h.setOld_value(rs.getString("old"));
                h.setNew_value(rs.getString("new"));
                h.setOpis_zmian(rs.getString("opis_zmiany"));
                // SQLite stores dates as text, parsed with Database.getDateFormat. Other databases
                // return them as native dates.
                if (DBinstance.sqlite) {
                    try {
                        h.setData_zmiany(Database.getDateFormat().parse(rs.getString("data_zmiany")));
                        // appointment_id 0 marks an entry with no visit, as written by
                        // insertHistory. JDBC getInt also returns 0 for SQL NULL. In that case the
                        // visit date falls back to the change date.
                        if (h.getId_appointment() != 0) {
                            // When the LEFT JOIN finds no appointment, data is null, so the visit
                            // date becomes null instead of causing a parse error.
                            h.setData_wizyty(rs.getString("data") == null ? null : Database.getDateFormat().parse(rs.getString("data")));
                        } else {
                            h.setData_wizyty(h.getData_zmiany()); // bez wizyty przyjmujemy datę zmiany
                        }
                    } catch (ParseException ex) {
                        // The entry is still added, with whatever dates were set before parsing
                        // failed.
                        logger.log(Level.SEVERE, "Błąd parsowania daty ", ex);
                    } catch(NumberFormatException ex){
                        logger.log(Level.SEVERE, "Błąd parsowania daty ", ex);
                    }
                } else {
                    h.setData_zmiany(rs.getDate("data_zmiany"));
                    if (h.getId_appointment() != 0) {
                        h.setData_wizyty(rs.getDate("data"));
                    } else {
                        h.setData_wizyty(h.getData_zmiany()); // bez wizyty przyjmujemy datę zmiany
                    }
                }
                // Maps known change types to labels. Any other type leaves opis unset.
                if (h.getTyp().equals("description")) {
                    h.setOpis("historii choroby");
                } else if (h.getTyp().equals("authorization")) {
                    h.setOpis("upoważnienie");
                } else if (h.getTyp().equals("delete appointment")) {
                    h.setOpis("usunięcie wizyty");
                } else if(h.getTyp().equals("edit patient")) {
                    h.setOpis("karta pacjenta");
                }
                tab.add(h);
            }
            rs.close();
            ps.close();
        } catch (SQLException ex) {
            System.err.println(ex.toString());
            logger.log(Level.SEVERE, null, ex);
        }

        // Returns an empty array when no rows match or the query failed.
        return tab.toArray(new AppointmentHistory[]{});
    }

    /**
     * Metoda wstawiająca pozycję historii do bazy danych.
     *
     * @param _patient_id - id pacjenta
     * @param _typ - typ zmiany
     * @param _old - stara wartość
     * @param _new - nowa wartość
     */
    public void insertHistory(int _patient_id, String _typ, String _old, String _new) {

        try {
            PreparedStatement ps = this.DBinstance.getConnection().prepareStatement(CreateAppointmentHistoryQuery);
            /*
             login zalogowanego użytkownika pobieramy z konfiguracji,
             a następnie znajdujemy tego użytkownika
             */
            User user = userCtrl.findUserByLogin(ZabusControler.getSysOptions().getLogin());

            // Records the user named by the configured login as the author of the change.
            ps.setInt(1, user.getID()); // userid
            // 0 means no appointment, which getHistoryForPatient reads as the cue to use the
            // change date as the visit date.
            ps.setInt(2, 0); // appointmentid
            ps.setInt(3, _patient_id); // patientid
            // SQLite gets the current time as text in Database.getTimestampFormat. Other databases
            // get a Timestamp of the same instant.
            if (DBinstance.sqlite)            {
                ps.setString(4, Database.getTimestampFormat().format(new Date())); // bieżący czas
            } else {
                ps.setTimestamp(4, new java.sql.Timestamp(new Date().getTime())); // bieżący czas
            }
            ps.setString(5, _typ);
            ps.setString(6, _old);
            ps.setString(7, _new);

            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            // Errors are printed and logged but not rethrown, so the caller cannot tell that the
            // insert failed.
            System.out.println(ex.getMessage());
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Unlike insertHistory, this keeps the object's own user, appointment and date values, closes
     * the statement through try-with-resources, and passes any SQLException on to the caller.
     */
    public void insertHistoryFull(AppointmentHistory appointmentHistory) throws SQLException {
        try (PreparedStatement ps = this.DBinstance.getConnection().prepareStatement(CreateAppointmentHistoryQuery)) {
            ps.setInt(1, appointmentHistory.getId_user()); // userid
            ps.setInt(2, appointmentHistory.getId_appointment()); // appointmentid
            ps.setInt(3, appointmentHistory.getId_patient()); // patientid
            if (DBinstance.sqlite)            {
                // getData_zmiany must be set, because it is formatted or converted here with no
                // null check.
                ps.setString(4, Database.getTimestampFormat().format(appointmentHistory.getData_zmiany())); // data zmiany
            } else {
                ps.setTimestamp(4, new java.sql.Timestamp(appointmentHistory.getData_zmiany().getTime())); // data zmiany
            }
            ps.setString(5, appointmentHistory.getTyp());
            ps.setString(6, appointmentHistory.getOld_value());
            ps.setString(7, appointmentHistory.getNew_value());

            ps.executeUpdate();
        }
    }
}
