package caltaren.zabus.dao;

import java.util.Date;
import java.util.List;

/**
 * One calendar entry: a visit of a patient or another task of a user. A new object is a visit;
 * readers that do not read the type column leave it so.
 */
public class Appointment {

    protected int ID;
    /**
     * Start of the entry.
     */
    protected Date date;
    /**
     * End of the entry (a date and time, not a length).
     */
    protected Date duration;
    protected String description;
    /**
     * Login of the user the entry belongs to.
     */
    protected String login;
    /**
     * Login of the user who created the entry, may be null.
     */
    protected String creator;
    /**
     * Title of a task that is not a visit.
     */
    protected String organizer_description;
    protected List<Tooth> tooths;
    protected Patient patient;
    protected boolean visitMode = true;
    protected String visitPurpose;
    protected int idDoctor;
    protected UserHeader doctor;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDuration() {
        return duration;
    }

    public void setDuration(Date duration) {
        this.duration = duration;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getOrganizerDescription() {
        return organizer_description;
    }

    public void setOrganizerDescription(String organizerDescription) {
        this.organizer_description = organizerDescription;
    }

    public List<Tooth> getTooths() {
        return tooths;
    }

    public void setTooths(List<Tooth> tooths) {
        this.tooths = tooths;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public boolean isVisitMode() {
        return visitMode;
    }

    public void setVisitMode(boolean visitMode) {
        this.visitMode = visitMode;
    }

    public String getVisitPurpose() {
        return visitPurpose;
    }

    public void setVisitPurpose(String visitPurpose) {
        this.visitPurpose = visitPurpose;
    }

    /**
     * Id of the user row the entry belongs to, 0 when not read.
     */
    public int getIdDoctor() {
        return idDoctor;
    }

    public void setIdDoctor(int idDoctor) {
        this.idDoctor = idDoctor;
    }

    public UserHeader getDoctor() {
        return doctor;
    }

    public void setDoctor(UserHeader doctor) {
        this.doctor = doctor;
    }
}
