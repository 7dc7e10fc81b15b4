/*
 * Maps patient rows to Patient objects and back. Every read shares one SELECT that joins the town
 * name from city and the doctor's name from "user". Both writes bind the same 41 columns in the
 * order of COLUMNS. Binding resolves the town to a cityid in the same database, adding a city row
 * when one is missing. The class also removes a patient together with its dependent rows, keeps
 * the last_appointment column up to date and serves number checks and autocomplete lists. Read
 * methods log SQL errors and return empty or default results. Write methods pass SQL errors on to
 * the caller.
 */
package caltaren.zabus.dao;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import caltaren.zabus.dao.exceptions.DatabaseException;
import caltaren.zabus.dao.exceptions.PatientException;
import caltaren.zabus.utils.logging.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Patients (table patient; the town name in table city). The doctor's name is read from the
 * user the patient's doctor id points at. Errors of reads are logged, as in AppointmentController.
 */
public class PatientController extends BaseController {

    private static final Logger logger = Log.getLogger();
    /**
     * One controller per database, made on first use; getInstance and getArchInstance pick the
     * main or the archive one.
     */
    private static final Instances<PatientController> instances = new Instances<>(PatientController::new);

    /**
     * Columns written by addPatient and updatePatient, in the order bindPatient binds them.
     */
    private static final String[] COLUMNS = {"firstname", "lastname", "birthday", "cityid", "citycode", "country",
        "street", "phonenumber", "phonenumber2", "phonehomenumber", "email", "alergia", "nadcisnienie", "cukrzyca",
        "chorobaserca", "astma", "skazakrwotoczna", "epilepsja", "zoltaczka", "zoltaczkadata", "zoltaczkatype",
        "gruzlica", "aids", "przeszczep", "choroby", "przyjmowaneleki", "znieczulony", "remindersms", "remindersms2",
        "reminderemail", "reminderold", "reminderold_time", "wadyzgryzu", "modificationdate", "login", "pesel",
        "doc_type", "nr", "gender", "createdate", "doctorid"};

    /**
     * Gives "INSERT INTO patient (firstname, ..., doctorid) VALUES (?, ..., ?)" with 41
     * placeholders, one per entry of COLUMNS. Adding a column here needs a matching bind in
     * bindPatient at the same position.
     */
    protected final String CreatePatientQuery = "INSERT INTO patient (" + String.join(", ", COLUMNS) + ") VALUES ("
            + String.join(", ", Collections.nCopies(COLUMNS.length, "?")) + ")";
    /**
     * Joining with " = ?, " and appending " = ?" gives "firstname = ?, ..., doctorid = ? WHERE
     * patientid = ?". The id is therefore parameter 42.
     */
    protected final String UpdatePatientQuery = "UPDATE patient SET " + String.join(" = ?, ", COLUMNS) + " = ? WHERE patientid = ?";
    /**
     * LEFT JOINs keep patients that have no matching city or user row. Those get a null city and
     * null doctor names. "user" is quoted because USER is a reserved word in PostgreSQL. The
     * doctor columns are aliased so they do not clash with p.firstname and p.lastname.
     */
    protected final String SelectPatientsQuery = "SELECT p.*, c.city, d.firstname AS doctor_firstname, d.lastname AS doctor_lastname "
            + "FROM patient p LEFT JOIN city c ON c.cityid = p.cityid LEFT JOIN \"user\" d ON d.userid = p.doctorid";
    protected final String FindPatientByIDQuery = SelectPatientsQuery + " WHERE p.patientid = ?";
    /**
     * COALESCE turns a missing pesel into "". Since the caller also passes "" for null, two
     * patients without a pesel match each other; a plain = with NULL would match nothing.
     */
    protected final String FindPatientsByNameQuery = SelectPatientsQuery
            + " WHERE lower(p.firstname) = lower(?) AND lower(p.lastname) = lower(?) AND COALESCE(p.pesel, '') = ? ORDER BY p.patientid";
    protected final String GetPatientsQuery = SelectPatientsQuery + " ORDER BY p.lastname, p.firstname";
    /**
     * The patient id is bound twice, once in the subquery and once in WHERE. max over no
     * appointments is NULL, which clears last_appointment.
     */
    protected final String ReCountLastAppointmentQuery = "UPDATE patient SET last_appointment = (SELECT max(data) FROM appointment WHERE patientid = ?) WHERE patientid = ?";
    protected final String SetLastAppointmentQuery = "UPDATE patient SET last_appointment = ? WHERE patientid = ?";
    /**
     * Returns one row even when no patient has a number; max is then NULL.
     */
    protected final String NextPatientNrQuery = "SELECT max(nr) FROM patient";
    protected final String PatientNrUsedQuery = "SELECT count(*) FROM patient WHERE nr = ?";
    /**
     * Rows that belong to a patient, removed with it; the patient id is their only parameter.
     */
    protected final String[] RemovePatientQueries = {
        "DELETE FROM appointment_tooth WHERE appointmentid IN (SELECT appointmentid FROM appointment WHERE patientid = ?)",
        "DELETE FROM appointment WHERE patientid = ?",
        "DELETE FROM prescription WHERE patient_id = ?",
        "DELETE FROM photo WHERE patient_id = ?",
        "DELETE FROM \"authorization\" WHERE patient_id = ?",
        "DELETE FROM patient WHERE patientid = ?"};

