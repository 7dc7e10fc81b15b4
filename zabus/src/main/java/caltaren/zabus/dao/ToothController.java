/*
 * Loads, stores and deletes the tooth rows of one appointment. Area and edge state arrays travel
 * as comma separated text, written by toText and parsed back by toStates. A SQLException is logged
 * at SEVERE and swallowed, so callers see no failure: reads may return a partial or empty list and
 * writes may stop midway. addTooths only inserts, so replacing an appointment's teeth means
 * calling removeTooths before it.
 */
package caltaren.zabus.dao;

import caltaren.zabus.utils.logging.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Tooth states of appointments (table appointment_tooth). Area and edge states are kept as
 * comma separated ids. Errors are logged, as in AppointmentController.
 */
public class ToothController extends BaseController {

    private static final Logger logger = Log.getLogger();
    private static final Instances<ToothController> instances = new Instances<>(ToothController::new);

    protected final String GetToothsQuery = "SELECT toothnumber, tooth_type, crown_state, plate_state, area_states, edge_states FROM appointment_tooth WHERE appointmentid = ? ORDER BY toothnumber";
    protected final String AddToothQuery = "INSERT INTO appointment_tooth (appointmentid, toothnumber, tooth_type, crown_state, plate_state, area_states, edge_states) VALUES (?, ?, ?, ?, ?, ?, ?)";
    protected final String RemoveToothsQuery = "DELETE FROM appointment_tooth WHERE appointmentid = ?";

    protected ToothController(Database db) {
        super(db);
    }

    public static ToothController getInstance() {
        return instances.get(false);
    }

    public static ToothController getArchInstance() {
        return instances.get(true);
    }

    /**
     * The teeth of the appointment; empty when it has none or the query fails.
     */
    public List<Tooth> getTooths(int appointmentId) {
        List<Tooth> tooths = new ArrayList<>();
        try {
            PreparedStatement ps = prepare(GetToothsQuery);
            ps.setInt(1, appointmentId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // getInt returns 0 for a NULL column, which for crown and plate states is the
                // no-state value.
                Tooth tooth = new Tooth(rs.getInt("toothnumber"));
                tooth.toothType = rs.getString("tooth_type");
                tooth.crownState = rs.getInt("crown_state");
                tooth.plateState = rs.getInt("plate_state");
                tooth.areaStates = toStates(rs.getString("area_states"));
                tooth.edgeStates = toStates(rs.getString("edge_states"));
                tooths.add(tooth);
            }
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        // After a failure mid-loop this holds the teeth read so far.
        return tooths;
    }

    /**
     * Stores the teeth for the appointment; a null list stores nothing.
     */
    public void addTooths(int appointmentId, List<Tooth> tooths) {
        // An empty list passes this check and prepares a statement that runs no insert.
        if (tooths == null) {
            return;
        }
        try {
            PreparedStatement ps = prepare(AddToothQuery);
            for (Tooth tooth : tooths) {
                ps.setInt(1, appointmentId);
                ps.setInt(2, tooth.toothNumber);
                ps.setString(3, tooth.toothType);
                ps.setInt(4, tooth.crownState);
                ps.setInt(5, tooth.plateState);
                // A null array is stored as empty text and comes back from getTooths as an empty
                // array, not null.
                ps.setString(6, toText(tooth.areaStates));
                ps.setString(7, toText(tooth.edgeStates));
                ps.executeUpdate();
            }
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    public void removeTooths(int appointmentId) {
        try {
            PreparedStatement ps = prepare(RemoveToothsQuery);
            ps.setInt(1, appointmentId);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Joins states with commas: {1, 0, 3} gives "1,0,3"; both an empty and a null array give empty
     * text.
     */
    private static String toText(int[] states) {
        return states == null ? "" : Arrays.stream(states).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Inverse of toText: "1,0,3" gives {1, 0, 3}, and null or empty text gives an empty array; a
     * part that is not a number throws NumberFormatException, which the SQLException catch in
     * getTooths does not handle.
     */
    private static int[] toStates(String text) {
        return text == null || text.isEmpty() ? new int[0] : Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
    }
}
