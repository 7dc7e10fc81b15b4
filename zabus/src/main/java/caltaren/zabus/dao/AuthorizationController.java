package caltaren.zabus.dao;

import caltaren.zabus.utils.logging.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Patients' authorizations (table authorization). Adding or removing one writes an
 * "authorization" row to the patient's history. Read errors are logged.
 */
public class AuthorizationController extends BaseController {

    private static final Logger logger = Log.getLogger();
    private static final Instances<AuthorizationController> instances = new Instances<>(AuthorizationController::new);
    private static final String HISTORY_TYPE = "authorization";

    protected final String GetAuthorizationsQuery = "SELECT authorization_id, patient_id, imie, nazwisko, typ, data FROM \"authorization\" WHERE patient_id = ? ORDER BY authorization_id DESC";
    protected final String AddAuthorizationQuery = "INSERT INTO \"authorization\" (patient_id, imie, nazwisko, typ, data) VALUES (?, ?, ?, ?, ?)";
    protected final String RemoveAuthorizationQuery = "DELETE FROM \"authorization\" WHERE authorization_id = ?";

    protected AuthorizationController(Database db) {
        super(db);
    }

    public static AuthorizationController getInstance() {
        return instances.get(false);
    }

    public static AuthorizationController getArchInstance() {
        return instances.get(true);
    }

    /**
     * The patient's authorizations, newest first.
     */
    public List<Authorization> getAuthorizationsForPatient(Patient patient) {
        List<Authorization> list = new ArrayList<>();
        try {
            PreparedStatement ps = prepare(GetAuthorizationsQuery);
            ps.setInt(1, patient.getID());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Authorization a = new Authorization();
                a.id = rs.getInt("authorization_id");
                a.patientId = rs.getInt("patient_id");
                a.imie = rs.getString("imie");
                a.nazwisko = rs.getString("nazwisko");
                a.typ = rs.getString("typ");
                a.data = getDate(rs, "data");
                list.add(a);
            }
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return list;
    }

    /**
     * The number of the patient's authorizations, as text.
     */
    public String countAuthorizationForPatient(Patient patient) {
        return String.valueOf(getAuthorizationsForPatient(patient).size());
    }

    /**
     * The patient's newest authorization, an empty one when the patient has none.
     */
    public Authorization getNewAuthorizationForPatient(Patient patient) {
        List<Authorization> list = getAuthorizationsForPatient(patient);
        return list.isEmpty() ? new Authorization() : list.get(0);
    }

    /**
     * Stores the authorization for its patient, dated now, and notes it in the history.
     */
    public void addAuthorization(Authorization authorization) throws SQLException {
        authorization.data = new Date();
        PreparedStatement ps = prepareInsert(AddAuthorizationQuery, "authorization_id");
        ps.setInt(1, authorization.patientId);
        ps.setString(2, authorization.imie);
        ps.setString(3, authorization.nazwisko);
        ps.setString(4, authorization.typ);
        setDate(ps, 5, authorization.data, true);
        authorization.id = insert(ps);
        AppointmentHistoryController.getInstance().insertHistory(authorization.patientId, HISTORY_TYPE, "", authorization.toString());
    }

    /**
     * Removes the authorization and notes it in the history.
     */
    public void removeAuthorization(Authorization authorization) throws SQLException {
        PreparedStatement ps = prepare(RemoveAuthorizationQuery);
        ps.setInt(1, authorization.id);
        ps.executeUpdate();
        ps.close();
        AppointmentHistoryController.getInstance().insertHistory(authorization.patientId, HISTORY_TYPE, authorization.toString(), "");
    }

    /**
     * Adds the authorizations, with their dates, to the given patient, without history rows. The
     * list is newest first, as getAuthorizationsForPatient gives it; the oldest is added first so
     * that the new ids keep the order.
     */
    public void copyAuthorizations(int patientId, List<Authorization> authorizations) throws SQLException {
        PreparedStatement ps = prepare(AddAuthorizationQuery);
        for (int i = authorizations.size() - 1; i >= 0; i--) {
            Authorization a = authorizations.get(i);
            ps.setInt(1, patientId);
            ps.setString(2, a.imie);
            ps.setString(3, a.nazwisko);
            ps.setString(4, a.typ);
            setDate(ps, 5, a.data, true);
            ps.executeUpdate();
        }
        ps.close();
    }
}