    /**
     * Called only through the Instances factory with the main or the archive Database.
     */
    protected PatientController(Database db) {
        super(db);
    }

    public static PatientController getInstance() {
        return instances.get(false);
    }

    public static PatientController getArchInstance() {
        return instances.get(true);
    }

    private CityController cityCtrl() {
        // Uses the city controller of the same database, so the cityid stored by bindPatient
        // points into this database's city table.
        return isArchive() ? CityController.getArchInstance() : CityController.getInstance();
    }

    /**
     * @return the patient, null when there is none with this id (entries that are not visits
     * have id -1) or the query fails
     */
    public Patient findPatientByID(int id) throws DatabaseException, PatientException {
        Patient[] patients = findPatients(FindPatientByIDQuery, id);
        return patients.length > 0 ? patients[0] : null;
    }

    /**
     * Patients with the same first and last name (case ignored) and document number, for the
     * duplicate warning when adding a patient.
     */
    public Patient[] findPatientsByName2(String firstName, String lastName, String pesel) throws DatabaseException, PatientException {
        // null becomes "" to match the COALESCE in FindPatientsByNameQuery.
        return findPatients(FindPatientsByNameQuery, firstName, lastName, pesel == null ? "" : pesel);
    }

    /**
     * All patients, by last and first name.
     */
    public Patient[] getPatients() {
        // No parameters; every patient row is read.
        return findPatients(GetPatientsQuery);
    }

    /**
     * Binds the parameters by position with setObject and reads every row. On an SQL error it logs
     * and returns the patients read so far, possibly none, rather than throwing.
     */
    private Patient[] findPatients(String query, Object... params) {
        List<Patient> patients = new ArrayList<>();
        try {
            PreparedStatement ps = prepare(query);
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                patients.add(readPatient(rs));
            }
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return patients.toArray(new Patient[0]);
    }

