package caltaren.zabus.view;

/**
 * Key of the appframework resource map resources/AddEditPatientDialog.properties: the title icons
 * that AddEditPatientDialog2 shows when the focus leaves a field with an input hint.
 */
public class AddEditPatientDialog {

    private AddEditPatientDialog() {
    }
}
