/*
 * Reads a patient's photos, each with full image and thumbnail bytes, and inserts copies of photos
 * under a given patient and login. Both methods run a statement from prepare and wrap any
 * SQLException into PhotoException, whose message carries the patient id. getInstance and
 * getArchInstance hand out the two controllers kept by the shared Instances holder, chosen by
 * false or true.
 */
package caltaren.zabus.dao;

import caltaren.zabus.dao.exceptions.PhotoException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Patients' photos and their thumbnails, kept in the database (table photo). A database error is
 * reported as PhotoException with the SQLException as its cause.
 */
public class PhotoController extends BaseController {

    private static final Instances<PhotoController> instances = new Instances<>(PhotoController::new);

    /**
     * Rows come back in photo_id order; the column data holds the photo's date.
     */
    protected final String FindPhotosByPatientQuery = "SELECT photo_id, patient_id, login, description, data, image, thumb FROM photo WHERE patient_id = ? ORDER BY photo_id";
    protected final String AddPhotoQuery = "INSERT INTO photo (patient_id, login, description, data, image, thumb) VALUES (?, ?, ?, ?, ?, ?)";

    protected PhotoController(Database db) {
        super(db);
    }

    public static PhotoController getInstance() {
        return instances.get(false);
    }

    public static PhotoController getArchInstance() {
        return instances.get(true);
    }

    /**
     * No matching rows give an empty array, never null.
     */
    public Photo[] findPhotosAndThumbsByPatient(int patientId) throws PhotoException {
        List<Photo> photos = new ArrayList<>();
        try {
            PreparedStatement ps = prepare(FindPhotosByPatientQuery);
            ps.setInt(1, patientId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Photo photo = new Photo();
                photo.id = rs.getInt("photo_id");
                photo.patientId = rs.getInt("patient_id");
                photo.login = rs.getString("login");
                photo.description = rs.getString("description");
                photo.date = getDate(rs, "data");
                photo.image = rs.getBytes("image");
                photo.thumb = rs.getBytes("thumb");
                photos.add(photo);
            }
            ps.close();
        } catch (SQLException ex) {
            throw new PhotoException("Błąd odczytu zdjęć pacjenta " + patientId, ex);
        }
        return photos.toArray(new Photo[0]);
    }

    /**
     * Adds the photos to the patient as added by the given login.
     */
    public void copyImages(Patient patient, Photo[] photos, String login) throws PhotoException {
        try {
            // One statement serves every photo; its six parameters are set anew on each pass.
            PreparedStatement ps = prepare(AddPhotoQuery);
            for (Photo photo : photos) {
                // Patient and login come from the arguments, not the photo, and photo_id is left
                // to the database: photos read for patient 5 and copied to patient 9 get new ids
                // there, under the caller's login.
                ps.setInt(1, patient.getID());
                ps.setString(2, login);
                ps.setString(3, photo.description);
                setDate(ps, 4, photo.date, true);
                ps.setBytes(5, photo.image);
                ps.setBytes(6, photo.thumb);
                // Each photo is its own insert, so rows written before a failing one are not
                // undone by this method.
                ps.executeUpdate();
            }
            ps.close();
        } catch (SQLException ex) {
            throw new PhotoException("Błąd zapisu zdjęć pacjenta " + patient.getID(), ex);
        }
    }
}