    /**
     * Reads the columns of SelectPatientsQuery: those of patient plus the aliases city,
     * doctor_firstname and doctor_lastname.
     */
    private Patient readPatient(ResultSet rs) throws SQLException {
        Patient p = new Patient();
        p.ID = rs.getInt("patientid");
        p.firstName = rs.getString("firstname");
        p.lastName = rs.getString("lastname");
        p.birthDay = getDate(rs, "birthday");
        p.city = rs.getString("city");
        p.cityCode = rs.getString("citycode");
        p.country = rs.getString("country");
        p.street = rs.getString("street");
        p.phoneNumber = rs.getString("phonenumber");
        p.phoneNumber2 = rs.getString("phonenumber2");
        p.phoneHomeNumber = rs.getString("phonehomenumber");
        p.email = rs.getString("email");
        p.alergia = rs.getString("alergia");
        p.nadcisnienie = rs.getBoolean("nadcisnienie");
        p.cukrzyca = rs.getBoolean("cukrzyca");
        p.chorobaSerca = rs.getString("chorobaserca");
        p.astma = rs.getBoolean("astma");
        p.skazaKrwotoczna = rs.getBoolean("skazakrwotoczna");
        p.epilepsja = rs.getBoolean("epilepsja");
        p.zoltaczka = rs.getBoolean("zoltaczka");
        p.zoltaczkaData = getDate(rs, "zoltaczkadata");
        String jaundiceType = rs.getString("zoltaczkatype");
        // Stored by constant name (see bindPatient); Enum.valueOf throws IllegalArgumentException
        // for any other text.
        p.zoltaczkaType = jaundiceType == null ? null : JaundiceType.valueOf(jaundiceType);
        p.gruzlica = rs.getBoolean("gruzlica");
        p.AIDS = rs.getBoolean("aids");
        p.przeszczep = rs.getBoolean("przeszczep");
        p.choroby = rs.getString("choroby");
        p.przyjmowaneLeki = rs.getString("przyjmowaneleki");
        p.znieczulony = rs.getBoolean("znieczulony");
        p.reminderSms = rs.getBoolean("remindersms");
        p.reminderSms2 = rs.getBoolean("remindersms2");
        p.reminderEmail = rs.getBoolean("reminderemail");
        p.remindOld = rs.getBoolean("reminderold");
        p.remindOldTime = rs.getString("reminderold_time");
        p.wadyZgryzu = rs.getString("wadyzgryzu");
        // Only here is a NULL date checked first, so p.date keeps the value the new Patient gave
        // it instead of being set to null.
        if (rs.getObject("modificationdate") != null) {
            p.date = getDate(rs, "modificationdate");
        }
        p.login = rs.getString("login");
        p.pesel = rs.getString("pesel");
        p.setDoc_type(rs.getString("doc_type"));
        p.nr = getInteger(rs, "nr");
        String gender = rs.getString("gender");
        p.gender = gender == null ? null : Gender.valueOf(gender);
        p.setCreateDate(getDate(rs, "createdate"));
        p.setDoctorId(getInteger(rs, "doctorid"));
        // Set only when the join found a doctor, e.g. "Anna Nowak"; otherwise the doctor name is
        // not set.
        if (rs.getString("doctor_firstname") != null) {
            p.setDoctorName(String.format("%s %s", rs.getString("doctor_firstname"), rs.getString("doctor_lastname")));
        }
        p.lastVisitDate = getDate(rs, "last_appointment");
        return p;
    }

    /**
     * Adds the patient, and its town when the city table lacks it.
     *
     * @return the new patient's id
     */
    public int addPatient(Patient patient) throws SQLException {
        // Binding may itself insert a city row before the patient is inserted; the id comes back
        // through the generated patientid column.
        PreparedStatement ps = prepareInsert(CreatePatientQuery, "patientid");
        bindPatient(ps, patient);
        return insert(ps);
    }

