package caltaren.zabus.dao;

import caltaren.zabus.dao.exceptions.AppointmentException;
import caltaren.zabus.dao.exceptions.DaoMoveException;
import caltaren.zabus.dao.exceptions.DatabaseException;
import caltaren.zabus.dao.exceptions.PatientException;
import caltaren.zabus.dao.exceptions.PhotoException;
import caltaren.zabus.dao.exceptions.UserException;
import caltaren.zabus.utils.logging.Log;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves one patient between databases: the patient row with appointments, tooth status,
 * prescriptions, prescription series and photos.
 */
public class ArchiveController {

    protected final Logger logger = Log.getLogger();
    protected static ArchiveController instance = null;

    protected ArchiveController() {
    }

    public static ArchiveController getInstance() {
        if (instance == null) {
            instance = new ArchiveController();
        }
        return instance;
    }

    /**
     * Connects only when not yet connected, so repeated moves reuse the open connection.
     */
    private void connectToArch(Database archDbCtr) throws DatabaseException {
        if (!archDbCtr.isConnected()) {
            DaoUtils.connectToArchiveDB(archDbCtr);
        }
    }

    private void connectToDb(Database dbCtr) throws DatabaseException {
        if (!dbCtr.isConnected()) {
            DaoUtils.connectToDB(dbCtr);
        }
    }

