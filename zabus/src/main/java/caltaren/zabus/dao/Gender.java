package caltaren.zabus.dao;

import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Sex of a patient. Stored in the database by constant name.
 */
public enum Gender {

    Men, Women;

    /**
     * Maps the text of the patient dialog's sex combo (keys sex.male and sex.female of its bundle,
     * in the dialog's locale) to a constant; any other text gives null.
     */
    public static Gender fromString(String text) {
        ResourceBundle bundle = ResourceBundle.getBundle("caltaren/zabus/internationalization/AddEditPatientDialogBundle",
                JComponent.getDefaultLocale());
        if (bundle.getString("sex.male").equals(text)) {
            return Men;
        }
        if (bundle.getString("sex.female").equals(text)) {
            return Women;
        }
        return null;
    }
}