    /**
     * Rewrites every stored field of the patient with this id.
     */
    public void updatePatient(Patient patient) throws SQLException {
        PreparedStatement ps = prepare(UpdatePatientQuery);
        bindPatient(ps, patient);
        // Parameter 42, after the 41 column values, is the WHERE patientid.
        ps.setInt(COLUMNS.length + 1, patient.ID);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Sets parameters 1 to 41 in the order of COLUMNS. The INSERT and the UPDATE both depend on
     * that order.
     */
    private void bindPatient(PreparedStatement ps, Patient p) throws SQLException {
        int i = 1;
        ps.setString(i++, p.firstName);
        ps.setString(i++, p.lastName);
        setDate(ps, i++, p.birthDay, false);
        // A null town looks up or adds the row with the empty name, so cityid is always set.
        ps.setInt(i++, cityCtrl().getCityId(p.city));
        ps.setString(i++, p.cityCode);
        ps.setString(i++, p.country);
        // A null street is stored as an empty string.
        ps.setString(i++, p.street == null ? "" : p.street);
        ps.setString(i++, p.phoneNumber);
        ps.setString(i++, p.phoneNumber2);
        ps.setString(i++, p.phoneHomeNumber);
        ps.setString(i++, p.email);
        ps.setString(i++, p.alergia);
        ps.setBoolean(i++, p.nadcisnienie);
        ps.setBoolean(i++, p.cukrzyca);
        ps.setString(i++, p.chorobaSerca);
        ps.setBoolean(i++, p.astma);
        ps.setBoolean(i++, p.skazaKrwotoczna);
        ps.setBoolean(i++, p.epilepsja);
        ps.setBoolean(i++, p.zoltaczka);
        setDate(ps, i++, p.zoltaczkaData, false);
        // Enums are written by name() so that readPatient's valueOf can map them back.
        ps.setString(i++, p.zoltaczkaType == null ? null : p.zoltaczkaType.name());
        ps.setBoolean(i++, p.gruzlica);
        ps.setBoolean(i++, p.AIDS);
        ps.setBoolean(i++, p.przeszczep);
        ps.setString(i++, p.choroby);
        ps.setString(i++, p.przyjmowaneLeki);
        ps.setBoolean(i++, p.znieczulony);
        ps.setBoolean(i++, p.reminderSms);
        ps.setBoolean(i++, p.reminderSms2);
        ps.setBoolean(i++, p.reminderEmail);
        ps.setBoolean(i++, p.remindOld);
        ps.setString(i++, p.remindOldTime);
        ps.setString(i++, p.wadyZgryzu);
        setDate(ps, i++, p.date, true);
        ps.setString(i++, p.login);
        ps.setString(i++, p.pesel);
        ps.setString(i++, p.getDoc_type());
        setInteger(ps, i++, p.nr);
        ps.setString(i++, p.gender == null ? null : p.gender.name());
        setDate(ps, i++, p.getCreateDate(), true);
        // The last index, 41, so i is not advanced.
        setInteger(ps, i, p.getDoctorId());
    }

    /**
     * Removes the patient with the teeth and appointments, prescriptions, photos and
     * authorizations of the patient.
     */
    public void removePatient(int patientId) throws SQLException {
        // Runs in array order: the teeth first, while their appointments still exist for the
        // subquery, and the patient row last. An error stops the loop; rows deleted by earlier
        // queries stay deleted.
        for (String query : RemovePatientQueries) {
            PreparedStatement ps = prepare(query);
            ps.setInt(1, patientId);
            ps.executeUpdate();
            ps.close();
        }
    }

    /**
     * Sets the patient's last appointment to the latest of the patient's appointments (null when
     * none is left).
     */
    public void reCountLastAppointment(int patientId) {
        try {
            PreparedStatement ps = prepare(ReCountLastAppointmentQuery);
            // Parameter 1 feeds the max subquery and parameter 2 the row to update; both are the
            // same patient.
            ps.setInt(1, patientId);
            ps.setInt(2, patientId);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sets the last appointment of the visit's patient to the visit's date, without looking at
     * the other appointments. Entries that are not visits change nothing.
     */
    public void setLastAppointment(Appointment appointment) {
        // Returns without writing for entries that are not visits or that have no patient.
        if (!appointment.isVisitMode() || appointment.patient == null) {
            return;
        }
        try {
            PreparedStatement ps = prepare(SetLastAppointmentQuery);
            // Written with the time, like the other date-time columns.
            setDate(ps, 1, appointment.date, true);
            ps.setInt(2, appointment.patient.ID);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The highest patient number plus one, 1 when no patient has a number.
     */
    public int getNextPatienetNr() {
        // Starts at 1 and stays 1 if the query fails.
        int nr = 1;
        try {
            PreparedStatement ps = prepare(NextPatientNrQuery);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // A NULL max reads as 0, giving 1; with a highest number of 57 the result is 58.
                nr = rs.getInt(1) + 1;
            }
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return nr;
    }

    public boolean isPatientNumberUsed(int nr) {
        boolean used = false;
        try {
            PreparedStatement ps = prepare(PatientNrUsedQuery);
            ps.setInt(1, nr);
            ResultSet rs = ps.executeQuery();
            // count(*) returns one row, so used is true exactly when some patient has this number;
            // it stays false on error.
            used = rs.next() && rs.getInt(1) > 0;
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return used;
    }

    public EventList<String> getAllCitiesToAutoCompleteBox() {
        // Town names come from the city table, which includes the empty name; the other three
        // lists read the patient table.
        return getAutoCompleteList("SELECT DISTINCT city FROM city ORDER BY city");
    }

    public EventList<String> getAllStreetsToAutoCompleteBox() {
        return getAutoCompleteList("SELECT DISTINCT street FROM patient ORDER BY street");
    }

    public EventList<String> getAllFirstToAutoCompleteBox() {
        return getAutoCompleteList("SELECT DISTINCT firstname FROM patient ORDER BY firstname");
    }

    public EventList<String> getAllLastToAutoCompleteBox() {
        return getAutoCompleteList("SELECT DISTINCT lastname FROM patient ORDER BY lastname");
    }

    /**
     * The non-blank values of the query's only column.
     */
    private EventList<String> getAutoCompleteList(String query) {
        // Filled in query order; on an SQL error the values read so far are returned.
        EventList<String> values = new BasicEventList<>();
        try {
            PreparedStatement ps = prepare(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String value = rs.getString(1);
                // Blank is judged after trimming, but the value is added as stored.
                if (value != null && !value.trim().isEmpty()) {
                    values.add(value);
                }
            }
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return values;
    }
}
