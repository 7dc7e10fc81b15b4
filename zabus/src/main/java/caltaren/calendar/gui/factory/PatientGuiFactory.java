package caltaren.calendar.gui.factory;

import caltaren.zabus.dao.Patient;

import java.text.SimpleDateFormat;

/**
 * Texts of a patient's data as the views show them.
 */
public class PatientGuiFactory {

    /**
     * Shown when a patient has no create date. AddEditPatientDialog2 skips exactly this text when
     * it reads the date back.
     */
    private static final String NO_DATA = "Brak danych";

    private PatientGuiFactory() {
    }

    /**
     * @return the create date as yyyy-MM-dd, or "Brak danych" when the patient has none
     */
    public static String getCreateDateAsString(Patient patient) {
        if (patient.getCreateDate() == null) {
            return NO_DATA;
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(patient.getCreateDate());
    }
}
