package caltaren.zabus.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Ranges of prescription numbers (table prescription_series). A series keeps its id in every
 * database it is copied to, so prescriptions can name it there.
 */
public class PrescriptionSeriesController extends BaseController {

    private static final Instances<PrescriptionSeriesController> instances = new Instances<>(PrescriptionSeriesController::new);

    protected final String GetMaxIdQuery = "SELECT max(prescription_series_id) FROM prescription_series";
    protected final String GetSeriesFromIdQuery = "SELECT prescription_series_id, user_id, number_from, number_to, data FROM prescription_series WHERE prescription_series_id > ? ORDER BY prescription_series_id";
    protected final String AddSeriesWithIdQuery = "INSERT INTO prescription_series (prescription_series_id, user_id, number_from, number_to, data) VALUES (?, ?, ?, ?, ?)";
    /**
     * PostgreSQL: ids inserted as given do not move the sequence; this sets it past them.
     */
    protected final String SetSequenceQuery = "SELECT setval('prescription_series_prescription_series_id_seq', (SELECT max(prescription_series_id) FROM prescription_series))";

    protected PrescriptionSeriesController(Database db) {
        super(db);
    }

    public static PrescriptionSeriesController getInstance() {
        return instances.get(false);
    }

    public static PrescriptionSeriesController getArchInstance() {
        return instances.get(true);
    }

    /**
     * @return the highest series id, null when there is no series
     */
    public Integer getMaxPrescriptionSeriesId() throws SQLException {
        PreparedStatement ps = prepare(GetMaxIdQuery);
        ResultSet rs = ps.executeQuery();
        rs.next();
        int max = rs.getInt(1);
        Integer id = rs.wasNull() ? null : max;
        ps.close();
        return id;
    }

    /**
     * The series with an id greater than the given one, by id.
     */
    public List<PrescriptionSeries> getPrescriptionSeriesFromId(int id) throws SQLException {
        List<PrescriptionSeries> series = new ArrayList<>();
        PreparedStatement ps = prepare(GetSeriesFromIdQuery);
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            PrescriptionSeries s = new PrescriptionSeries();
            s.id = rs.getInt("prescription_series_id");
            s.userId = rs.getInt("user_id");
            s.numberFrom = rs.getString("number_from");
            s.numberTo = rs.getString("number_to");
            s.date = getDate(rs, "data");
            series.add(s);
        }
        ps.close();
        return series;
    }

    /**
     * Adds the series with their ids.
     */
    public void copyPrescriptionSeries(List<PrescriptionSeries> series) throws SQLException {
        PreparedStatement ps = prepare(AddSeriesWithIdQuery);
        for (PrescriptionSeries s : series) {
            ps.setInt(1, s.id);
            ps.setInt(2, s.userId);
            ps.setString(3, s.numberFrom);
            ps.setString(4, s.numberTo);
            setDate(ps, 5, s.date, true);
            ps.executeUpdate();
        }
        ps.close();
        if (!series.isEmpty() && !DBinstance.isSQLite()) {
            prepare(SetSequenceQuery).executeQuery().close();
        }
    }
}
