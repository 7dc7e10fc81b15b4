package caltaren.zabus.dao;

import java.util.Date;

/**
 * A person the patient has authorized (upoważnienie), one row of table authorization. A new
 * object has no data.
 */
public class Authorization {

    protected int id;
    protected int patientId;
    protected String imie;
    protected String nazwisko;
    /**
     * What the person is authorized to.
     */
    protected String typ;
    protected Date data;

    public void setPatientId(int patientId) {
        this.patientId = patientId;
    }

    public String getImie() {
        return imie;
    }

    public void setImie(String imie) {
        this.imie = imie;
    }

    public String getNazwisko() {
        return nazwisko;
    }

    public void setNazwisko(String nazwisko) {
        this.nazwisko = nazwisko;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public Date getData() {
        return data;
    }

    @Override
    public String toString() {
        return imie + " " + nazwisko + " (" + typ + ")";
    }
}
