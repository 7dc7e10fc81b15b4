/*
 * Reads all prescriptions of a patient and inserts copies of a list of them, letting SQLException
 * reach the caller, unlike PhotoController. Copies get new prescription ids from the database,
 * while the patient and series ids are written as the objects hold them.
 */
package caltaren.zabus.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Patients' prescriptions (table prescription).
 */
public class PrescriptionController extends BaseController {

    private static final Instances<PrescriptionController> instances = new Instances<>(PrescriptionController::new);

    /**
     * Ordered by prescription id; the column data holds the date.
     */
    protected final String GetPatientPrescriptionsQuery = "SELECT prescription_id, patient_id, prescription_series_id, number, data, content FROM prescription WHERE patient_id = ? ORDER BY prescription_id";
    protected final String AddPrescriptionQuery = "INSERT INTO prescription (patient_id, prescription_series_id, number, data, content) VALUES (?, ?, ?, ?, ?)";

    protected PrescriptionController(Database db) {
        super(db);
    }

    public static PrescriptionController getInstance() {
        return instances.get(false);
    }

    public static PrescriptionController getArchInstance() {
        return instances.get(true);
    }

    public List<Prescription> getPatientPrescriptions(int patientId) throws SQLException {
        List<Prescription> prescriptions = new ArrayList<>();
        PreparedStatement ps = prepare(GetPatientPrescriptionsQuery);
        ps.setInt(1, patientId);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            Prescription p = new Prescription();
            p.id = rs.getInt("prescription_id");
            p.patientId = rs.getInt("patient_id");
            // Read as an Integer so a prescription without a series can stay null.
            p.seriesId = getInteger(rs, "prescription_series_id");
            p.number = rs.getString("number");
            p.date = getDate(rs, "data");
            p.content = rs.getString("content");
            prescriptions.add(p);
        }
        ps.close();
        return prescriptions;
    }

    /**
     * Adds the prescriptions under new ids, each to the patient it names.
     */
    public void copyPrescriptions(List<Prescription> prescriptions) throws SQLException {
        PreparedStatement ps = prepare(AddPrescriptionQuery);
        for (Prescription p : prescriptions) {
            // The patient id comes from each object, so a caller moving prescriptions to another
            // patient sets it with setPatientId first.
            ps.setInt(1, p.patientId);
            // The series id goes through setInteger because the field is a nullable Integer.
            setInteger(ps, 2, p.seriesId);
            ps.setString(3, p.number);
            setDate(ps, 4, p.date, true);
            ps.setString(5, p.content);
            // Each prescription is a separate insert; earlier ones stay written if a later one
            // fails.
            ps.executeUpdate();
        }
        ps.close();
    }
}
