/*
 * Reads one eWUŚ profile row by id into an EWusProfile, through a single lazily made controller of
 * the main database. There is no archive instance.
 */
package caltaren.zabus.dao;

import caltaren.zabus.utils.logging.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Doctors' accounts for the national insurance check (table ewus_profile, main database).
 */
public class EWusController extends BaseController {

    private static final Logger logger = Log.getLogger();
    /**
     * Only get(false) is ever called here, so only the main-database controller is created.
     */
    private static final Instances<EWusController> instances = new Instances<>(EWusController::new);

    protected final String GetProfileByIdQuery = "SELECT ewus_profile_id, login, password, domain, auto_update FROM ewus_profile WHERE ewus_profile_id = ?";

    protected EWusController(Database db) {
        super(db);
    }

    public static EWusController getInstance() {
        return instances.get(false);
    }

    /**
     * @return the profile, null when there is none with this id or the query fails
     */
    public EWusProfile getProfileById(int id) {
        EWusProfile profile = null;
        try {
            PreparedStatement ps = prepare(GetProfileByIdQuery);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                profile = new EWusProfile();
                profile.id = rs.getInt("ewus_profile_id");
                profile.login = rs.getString("login");
                profile.password = rs.getString("password");
                profile.domain = rs.getString("domain");
                // getBoolean gives false for a NULL auto_update.
                profile.autoUpdate = rs.getBoolean("auto_update");
            }
            ps.close();
        } catch (SQLException ex) {
            // Logged with no message; the method then returns null, or a profile if the failure
            // came after it was filled.
            logger.log(Level.SEVERE, null, ex);
        }
        return profile;
    }
}
