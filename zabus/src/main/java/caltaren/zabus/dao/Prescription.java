package caltaren.zabus.dao;

import java.util.Date;

/**
 * A prescription written for a patient, one row of table prescription.
 */
public class Prescription {

    protected int id;
    protected int patientId;
    /**
     * Series of prescription numbers the number is taken from, null without one.
     */
    protected Integer seriesId;
    protected String number;
    protected Date date;
    protected String content;

    public void setPatientId(int patientId) {
        this.patientId = patientId;
    }
}