    /**
     * Both connections leave auto-commit so that a failure can roll back the copy and the removal
     * together. The finally block turns auto-commit back on for both connections, even after a
     * failure. Reads go through getInstance and writes through getArchInstance, whatever databases
     * are passed in.
     */
    private void moveTo(Database dbCtrSource, Database dbCtrDestination, int patientId) throws DaoMoveException, DatabaseException {
        try {
            dbCtrSource.getConnection().setAutoCommit(false);
            dbCtrDestination.getConnection().setAutoCommit(false);

            dbCtrSource.beginTransaction();
            dbCtrDestination.beginTransaction();

            // Get patient
            Patient patient = PatientController.getInstance().findPatientByID(patientId);

            String cityName = patient.getCity();
            // Get user
            User user = UserController.getInstance().findUserByLogin(patient.login);

            //Get all patient appointments
            Appointment[] appointments = AppointmentController.getInstance().findAppointmentsByPatient(patient);

            // Get all prescriptions series
            Integer lastSeriesId = PrescriptionSeriesController.getArchInstance().getMaxPrescriptionSeriesId();
            // Series are read starting from the archive's highest series id. When the archive has
            // no series yet, the null maximum becomes 0.
            List<PrescriptionSeries> prescriptionSeries = PrescriptionSeriesController.getInstance().getPrescriptionSeriesFromId(
                    lastSeriesId != null ? lastSeriesId : 0
            );
            //Get all patient prescriptions
            List<Prescription> prescriptions = PrescriptionController.getInstance().getPatientPrescriptions(patientId);
            //Get all appointments tooth status and set it
            ToothController toothCtr = ToothController.getInstance();
            // Tooth status is attached to each appointment object here, because copyAppointmets
            // receives only those objects.
            for (Appointment app : appointments) {
                app.setTooths(toothCtr.getTooths(app.getID()));
            }

            //Get all patient photos
            Photo[] photos = PhotoController.getInstance().findPhotosAndThumbsByPatient(
                    patientId
            );

            // check city
            if (CityController.getArchInstance().findCityByName(
                    cityName) == -1) {
                // add/move city
                CityController.getArchInstance().addCity(cityName);
            }

            // Check user
            if (UserController.getArchInstance().findUserByLogin(
                    user.getLogin()) == null) {
                // add/move user
                moveUser(user);
            }

            //move doctorId
            if (patient.getDoctorId() != null) {

                // doctorId is an id local to one database. It is turned into the archive's id
                // through the login, after making sure the doctor exists there. If the doctor is
                // not found in the source, the id is left as it is.
                User tmpDoctor = UserController.getInstance().findUserByID(patient.getDoctorId());
                if (tmpDoctor != null) {
                    if (UserController.getArchInstance().findUserByLogin(
                            tmpDoctor.getLogin()) == null) {
                        moveUser(tmpDoctor);
                    }
                    //set new Id, for dest db
                    patient.setDoctorId(UserController.getArchInstance().findUserByLogin(
                            tmpDoctor.getLogin()).getID());
                }
            }

            // add/move patient
            int id = PatientController.getArchInstance().addPatient(patient);
            // From here on the patient carries the archive id. Appointments and prescriptions
            // below are pointed at it.
            patient.ID = id;

            // Every appointment's owner login, and its creator login when set, must exist in the
            // archive before the appointments are copied.
            for (Appointment appointment : appointments) {
                // set new pointer to patient
                appointment.setPatient(patient);

                // Check and create user
                if (UserController.getArchInstance().findUserByLogin(
                        appointment.getLogin()) == null) {
                    moveUser(UserController.getInstance().findUserByLogin(appointment.getLogin()));
                }
                if ((appointment.getCreator() != null) && (UserController.getArchInstance().findUserByLogin(
                        appointment.getCreator()) == null)) {
                    moveUser(UserController.getInstance().findUserByLogin(appointment.getCreator()));
                }
            }

            for (Prescription prescription : prescriptions) {
                // set new patient id
                prescription.setPatientId(patient.ID);
            }

            // add/move appointment
            AppointmentController.getArchInstance().copyAppointmets(appointments);
            // add/move prescription series
            PrescriptionSeriesController.getArchInstance().copyPrescriptionSeries(prescriptionSeries);
            // add/move prescription
            PrescriptionController.getArchInstance().copyPrescriptions(prescriptions);
            // add/move photos
            PhotoController.getArchInstance().copyImages(patient, photos, patient.getLogin());
            // remove patient
            PatientController.getInstance().removePatient(patientId);
            // reCount last visit
            PatientController.getArchInstance().reCountLastAppointment(patient.ID);

            // The source is committed first, then the destination, as two separate commits.
            dbCtrSource.endTransaction();
            dbCtrDestination.endTransaction();
        } catch (PhotoException ex) {
            // Each of these failures rolls back both sides and is wrapped in DaoMoveException.
            // DatabaseException and unchecked exceptions pass through without a rollback here.
            dbCtrSource.rollback();
            dbCtrDestination.rollback();
            throw new DaoMoveException(ex);
        } catch (UserException ex) {
            dbCtrSource.rollback();
            dbCtrDestination.rollback();
            throw new DaoMoveException(ex);
        } catch (SQLException ex) {
            dbCtrSource.rollback();
            dbCtrDestination.rollback();
            throw new DaoMoveException(ex);
        } catch (AppointmentException ex) {
            dbCtrSource.rollback();
            dbCtrDestination.rollback();
            throw new DaoMoveException(ex);
        } catch (PatientException ex) {
            dbCtrSource.rollback();
            dbCtrDestination.rollback();
            throw new DaoMoveException(ex);
        } finally {
            try {
                dbCtrDestination.getConnection().setAutoCommit(true);
                dbCtrSource.getConnection().setAutoCommit(true);
            } catch (SQLException ex) {
                Logger.getLogger(ArchiveController.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }

    /**
     * Only the archive connection is opened on demand; the main database is expected to be
     * connected already.
     */
    public void moveToArchive(int patientId) throws DatabaseException, DaoMoveException {
        Database dbCtr = Database.getInstance();
        Database archDbCtr = Database.getArchInstance();

        connectToArch(archDbCtr);
        moveTo(dbCtr, archDbCtr, patientId);
    }

    public void moveFromArchive(int patientId) throws DatabaseException, DaoMoveException {
        Database dbCtr = Database.getInstance();
        Database archDbCtr = Database.getArchInstance();

        connectToDb(archDbCtr);
        moveTo(dbCtr, archDbCtr, patientId);
    }

    /**
     * The user's footer profile is copied first when the archive lacks it, so the moved user
     * refers to a profile that exists there. The profile is looked up by the same id in both
     * databases.
     */
    private void moveUser(User user) throws UserException {
        if (user.getPrintingFooterProfileId() != null) {
            PrintingFooterSettings profileDestination = PrintingFooterSettingsController.getArchInstance().getProfileById(
                    user.getPrintingFooterProfileId(), true
            );
            if (profileDestination == null) {
                PrintingFooterSettings profilSource = PrintingFooterSettingsController.getInstance().getProfileById(
                        user.getPrintingFooterProfileId(), true
                );
                if (profilSource != null) {
                    PrintingFooterSettingsController.getArchInstance().moveProfile(
                            profilSource
                    );
                }
            }
        }
        UserController.getArchInstance().moveUser(user);
    }

}
