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
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves one patient between databases: the patient row with appointments, tooth status,
 * prescriptions, prescription series and photos.
 */
public class ArchiveController {

    protected final Logger logger = Log.getLogger();
    protected static ArchiveController instance = null;

    /**
     * Set by moveTo from its destination: true when it moves into the archive.
     */
    private boolean toArchive = true;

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

    /**
     * Both connections leave auto-commit so that a failure can roll back the copy and the removal
     * together. The finally block turns auto-commit back on for both connections, even after a
     * failure. Reads go through the controllers of the source and writes through those of the
     * destination.
     */
    private void moveTo(Database dbCtrSource, Database dbCtrDestination, int patientId) throws DaoMoveException, DatabaseException {
        toArchive = dbCtrDestination.isArchive();
        try {
            dbCtrSource.getConnection().setAutoCommit(false);
            dbCtrDestination.getConnection().setAutoCommit(false);

            dbCtrSource.beginTransaction();
            dbCtrDestination.beginTransaction();

            // Get patient
            Patient patient = source(PatientController::getInstance, PatientController::getArchInstance).findPatientByID(patientId);

            String cityName = patient.getCity();
            // Get user
            User user = source(UserController::getInstance, UserController::getArchInstance).findUserByLogin(patient.login);

            //Get all patient appointments
            Appointment[] appointments = source(AppointmentController::getInstance, AppointmentController::getArchInstance).findAppointmentsByPatient(patient);

            // Get all prescriptions series
            Integer lastSeriesId = destination(PrescriptionSeriesController::getInstance, PrescriptionSeriesController::getArchInstance).getMaxPrescriptionSeriesId();
            // Series are read starting from the destination's highest series id. When the destination has
            // no series yet, the null maximum becomes 0.
            List<PrescriptionSeries> prescriptionSeries = source(PrescriptionSeriesController::getInstance, PrescriptionSeriesController::getArchInstance).getPrescriptionSeriesFromId(
                    lastSeriesId != null ? lastSeriesId : 0
            );
            //Get all patient prescriptions
            List<Prescription> prescriptions = source(PrescriptionController::getInstance, PrescriptionController::getArchInstance).getPatientPrescriptions(patientId);
            List<Authorization> authorizations = source(AuthorizationController::getInstance, AuthorizationController::getArchInstance).getAuthorizationsForPatient(patient);
            //Get all appointments tooth status and set it
            ToothController toothCtr = source(ToothController::getInstance, ToothController::getArchInstance);
            // Tooth status is attached to each appointment object here, because copyAppointmets
            // receives only those objects.
            for (Appointment app : appointments) {
                app.setTooths(toothCtr.getTooths(app.getID()));
            }

            //Get all patient photos
            Photo[] photos = source(PhotoController::getInstance, PhotoController::getArchInstance).findPhotosAndThumbsByPatient(
                    patientId
            );

            // check city
            if (destination(CityController::getInstance, CityController::getArchInstance).findCityByName(
                    cityName) == -1) {
                // add/move city
                destination(CityController::getInstance, CityController::getArchInstance).addCity(cityName);
            }

            // Check user
            if (destination(UserController::getInstance, UserController::getArchInstance).findUserByLogin(
                    user.getLogin()) == null) {
                // add/move user
                moveUser(user);
            }

            //move doctorId
            if (patient.getDoctorId() != null) {

                // doctorId is an id local to one database. It is turned into the destination's id
                // through the login, after making sure the doctor exists there. If the doctor is
                // not found in the source, the id is left as it is.
                User tmpDoctor = source(UserController::getInstance, UserController::getArchInstance).findUserByID(patient.getDoctorId());
                if (tmpDoctor != null) {
                    if (destination(UserController::getInstance, UserController::getArchInstance).findUserByLogin(
                            tmpDoctor.getLogin()) == null) {
                        moveUser(tmpDoctor);
                    }
                    //set new Id, for dest db
                    patient.setDoctorId(destination(UserController::getInstance, UserController::getArchInstance).findUserByLogin(
                            tmpDoctor.getLogin()).getID());
                }
            }

            // add/move patient
            // From here on the patient carries the destination id. Appointments and prescriptions
            // below are pointed at it.
            patient.ID = destination(PatientController::getInstance, PatientController::getArchInstance).addPatient(patient);

            // Every appointment's owner login, and its creator login when set, must exist in the
            // destination before the appointments are copied.
            for (Appointment appointment : appointments) {
                // set new pointer to patient
                appointment.setPatient(patient);

                // Check and create user
                if (destination(UserController::getInstance, UserController::getArchInstance).findUserByLogin(
                        appointment.getLogin()) == null) {
                    moveUser(source(UserController::getInstance, UserController::getArchInstance).findUserByLogin(appointment.getLogin()));
                }
                if ((appointment.getCreator() != null) && (destination(UserController::getInstance, UserController::getArchInstance).findUserByLogin(
                        appointment.getCreator()) == null)) {
                    moveUser(source(UserController::getInstance, UserController::getArchInstance).findUserByLogin(appointment.getCreator()));
                }
            }

            for (Prescription prescription : prescriptions) {
                // set new patient id
                prescription.setPatientId(patient.ID);
            }

            // add/move appointment
            destination(AppointmentController::getInstance, AppointmentController::getArchInstance).copyAppointmets(appointments);
            // add/move prescription series
            destination(PrescriptionSeriesController::getInstance, PrescriptionSeriesController::getArchInstance).copyPrescriptionSeries(prescriptionSeries);
            // add/move prescription
            destination(PrescriptionController::getInstance, PrescriptionController::getArchInstance).copyPrescriptions(prescriptions);
            destination(AuthorizationController::getInstance, AuthorizationController::getArchInstance).copyAuthorizations(patient.ID, authorizations);
            // add/move photos
            destination(PhotoController::getInstance, PhotoController::getArchInstance).copyImages(patient, photos, patient.getLogin());
            // remove patient
            source(PatientController::getInstance, PatientController::getArchInstance).removePatient(patientId);
            // reCount last visit
            destination(PatientController::getInstance, PatientController::getArchInstance).reCountLastAppointment(patient.ID);

            // The destination is committed first. A failed commit leaves it outside auto-commit,
            // and the removal from the source is then rolled back with it.
            dbCtrDestination.endTransaction();
            if (!dbCtrDestination.getConnection().getAutoCommit()) {
                throw new SQLException("Commit of the destination database failed");
            }
            dbCtrSource.endTransaction();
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

        connectToArch(archDbCtr);
        moveTo(archDbCtr, dbCtr, patientId);
    }

    /**
     * The user's footer profile is copied first when the destination lacks it, so the moved user
     * refers to a profile that exists there. The profile is looked up by the same id in both
     * databases.
     */
    private void moveUser(User user) throws UserException {
        if (user.getPrintingFooterProfileId() != null) {
            PrintingFooterSettings profileDestination = destination(PrintingFooterSettingsController::getInstance, PrintingFooterSettingsController::getArchInstance).getProfileById(
                    user.getPrintingFooterProfileId(), true
            );
            if (profileDestination == null) {
                PrintingFooterSettings profilSource = source(PrintingFooterSettingsController::getInstance, PrintingFooterSettingsController::getArchInstance).getProfileById(
                        user.getPrintingFooterProfileId(), true
                );
                if (profilSource != null) {
                    destination(PrintingFooterSettingsController::getInstance, PrintingFooterSettingsController::getArchInstance).moveProfile(
                            profilSource
                    );
                }
            }
        }
        destination(UserController::getInstance, UserController::getArchInstance).moveUser(user);
    }

    private <T> T source(Supplier<T> main, Supplier<T> archive) {
        return toArchive ? main.get() : archive.get();
    }

    private <T> T destination(Supplier<T> main, Supplier<T> archive) {
        return toArchive ? archive.get() : main.get();
    }

}
