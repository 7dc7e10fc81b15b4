package caltaren.zabus.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Town names of patients' addresses (table city). A missing name (null) is kept as the empty
 * name, so every patient row points at a city row.
 */
public class CityController extends BaseController {

    private static final Instances<CityController> instances = new Instances<>(CityController::new);

    protected final String FindCityByNameQuery = "SELECT cityid FROM city WHERE city = ?";
    protected final String AddCityQuery = "INSERT INTO city (city) VALUES (?)";

    protected CityController(Database db) {
        super(db);
    }

    public static CityController getInstance() {
        return instances.get(false);
    }

    public static CityController getArchInstance() {
        return instances.get(true);
    }

    /**
     * @return the city's id, -1 when there is no such city
     */
    public int findCityByName(String name) throws SQLException {
        PreparedStatement ps = prepare(FindCityByNameQuery);
        ps.setString(1, name == null ? "" : name);
        ResultSet rs = ps.executeQuery();
        int id = rs.next() ? rs.getInt(1) : -1;
        ps.close();
        return id;
    }

    /**
     * @return the new city's id
     */
    public int addCity(String name) throws SQLException {
        PreparedStatement ps = prepareInsert(AddCityQuery, "cityid");
        ps.setString(1, name == null ? "" : name);
        return insert(ps);
    }

    /**
     * Id of the city of that name, added when missing.
     */
    int getCityId(String name) throws SQLException {
        int id = findCityByName(name);
        return id == -1 ? addCity(name) : id;
    }
}
