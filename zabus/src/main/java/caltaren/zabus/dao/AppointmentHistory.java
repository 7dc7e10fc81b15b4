/*
 * A plain holder of one history row: every field has a getter and setter, and no method checks or
 * derives a value.
 */
package caltaren.zabus.dao;

import java.util.Date;

/**
 * One row of appointment_history: who changed what, when, and the old and new value.
 */
public class AppointmentHistory {

    /**
     * Key of the history row, 0 until set.
     */
    protected int ID;
    protected int id_user;
    protected int id_appointment;
    protected int id_patient;
    /**
     * "First Last (login)" of the user who made the change.
     */
    protected String doktor;
    /**
     * Kind of change; AuthorizationController writes "authorization" here.
     */
    protected String typ;
    /**
     * When an authorization is added, AuthorizationController leaves the old value empty and puts
     * the authorization's text in the new value; a removal does the opposite.
     */
    protected String old_value;
    protected String new_value;
    protected String opis_zmian;
    protected Date data_zmiany;
    protected Date data_wizyty;
    /**
     * Polish name of the change type, for printing.
     */
    protected String opis;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getId_user() {
        return id_user;
    }

    public void setId_user(int id_user) {
        this.id_user = id_user;
    }

    public int getId_appointment() {
        return id_appointment;
    }

    public void setId_appointment(int id_appointment) {
        this.id_appointment = id_appointment;
    }

    public int getId_patient() {
        return id_patient;
    }

    public void setId_patient(int id_patient) {
        this.id_patient = id_patient;
    }

    public String getDoktor() {
        return doktor;
    }

    public void setDoktor(String doktor) {
        this.doktor = doktor;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public String getOld_value() {
        return old_value;
    }

    public void setOld_value(String old_value) {
        this.old_value = old_value;
    }

    public String getNew_value() {
        return new_value;
    }

    public void setNew_value(String new_value) {
        this.new_value = new_value;
    }

    public String getOpis_zmian() {
        return opis_zmian;
    }

    public void setOpis_zmian(String opis_zmian) {
        this.opis_zmian = opis_zmian;
    }

    public Date getData_zmiany() {
        return data_zmiany;
    }

    public void setData_zmiany(Date data_zmiany) {
        this.data_zmiany = data_zmiany;
    }

    public Date getData_wizyty() {
        return data_wizyty;
    }

    public void setData_wizyty(Date data_wizyty) {
        this.data_wizyty = data_wizyty;
    }

    public String getOpis() {
        return opis;
    }

    public void setOpis(String opis) {
        this.opis = opis;
    }
}
