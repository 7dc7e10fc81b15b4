/*
 * Swing dialog for creating, editing or viewing one patient record. setPatient fills the widgets
 * from a Patient, getPatient reads them back into a fresh Patient, and validateFields checks them
 * before the OK or add-similar buttons act. The caller picks a PatientDialogMode with
 * setDialogMode, which relabels the dialog and enables or disables the form, and then shows the
 * dialog; each show runs formComponentShown, which clears fields in the add modes. Listeners on
 * the document field, its type combo and the country combo keep the input filter, the field colour
 * and the PESEL-derived birth date and sex in step. Closing hides the dialog and leaves RET_OK or
 * RET_CANCEL in getReturnStatus.
 */
package caltaren.zabus.view;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.swing.AutoCompleteSupport;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.util.DefaultValidationResultModel;
import com.jgoodies.validation.util.ValidationUtils;
import com.jgoodies.validation.view.ValidationComponentUtils;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import caltaren.calendar.gui.factory.PatientGuiFactory;
import caltaren.zabus.dao.Authorization;
import caltaren.zabus.dao.AuthorizationController;
import caltaren.zabus.dao.DatabaseUtils;
import caltaren.zabus.dao.Gender;
import caltaren.zabus.dao.JaundiceType;
import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.PatientController;
import caltaren.zabus.dao.User;
import caltaren.zabus.dao.UserController;
import caltaren.zabus.dao.exceptions.DatabaseException;
import caltaren.zabus.dao.exceptions.PatientException;
import caltaren.zabus.dao.exceptions.UserException;
import caltaren.zabus.persistence.SysOptions;
import caltaren.zabus.utils.PeselValidator;
import caltaren.zabus.utils.logging.Log;
import caltaren.zabus.view.utils.Colors;
import caltaren.zabus.view.utils.DateFormatFactory;
import caltaren.zabus.view.utils.DocumentUtils;
import caltaren.zabus.view.utils.GraphicUtils;
import caltaren.zabus.view.utils.Pair;
import caltaren.zabus.view.utils.SimpleDocumentListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXTitledSeparator;

public class AddEditPatientDialog2 extends JDialog {

    /**
     * Modes set through setDialogMode. addPatient and addSimilarPatient share labels, but
     * formComponentShown clears every field for addPatient and only the personal ones for
     * addSimilarPatient. showPatient disables the form and makes OK a plain close.
     */
    public enum PatientDialogMode {

        addPatient, addSimilarPatient, editPatient, showPatient
    };
    /**
     * Every visible text comes from this bundle in the default component locale, including the
     * document type labels and the semicolon-separated country.list that the country combo and its
     * index lookups are built from.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("caltaren/zabus/internationalization/AddEditPatientDialogBundle",
            JComponent.getDefaultLocale());
    private final PatientController patientCtrl;
    private final zabusView parent;
    private final SysOptions sysOps;
    /**
     * Upper limits for the reminder count, one per unit. validateFields enforces them and the
     * reminder input hint shows them.
     */
    private static final int MAX_WEEKS = 99;
    private static final int MAX_MONTHS = 12;
    /**
     * Maps each displayed doctor name (first name, a space, last name) to that user's ID.
     * getPatient looks the selected name up here. If two doctors share a full name, the map keeps
     * only the ID put last.
     */
    private Map<String, Integer> doctors = new HashMap<String, Integer>();

    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public static final int RET_CANCEL = 0;
    /**
     * A return status code - returned if OK button has been pressed
     */
    public static final int RET_OK = 1;
    /**
     * Starts as RET_CANCEL and only doClose overwrites it, so after the dialog hides it holds the
     * last close reason.
     */
    private int returnStatus = RET_CANCEL;
    /**
     * Null until the first setDialogMode, so that first call always applies its mode setup.
     * Listeners compare against it to leave the form untouched in showPatient.
     */
    private PatientDialogMode dialogMode = null;
    /**
     * Holds the latest validation result; the report list created in initComponents displays it.
     */
    private final ValidationResultModel validationResultModel = new DefaultValidationResultModel();
    private JComponent validationResultsComponent;
    /**
     * Number the loaded patient had in setPatient. While editing, validateFields skips the
     * number-in-use lookup if the field still holds this value.
     */
    private Integer prevNumber;
    /**
     * Format of the created-on field (four-digit year, month and day joined by hyphens), written
     * by clearValues and parsed back by getPatient.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Suggestion lists for the four editable combos. The update methods replace each list together
     * with its AutoCompleteSupport on every setDialogMode call.
     */
    private EventList streetNames;
    private EventList cityNames;
    private EventList firstNames;
    private EventList lastNames;
    private AutoCompleteSupport streetNamesAutoComplete;
    private AutoCompleteSupport cityNamesAutoComplete;
    private AutoCompleteSupport firstNamesAutoComplete;
    private AutoCompleteSupport lastNamesAutoComplete;
    /**
     * Patient last passed to setPatient; the Manage button opens the authorization dialog for it.
     */
    private Patient patient;
    private JPanel mainPanel;
    private JButton jbAddSimilar;
    private JButton jbOK;
    private JButton jbCancel;
    private JButton jbManage;
    private JXTitledSeparator sepPersonalData;
    private JXTitledSeparator sepAuthorizations;
    private JXTitledSeparator sepDoctor;
    private JXTitledSeparator sepInterview;
    private JXTitledSeparator sepContact;
    private JXLabel titleLabel;
    private JLabel jlCreatedOn;
    private JLabel jlCreatedBy;
    private JLabel jlId, jlFirstName, jlLastName, jlBirthDate, jlSex;
    private JLabel jlPostalCode, jlCity, jlCountry, jlStreet;
    private JLabel jlAuthName, jlAuthLastName, jlAuthType, jlAuthQty;
    private JLabel jlAllergies, jlHeartDiseases;
    private JLabel jlTakenMed, jlOtherDiseases;
    private JLabel jlYear, jlJaundiceType, jlOcclusionAbn;
    private JLabel jlHomePhone, jlPhone, jlPhone2, jlEmail;
    private JTextField jtfId;
    private JTextField jtfCreatedOn;
    private JTextField jtfCreatedBy;
    private JTextField jtfDoc;
    private JTextField jtfPostalCode;
    private JTextField jtfAuthName, jtfAuthLastName, jtfAuthType, jtfAuthQty;
    private JTextField jtfAllergies, jtfHeartDiseases;
    private JTextField jtfTakenMedicines, jtfOtherDiseases, jtfOcclusionAbnormalities;
    private JTextField jtfHomePhone, jtfPhone, jtfPhone2, jtfEmail;
    private JTextField jtfRemindAfter;
    private JComboBox jcbName, jcbLastName;
    private JComboBox jcbDoc, jcbSex, jcbCity, jcbCountry;
    private JComboBox jcbStreet, jcbJaundiceType, jcbRemindAfter, jcbDoctor;
    private JCheckBox jcbAsthma, jcbAIDS;
    private JCheckBox jcbJaundice, jcbHemDia;
    private JCheckBox jcbTransplant, jcbEpilepsy, jcbDiabetes;
    private JCheckBox jcbTuberculosis, jcbHyperTens, jcbAnaesthetized;
    private JCheckBox jcbRemind, jcbPhoneNotify, jcbPhoneNotify2, jcbEmailNotify;
    /**
     * Birth date picker. It starts disabled, and onPeselChange enables it when the typed number is
     * not a valid PESEL or locks it to the derived date when it is.
     */
    private JXDatePicker jdtBirthDate;
    /**
     * Date spinner stepped by whole years and shown as a four-digit year. getPatient stores its
     * value only when the jaundice box is checked.
     */
    private JSpinner jsJaundiceYear;

    /**
     * Construction order matters: initComponents creates every widget, addEventHandlers attaches
     * listeners to them, and setupLayout places them. The owner must be a zabusView or null
     * because of the cast below.
     */
    public AddEditPatientDialog2(Frame parent, boolean modal) {
        super(parent, modal);
        patientCtrl = PatientController.getInstance();

        this.parent = (zabusView) parent;

        sysOps = ZabusControler.getSysOptions();

        setPreferredSize(new Dimension(800, 740));
        setMinimumSize(new Dimension(770, 740));

        initComponents();
        addEventHandlers();
        setupLayout();

        // The today-link text of the date picker follows the language in SysOptions: Polish
        // wording for pl, English for anything else.
        if ("pl".equals(sysOps.getLang().toString())) {
            jdtBirthDate.setLinkDay(new Date(), "Dzisiaj jest {0,date, yyyy-MM-dd}");
        } else {
            jdtBirthDate.setLinkDay(new Date(), "Today is {0,date, yyyy-MM-dd}");
        }

        // Each combo gets an empty list and an installed support here. That way the update methods
        // called by setDialogMode always have a support to uninstall before they load real
        // suggestions.
        streetNames = new BasicEventList();
        streetNamesAutoComplete = AutoCompleteSupport.install(jcbStreet, streetNames);
        cityNames = new BasicEventList();
        cityNamesAutoComplete = AutoCompleteSupport.install(jcbCity, cityNames);
        firstNames = new BasicEventList();
        firstNamesAutoComplete = AutoCompleteSupport.install(jcbName, firstNames);
        lastNames = new BasicEventList();
        lastNamesAutoComplete = AutoCompleteSupport.install(jcbLastName, lastNames);
    }

    /**
     * Builds a new Patient from the current widget values instead of changing the loaded one, so
     * patient properties the form doesn't show are not carried over. Names are read through the
     * combo editors and toString() is called on the item, which needs a non-null item;
     * validateFields rejects a null or blank first and last name beforehand. Optional texts are
     * set only when non-blank.
     */
    public Patient getPatient() {
        Patient patient = new Patient();

        // The created-on text is parsed only when it is non-blank and differs from the literal
        // placeholder compared here. A text not in the sdf form is logged and the create date
        // stays unset.
        if (jtfCreatedOn.getText() != null && !"".equals(jtfCreatedOn.getText().trim()) && !"Brak danych".equals(jtfCreatedOn.getText())) {
            try {
                patient.setCreateDate(sdf.parse(jtfCreatedOn.getText()));
            } catch (ParseException ex) {
                Log.getLogger().log(Level.SEVERE, null, ex);
            }
        }

        patient.setFirstName(jcbName.getEditor().getItem().toString().trim());
        patient.setLastName(jcbLastName.getEditor().getItem().toString().trim());

        if (jdtBirthDate.getDate() != null) {
            patient.setBirthDay(jdtBirthDate.getDate());
        }
        if (jcbCity.getEditor().getItem() != null
                && !jcbCity.getEditor().getItem().toString().trim().isEmpty()) {
            patient.setCity(jcbCity.getEditor().getItem().toString().trim());
        }
        if (jcbStreet.getEditor().getItem() != null
                && !jcbStreet.getEditor().getItem().toString().trim().isEmpty()) {
            patient.setStreet(jcbStreet.getEditor().getItem().toString().trim());
        }
        // The stored document type is a fixed literal picked by combo index, and the meaning of an
        // index shifts with the country. For Poland, index 0 is PESEL and 1 to 3 are the other
        // types. Elsewhere the PESEL entry is absent, so index 0 already means the second type.
        // setPatient maps the same literals back, and a selection of -1 stores no type.
        if (isPolska()) {
            if (jcbDoc.getSelectedIndex() == 0) {
                patient.setDoc_type("Pesel");
            } else if (jcbDoc.getSelectedIndex() == 1) {
                patient.setDoc_type("Dowód osobisty");
            } else if (jcbDoc.getSelectedIndex() == 2) {
                patient.setDoc_type("Paszport");
            } else if (jcbDoc.getSelectedIndex() == 3) {
                patient.setDoc_type("Prawo jazdy");
            }
        } else {
            if (jcbDoc.getSelectedIndex() == 0) {
                patient.setDoc_type("Dowód osobisty");
            } else if (jcbDoc.getSelectedIndex() == 1) {
                patient.setDoc_type("Paszport");
            } else if (jcbDoc.getSelectedIndex() == 2) {
                patient.setDoc_type("Prawo jazdy");
            }
        }

        if (!jtfAllergies.getText().trim().isEmpty()) {
            patient.setAlergia(jtfAllergies.getText().trim());
        }
        if (!jtfHeartDiseases.getText().trim().isEmpty()) {
            patient.setChorobaSerca(jtfHeartDiseases.getText().trim());
        }
        if (!jtfOtherDiseases.getText().trim().isEmpty()) {
            patient.setChoroby(jtfOtherDiseases.getText().trim());
        }
        if (!jtfTakenMedicines.getText().trim().isEmpty()) {
            patient.setPrzyjmowaneLeki(jtfTakenMedicines.getText().trim());
        }
        // A notify flag is kept only together with its number: a blank phone or e-mail forces the
        // matching reminder flag to false even if the checkbox stayed selected.
        if (!jtfPhone.getText().trim().isEmpty()) {
            patient.setPhoneNumber(jtfPhone.getText().trim());
            patient.setReminderSms(jcbPhoneNotify.isSelected());
        } else {
            patient.setReminderSms(false);
        }
        if (!jtfPhone2.getText().trim().isEmpty()) {
            patient.setPhoneNumber2(jtfPhone2.getText().trim());
            patient.setReminderSms2(jcbPhoneNotify2.isSelected());
        } else {
            patient.setReminderSms2(false);
        }
        if (!jtfHomePhone.getText().trim().isEmpty()) {
            patient.setPhoneHomeNumber(jtfHomePhone.getText().trim());
        }
        if (!jtfEmail.getText().trim().isEmpty()) {
            patient.setEmail(jtfEmail.getText().trim());
            patient.setReminderEmail(jcbEmailNotify.isSelected());
        } else {
            patient.setReminderEmail(false);
        }

        patient.setNadcisnienie(jcbHyperTens.isSelected());
        patient.setCukrzyca(jcbDiabetes.isSelected());
        patient.setAstma(jcbAsthma.isSelected());
        patient.setSkazaKrwotoczna(jcbHemDia.isSelected());
        patient.setEpilepsja(jcbEpilepsy.isSelected());
        patient.setZoltaczka(jcbJaundice.isSelected());

        // Date and type are read only when jaundice is checked. The type cast relies on
        // initComponents having replaced the combo model with JaundiceType values.
        if (jcbJaundice.isSelected()) {
            patient.setZoltaczkaData((Date) jsJaundiceYear.getValue());
            patient.setZoltaczkaType((JaundiceType) jcbJaundiceType.getSelectedItem());
        }

        patient.setGruzlica(jcbTuberculosis.isSelected());
        patient.setAIDS(jcbAIDS.isSelected());
        patient.setPrzeszczep(jcbTransplant.isSelected());
        patient.setZnieczulony(jcbAnaesthetized.isSelected());
        patient.setWadyZgryzu(jtfOcclusionAbnormalities.getText());

        // set up reminder
        if (jcbRemind.isSelected() && !jtfRemindAfter.getText().trim().isEmpty()) {
            int time = Integer.parseInt(jtfRemindAfter.getText().trim());
            if (time > 0) {
                patient.setRemindOld(true);
                if (jcbRemindAfter.getSelectedIndex() == 0) {
                    patient.setRemindOldTime(DatabaseUtils.getMonthsInterval(time));
                } else {
                    patient.setRemindOldTime(DatabaseUtils.getWeeksInterval(time));
                }
            } else {
                patient.setRemindOld(false);
            }
        } else {
            patient.setRemindOld(false);
        }

        // The document text is stored in the PESEL property whatever type is selected; the type
        // itself was set in doc_type above.
        patient.setPesel(jtfDoc.getText().trim());
        // The number is set only when the field has text. Integer.valueOf throws on non-digits,
        // which validateFields reports first.
        if (!jtfId.getText().trim().isEmpty()) {
            patient.setNr(Integer.valueOf(jtfId.getText().trim()));
        }
        patient.setCityCode(jtfPostalCode.getText().trim());
        // Gender.fromString receives the localized label shown in the combo. With no selection the
        // gender stays unset.
        if (jcbSex.getSelectedIndex() != -1) {
            patient.setGender(Gender.fromString((String) jcbSex.getSelectedItem()));
        }
        // The doctor ID is looked up by displayed name. A name missing from the map gives a null
        // ID, while the name itself is still stored.
        if (jcbDoctor.getSelectedItem() != null) {
            patient.setDoctorId(doctors.get(jcbDoctor.getSelectedItem()));
            patient.setDoctorName((String) jcbDoctor.getSelectedItem());
        }

        patient.setCountry(getSelectCountry());

        return patient;
    }

    /**
     * Shows how many authorizations the patient has and the one returned by
     * getNewAuthorizationForPatient, then enables Manage; clearPatientAuthorization undoes all of
     * this.
     */
    public void setPatientAuthorization(Patient patient) {
        AuthorizationController authCtrl = AuthorizationController.getInstance();
        jtfAuthQty.setText(authCtrl.countAuthorizationForPatient(patient));

        Authorization auth = authCtrl.getNewAuthorizationForPatient(patient);
        jtfAuthName.setText(auth.getImie());
        jtfAuthLastName.setText(auth.getNazwisko());
        jtfAuthType.setText(auth.getTyp());

        jbManage.setEnabled(true);
    }

    /**
     * Loads a patient into the form. clearValues runs first so no value from a previous patient
     * survives a null property. Country is set before the document type because isPolska, which
     * decides the type list and the index mapping, reads the country combo. The method ends by
     * syncing the reminder controls, storing the patient for Manage and loading its
     * authorizations.
     */
    public void setPatient(Patient patient) {

        clearValues();

        jtfCreatedOn.setText(PatientGuiFactory.getCreateDateAsString(patient));
        // The creator shown is the user found by the patient's login, not the current user that
        // clearValues put there.
        User user = UserController.getInstance().findUserByLogin(patient.getLogin());
        jtfCreatedBy.setText(user.getFirstName() + " " + user.getLastName());

        jcbName.getEditor().setItem(patient.getFirstName());
        jcbLastName.getEditor().setItem(patient.getLastName());
        jdtBirthDate.setDate(patient.getBirthDay());
        jcbCity.getEditor().setItem(patient.getCity());
        jcbStreet.getEditor().setItem(patient.getStreet());
        // Selecting the country fires the country listener, which rebuilds the type list. The
        // branches below rebuild it again and then select the saved type. With no stored type,
        // index 0 is selected, which is PESEL for Poland.
        setSelectCountry(patient.getCountry());
        if (patient.getDoc_type() != null) {
            if (isPolska()) {
                String[] docTypes = {bundle.getString("doc.pesel"),
                        bundle.getString("doc.id"), bundle.getString("doc.passport"),
                        bundle.getString("doc.drivinglic")};
                jcbDoc.setModel(new DefaultComboBoxModel<String>(docTypes));
                if (patient.getDoc_type().equals("Pesel")) {
                    jcbDoc.setSelectedIndex(0);
                } else if (patient.getDoc_type().equals("Dowód osobisty")) {
                    jcbDoc.setSelectedIndex(1);
                } else if (patient.getDoc_type().equals("Paszport")) {
                    jcbDoc.setSelectedIndex(2);
                } else if (patient.getDoc_type().equals("Prawo jazdy")) {
                    jcbDoc.setSelectedIndex(3);
                }
            } else {
                String[] docTypes = {bundle.getString("doc.id"),
                        bundle.getString("doc.passport"),
                        bundle.getString("doc.drivinglic")};
                jcbDoc.setModel(new DefaultComboBoxModel<String>(docTypes));
                if (patient.getDoc_type().equals("Dowód osobisty")) {
                    jcbDoc.setSelectedIndex(0);
                } else if (patient.getDoc_type().equals("Paszport")) {
                    jcbDoc.setSelectedIndex(1);
                } else if (patient.getDoc_type().equals("Prawo jazdy")) {
                    jcbDoc.setSelectedIndex(2);
                }
            }
        } else {
            jcbDoc.setSelectedIndex(0);
        }
        jtfAllergies.setText(patient.getAlergia());
        jtfHeartDiseases.setText(patient.getChorobaSerca());
        jtfOtherDiseases.setText(patient.getChoroby());
        jtfTakenMedicines.setText(patient.getPrzyjmowaneLeki());
        jtfPhone.setText(patient.getPhoneNumber());
        jtfPhone2.setText(patient.getPhoneNumber2());
        jcbPhoneNotify.setSelected(patient.isReminderSms());
        jcbPhoneNotify2.setSelected(patient.isReminderSms2());
        jtfHomePhone.setText(patient.getPhoneHomeNumber());
        jtfEmail.setText(patient.getEmail());
        jcbEmailNotify.setSelected(patient.isReminderEmail());

        jcbHyperTens.setSelected(patient.isNadcisnienie());
        jcbDiabetes.setSelected(patient.isCukrzyca());
        jcbAsthma.setSelected(patient.isAstma());
        jcbHemDia.setSelected(patient.isSkazaKrwotoczna());
        jcbEpilepsy.setSelected(patient.isEpilepsja());
        jcbJaundice.setSelected(patient.isZoltaczka());

        // The type combo is enabled only when the jaundice box is itself enabled and the patient
        // had jaundice.
        jcbJaundiceType.setEnabled(jcbJaundice.isEnabled() && patient.isZoltaczka());
        jcbJaundiceType.setSelectedItem(patient.getZoltaczkaType());

        // A missing jaundice date falls back to now, which is inside the spinner's range, so the
        // spinner always holds a value.
        if (patient.getZoltaczkaData() != null) {
            jsJaundiceYear.setValue(patient.getZoltaczkaData());
        } else {
            jsJaundiceYear.setValue(new Date());
        }

        jcbTuberculosis.setSelected(patient.isGruzlica());
        jcbAIDS.setSelected(patient.isAIDS());
        jcbTransplant.setSelected(patient.isPrzeszczep());
        jcbAnaesthetized.setSelected(patient.isZnieczulony());
        jtfOcclusionAbnormalities.setText(patient.getWadyZgryzu());

        // A stored interval is split by DatabaseUtils.getInterval into a unit and a count; a
        // months interval of 6, for example, shows 6 with unit index 0. Without a stored reminder
        // the SysOptions defaults are shown instead, whatever the checkbox state.
        jcbRemind.setSelected(patient.isRemindOld());
        if (jcbRemind.isSelected() && patient.getRemindOldTime() != null) {
            Pair<DatabaseUtils.IntervalType, Integer> p = DatabaseUtils.getInterval(patient.getRemindOldTime());
            jtfRemindAfter.setText(String.valueOf(p.getSecond()));
            if (p.getFirst() == DatabaseUtils.IntervalType.Months) {
                jcbRemindAfter.setSelectedIndex(0);
            } else {
                jcbRemindAfter.setSelectedIndex(1);
            }
        } else {
            jtfRemindAfter.setText(ZabusControler.getSysOptions().getDefaultReminderTime() + "");
            jcbRemindAfter.setSelectedIndex(ZabusControler.getSysOptions().getDefaultReminderPeriod());
        }

        // In addSimilarPatient the document field keeps what the user last typed. Otherwise the
        // filter matching the type is set before the text: the digit filter for a Polish PESEL,
        // none for other types, so letters in other document numbers are not blocked.
        if (dialogMode != PatientDialogMode.addSimilarPatient) {
            if (jcbDoc.getSelectedIndex() == 0 && isPolska()) {
                ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(new DocumentUtils.OnlyNumbersLengthFilter(11));
            } else {
                ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(null);
            }
            jtfDoc.setText(patient.getPesel());
        }

        // The number field is editable only when numbers are not assigned automatically.
        // prevNumber keeps the loaded number, or null for a patient without one.
        jtfId.setEnabled(!ZabusControler.getSysOptions().getAutoCompletePatientNr());
        if (patient.getNr() != null) {
            jtfId.setText(patient.getNr().toString());
        }
        prevNumber = patient.getNr();

        jtfPostalCode.setText(patient.getCityCode());
        // Gender Men selects the male label; any other value, including null, selects the female
        // label.
        jcbSex.setSelectedItem(patient.getGender() == Gender.Men ? bundle.getString("sex.male") : bundle.getString("sex.female"));

        // For a Polish PESEL the number is checked again. A valid one overwrites the sex and birth
        // date just loaded with values derived from it; an invalid one turns the field red.
        if (jcbDoc.getSelectedIndex() == 0 && isPolska()) {
            onPeselChange(jtfDoc.getText());
        }

        // A filled document field locks the type combo, as the document listener does. An empty
        // one unlocks it, except in showPatient.
        if (jtfDoc.getText().length() > 0) {
            jcbDoc.setEnabled(false);
        } else {
            if (dialogMode == PatientDialogMode.showPatient) {
                jcbDoc.setEnabled(false);
            } else {
                jcbDoc.setEnabled(true);
            }

            setDefaultTextFieldColor(jtfDoc);
        }

        // Called with null so the count field and unit combo follow the checkbox even when the
        // checkbox state didn't change and fired no event.
        jcbRemindStateChanged(null);
        this.patient = patient;

        setPatientAuthorization(patient);

        // Tutaj nalezy ustawiac lekarza, ktory zajmuje sie pacjentem
        if (patient.getDoctorId() != null) {
            jcbDoctor.setSelectedItem(patient.getDoctorName());
        }
    }

    /**
     * Selects the country entry equal to in, treating null or empty as the Polish entry. Positions
     * come from the same bundle list the combo was built from. With no match the selection stays
     * as it was; with duplicates the last match wins.
     */
    private void setSelectCountry(String in) {
        if (in == null || in.equals("")) {
            in = "Polska";
        }

        String[] countryTab = bundle.getString("country.list").split(";");

        for (int i = 0; i < countryTab.length; i++) {
            if (countryTab[i].equals(in)) {
                jcbCountry.setSelectedIndex(i);
            }
        }
    }

    /**
     * Maps the selected index back into the bundle list. This needs a selection, which the combo
     * has because a DefaultComboBoxModel built from a non-empty array selects its first item.
     */
    private String getSelectCountry() {
        String[] countryTab = bundle.getString("country.list").split(";");
        return countryTab[jcbCountry.getSelectedIndex()];
    }

    /**
     * True only when the selected entry equals the literal Polish country name, so all PESEL
     * handling depends on country.list containing exactly that entry.
     */
    private boolean isPolska() {
        if (getSelectCountry().equals("Polska")) {
            return true;
        }

        return false;
    }

    /**
     * Opens the dialog with no owner; the zabusView cast in the constructor accepts null.
     */
    public static void main(String[] args) {
        final AddEditPatientDialog2 dlg = new AddEditPatientDialog2(null, true);

        dlg.setVisible(true);
    }

    /**
     * Restores the look-and-feel text field background, undoing the red used for an invalid PESEL.
     * Nothing changes when the field or the UIManager value is null.
     */
    private void setDefaultTextFieldColor(JTextField field) {
        if (field != null) {
            Color color = (Color) UIManager.get("TextField.background");
            if (color != null) {
                field.setBackground(color);
            }
        }
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Call before showing the dialog. Every call reloads the four suggestion lists from the
     * database; only a change of mode resets the icon, titles and buttons. Leaving showPatient
     * re-enables the form through setComponentState(true). Entering it disables the form and
     * Cancel, so OK and the window close remain as ways out.
     */
    public void setDialogMode(PatientDialogMode mode) {
        updateStreetNames();
        updateCityNames();
        updateFirstNames();
        updateLastNames();

        if (mode != dialogMode) {
            ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap(AddEditPatientDialog2.class);
            switch (mode) {
                case addPatient:
                case addSimilarPatient:
                    titleLabel.setIcon(resourceMap.getIcon("24add.icon"));
                    titleLabel.setText(bundle.getString("label.firsttitle"));
                    jbOK.setText(bundle.getString("button.ok"));
                    this.setTitle(bundle.getString("dialog.add.patient.title"));
                    // Only the add modes offer the add-similar button.
                    jbAddSimilar.setVisible(true);
                    jbCancel.setEnabled(true);

                    if (dialogMode == PatientDialogMode.showPatient) {
                        setComponentState(true);
                    }

                    jcbName.requestFocusInWindow();
                    break;

                case editPatient:
                    titleLabel.setIcon(resourceMap.getIcon("24edit.icon"));
                    titleLabel.setText(bundle.getString("label.edit.patient.title"));
                    jbOK.setText(bundle.getString("button.save"));
                    this.setTitle(bundle.getString("dialog.edit.patient.title"));
                    jbAddSimilar.setVisible(false);
                    jbCancel.setEnabled(true);

                    if (dialogMode == PatientDialogMode.showPatient) {
                        setComponentState(true);
                    }

                    jcbName.requestFocusInWindow();
                    break;

                case showPatient:
                    titleLabel.setIcon(resourceMap.getIcon("24show.icon"));
                    titleLabel.setText(bundle.getString("label.show.patient.title"));
                    jbOK.setText(bundle.getString("label.ok"));
                    this.setTitle(bundle.getString("dialog.show.patient.title"));
                    jbAddSimilar.setVisible(false);
                    jbCancel.setEnabled(false);
                    // setComponentState reaches only components inside mainPanel; the buttons row,
                    // including OK, lies outside it.
                    setComponentState(false);
                    jcbDoc.setEnabled(false);
                    break;
            }

            // Stored last so the branches above can still compare against the previous mode.
            dialogMode = mode;
        }
    }

    /**
     * Recurses into nested JPanels and sets the state on every other component. A container that
     * isn't a JPanel, such as the title Box, is enabled or disabled itself without visiting its
     * children. States set elsewhere, such as the locked type combo or the disabled notify boxes,
     * are overwritten.
     */
    private void setComponentState(Component c, boolean isEnabled) {
        if (c instanceof JPanel) {
            for (Component comp : ((JPanel) c).getComponents()) {
                setComponentState(comp, isEnabled);
            }
        } else {
            c.setEnabled(isEnabled);
        }
    }

    private void setComponentState(boolean isEnabled) {
        setComponentState(mainPanel, isEnabled);
    }

    /**
     * Resets the form for a new patient. Created-on becomes today and created-by the user of the
     * SysOptions login. Poland is selected, the reminder is checked with the SysOptions defaults,
     * and the authorization fields are emptied.
     */
    private void clearValues() {
        jtfCreatedOn.setText(sdf.format(new Date()));
        User user = UserController.getInstance().findUserByLogin(
                ZabusControler.getSysOptions().getLogin());
        jtfCreatedBy.setText(user.getFirstName() + " " + user.getLastName());
        jcbName.getEditor().setItem(null);
        jcbLastName.getEditor().setItem(null);
        jdtBirthDate.setDate(null);
        jcbCity.getEditor().setItem(null);
        jcbDoc.setSelectedIndex(0);
        jcbStreet.getEditor().setItem(null);
        jcbDoctor.setSelectedIndex(-1);
        jtfAllergies.setText(null);
        jtfHeartDiseases.setText(null);
        jtfOtherDiseases.setText(null);
        jtfTakenMedicines.setText(null);
        // Emptying the phone texts fires their document listeners, which disable and uncheck the
        // notify boxes; the explicit resets below repeat that.
        jtfPhone.setText(null);
        jtfPhone2.setText(null);
        jtfHomePhone.setText(null);
        jtfEmail.setText(null);
        jtfId.setText(null);
        jtfPostalCode.setText(null);

        setSelectCountry("Polska");

        jsJaundiceYear.setValue(new Date());
        jcbHyperTens.setSelected(false);
        jcbDiabetes.setSelected(false);
        jcbAsthma.setSelected(false);
        jcbHemDia.setSelected(false);
        jcbEpilepsy.setSelected(false);
        jcbTuberculosis.setSelected(false);
        jcbJaundice.setSelected(false);
        jcbAIDS.setSelected(false);
        jcbTransplant.setSelected(false);
        jcbAnaesthetized.setSelected(false);
        jtfOcclusionAbnormalities.setText(null);
        jcbPhoneNotify.setSelected(false);
        jcbPhoneNotify2.setSelected(false);
        jcbEmailNotify.setSelected(false);
        // New patients get a reminder by default, with count and unit taken from SysOptions; the
        // unit default is used as an index into the months/weeks combo.
        jcbRemind.setSelected(true);
        jtfRemindAfter.setText(ZabusControler.getSysOptions().getDefaultReminderTime() + "");
        jcbRemindAfter.setSelectedIndex(ZabusControler.getSysOptions().getDefaultReminderPeriod());
        jtfDoc.setText(null);
        jcbDoc.setEnabled(true);
        setDefaultTextFieldColor(jtfDoc);
        jcbSex.setSelectedIndex(-1);
        jtfId.setEnabled(!ZabusControler.getSysOptions().getAutoCompletePatientNr());
        clearPatientAuthorization();
    }

    /**
     * A new patient has no authorizations yet: the fields of a patient shown before are cleared and
     * Manage is disabled, as before the first patient is loaded.
     */
    private void clearPatientAuthorization() {
        jtfAuthQty.setText("0");
        jtfAuthName.setText(null);
        jtfAuthLastName.setText(null);
        jtfAuthType.setText(null);
        jbManage.setEnabled(false);
    }

    /**
     * Used when showing in addSimilarPatient and after an add-similar save. It clears the first
     * name, birth date, medical data, sex, number and authorizations, but keeps last name,
     * address, country, document, contacts, doctor and reminder for the next entry.
     */
    private void clearSomeValues() {
        clearPatientAuthorization();
        jcbName.getEditor().setItem(null);
        jdtBirthDate.setDate(null);
        jtfAllergies.setText(null);
        jtfHeartDiseases.setText(null);
        jtfOtherDiseases.setText(null);
        jtfTakenMedicines.setText(null);
        jsJaundiceYear.setValue(new Date());
        jcbHyperTens.setSelected(false);
        jcbDiabetes.setSelected(false);
        jcbAsthma.setSelected(false);
        jcbHemDia.setSelected(false);
        jcbEpilepsy.setSelected(false);
        jcbTuberculosis.setSelected(false);
        jcbJaundice.setSelected(false);
        jcbAIDS.setSelected(false);
        jcbTransplant.setSelected(false);
        jcbAnaesthetized.setSelected(false);
        jtfOcclusionAbnormalities.setText(null);
        jcbSex.setSelectedIndex(-1);
        jtfId.setText(null);
    }

    /**
     * Creates and configures every widget, then adds input filters, text listeners and input
     * hints, loads the doctor list and registers the focus listener. It runs before setupLayout,
     * which places the widgets, and before addEventHandlers.
     */
    private void initComponents() {


        titleLabel = new JXLabel();

        ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap(AddEditPatientDialog2.class);
        // A shared grey background, and a height-21 maximum that is very wide, so the layouts may
        // stretch those fields horizontally but not vertically.
        Color back = new Color(240, 240, 240);
        Dimension maxSize = new Dimension(16384, 21);

        titleLabel.setIcon(resourceMap.getIcon("24add.icon"));
        titleLabel.setText(bundle.getString("label.firsttitle"));
        titleLabel.setFocusable(false);
        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle() | Font.BOLD));

        jbAddSimilar = new JButton(bundle.getString("button.addsimilar"));
        jbOK = new JButton(bundle.getString("button.ok"));
        jbCancel = new JButton(bundle.getString("button.cancel"));

        jlCreatedOn = new JLabel(bundle.getString("label.createdon"));
        jlCreatedBy = new JLabel(bundle.getString("label.createdby"));

        jtfCreatedBy = new JTextField();
        jtfCreatedBy.setMinimumSize(new Dimension(160, 21));
        jtfCreatedBy.setPreferredSize(new Dimension(200, 21));
        jtfCreatedBy.setMaximumSize(new Dimension(1000, 21));
        jtfCreatedBy.setEnabled(false);
        jtfCreatedBy.setBackground(back);

        jtfCreatedOn = new JTextField();
        jtfCreatedOn.setMinimumSize(new Dimension(95, 21));
        jtfCreatedOn.setPreferredSize(new Dimension(100, 21));
        jtfCreatedOn.setMaximumSize(new Dimension(120, 21));
        jtfCreatedOn.setEnabled(false);
        jtfCreatedOn.setBackground(back);

        sepPersonalData = new JXTitledSeparator(bundle.getString("label.personaldata"));
        sepPersonalData.setHorizontalAlignment(SwingConstants.CENTER);

        jlId = new JLabel(bundle.getString("label.id"));

        jtfId = new JTextField();
        Dimension jtfIdSize = new Dimension(30, 21);
        jtfId.setMinimumSize(jtfIdSize);
        jtfId.setPreferredSize(jtfIdSize);
        jtfId.setMaximumSize(new Dimension(50, 21));
        jtfId.setEnabled(!ZabusControler.getSysOptions().getAutoCompletePatientNr());
        jtfId.setBackground(back);
        Dimension jcbSize2 = new Dimension(260, 21);
        jlFirstName = new JLabel(bundle.getString("label.name"));

        jcbName = new JComboBox<String>();
        jcbName.getEditor().getEditorComponent().setBackground(back);
        jcbName.setEditable(true);
        jcbName.setMaximumSize(jcbSize2);
        jcbName.setPreferredSize(jcbSize2);
        jcbName.setMaximumSize(jcbSize2);
        jcbName.getEditor().getEditorComponent().setMaximumSize(jcbSize2);
        jcbName.getEditor().getEditorComponent().setPreferredSize(jcbSize2);
        jcbName.getEditor().getEditorComponent().setMinimumSize(jcbSize2);

        jlLastName = new JLabel(bundle.getString("label.lastname"));

        jcbLastName = new JComboBox<String>();
        jcbLastName.getEditor().getEditorComponent().setBackground(back);
        jcbLastName.setEditable(true);
        jcbLastName.setMaximumSize(jcbSize2);
        jcbLastName.setPreferredSize(jcbSize2);
        jcbLastName.setMaximumSize(jcbSize2);
        jcbLastName.getEditor().getEditorComponent().setMaximumSize(jcbSize2);
        jcbLastName.getEditor().getEditorComponent().setPreferredSize(jcbSize2);
        jcbLastName.getEditor().getEditorComponent().setMinimumSize(jcbSize2);

        // Built with PESEL first, as for the default country. The country listener and setPatient
        // replace this model when the country decides otherwise.
        jcbDoc = new JComboBox<String>();
        String[] docTypes = {bundle.getString("doc.pesel"),
                bundle.getString("doc.id"), bundle.getString("doc.passport"),
                bundle.getString("doc.drivinglic")};
        jcbDoc.setModel(new DefaultComboBoxModel<String>(docTypes));
        Dimension jcbDocSize = new Dimension(100, 22);
        jcbDoc.setMinimumSize(jcbDocSize);
        jcbDoc.setPreferredSize(jcbDocSize);
        jcbDoc.setMaximumSize(jcbDocSize);

        jtfDoc = new JTextField();
        jtfDoc.setColumns(13);
        jtfDoc.setBackground(back);

        jlBirthDate = new JLabel(bundle.getString("label.birthdate"));

        jdtBirthDate = new JXDatePicker();
        jdtBirthDate.setPreferredSize(jcbDocSize);
        jdtBirthDate.setBackground(back);
        // Birth dates after today can't be picked.
        jdtBirthDate.getMonthView().setUpperBound(new Date());
        jdtBirthDate.setPreferredSize(new Dimension(150, 21));
        DateFormat df = DateFormatFactory.getDateFormat(JComponent.getDefaultLocale());
        Dimension dpSize = new Dimension(150, 21);
        jdtBirthDate.setFormats(new DateFormat[]{df});
        jdtBirthDate.setEnabled(false);
        jdtBirthDate.getEditor().setBackground(back);
        jdtBirthDate.getEditor().setMaximumSize(dpSize);

        jlSex = new JLabel(bundle.getString("label.sex"));
        String[] sexTypes = {bundle.getString("sex.male"),
                bundle.getString("sex.female")};
        jcbSex = new JComboBox<String>(new DefaultComboBoxModel<String>(sexTypes));
        jcbSex.setMaximumSize(new Dimension(120, 21));

        jlPostalCode = new JLabel(bundle.getString("label.postal"));

        // Starts with a sample postal code; clearValues empties it.
        jtfPostalCode = new JTextField("00-000");
        Dimension postalCodeSize = new Dimension(65, 21);
        jtfPostalCode.setPreferredSize(postalCodeSize);
        jtfPostalCode.setMaximumSize(postalCodeSize);
        jtfPostalCode.setBackground(back);

        Dimension jcbSize = new Dimension(300, 21);
        jlCity = new JLabel(bundle.getString("label.city"));
        jlCountry = new JLabel(bundle.getString("label.country"));

        // The combo and both country lookup methods split the same bundle entry on semicolons, so
        // combo indices match array positions.
        String[] countryTab = bundle.getString("country.list").split(";");
        jcbCountry = new JComboBox<String>(new DefaultComboBoxModel<String>(countryTab));
        Dimension jcbCountrySize = new Dimension(200, 22);
        jcbCountry.setMinimumSize(jcbCountrySize);
        jcbCountry.setPreferredSize(jcbCountrySize);
        jcbCountry.setMaximumSize(jcbCountrySize);

        jcbCity = new JComboBox<String>();
        jcbCity.getEditor().getEditorComponent().setBackground(back);
        jcbCity.setEditable(true);
        jcbCity.getEditor().getEditorComponent().setMaximumSize(maxSize);
        jcbCity.getEditor().getEditorComponent().setPreferredSize(jcbSize);
        jcbCity.getEditor().getEditorComponent().setMinimumSize(jcbSize);

        jlStreet = new JLabel(bundle.getString("label.street"));

        jcbStreet = new JComboBox<String>();
        jcbStreet.setEditable(true);
        jcbStreet.getEditor().getEditorComponent().setBackground(back);
        jcbStreet.getEditor().getEditorComponent().setMaximumSize(maxSize);
        jcbStreet.getEditor().getEditorComponent().setPreferredSize(jcbSize);
        jcbStreet.getEditor().getEditorComponent().setMinimumSize(jcbSize);

        sepAuthorizations = new JXTitledSeparator(bundle.getString("label.authorization"));
        sepAuthorizations.setHorizontalAlignment(SwingConstants.CENTER);

        jlAuthName = new JLabel(bundle.getString("label.name"));

        jtfAuthName = new JTextField();
        jtfAuthName.setBackground(back);
        jtfAuthName.setEditable(false);
        jtfAuthName.setMaximumSize(maxSize);

        jlAuthLastName = new JLabel(bundle.getString("label.lastname"));

        jtfAuthLastName = new JTextField();
        jtfAuthLastName.setBackground(back);
        jtfAuthLastName.setEditable(false);
        jtfAuthLastName.setMaximumSize(maxSize);

        Dimension authTQ = new Dimension(40, 21);

        jlAuthType = new JLabel(bundle.getString("label.type"));

        jtfAuthType = new JTextField();
        jtfAuthType.setBackground(back);
        jtfAuthType.setMinimumSize(authTQ);
        jtfAuthType.setMaximumSize(authTQ);
        jtfAuthType.setPreferredSize(authTQ);
        jtfAuthType.setEditable(false);

        jlAuthQty = new JLabel(bundle.getString("label.qty"));

        jtfAuthQty = new JTextField("0");
        jtfAuthQty.setBackground(back);
        jtfAuthQty.setEditable(false);
        jtfAuthQty.setMinimumSize(authTQ);
        jtfAuthQty.setMaximumSize(authTQ);
        jtfAuthQty.setPreferredSize(authTQ);

        jbManage = new JButton(bundle.getString("button.manage"));
        jbManage.setEnabled(false);

        sepInterview = new JXTitledSeparator(bundle.getString("label.sickness"),
                SwingConstants.CENTER);

        jlAllergies = new JLabel(bundle.getString("label.allergies"));

        jtfAllergies = new JTextField();
        jtfAllergies.setBackground(back);

        jlHeartDiseases = new JLabel(bundle.getString("label.heartdiseases"));

        jtfHeartDiseases = new JTextField();
        jtfHeartDiseases.setBackground(back);

        jlTakenMed = new JLabel(bundle.getString("label.takenmed"));

        jtfTakenMedicines = new JTextField();
        jtfTakenMedicines.setBackground(back);

        jlOtherDiseases = new JLabel(bundle.getString("label.others"));

        jtfOtherDiseases = new JTextField();
        jtfOtherDiseases.setBackground(back);

        jcbAsthma = new JCheckBox(bundle.getString("checkbox.asthma"));

        jcbAIDS = new JCheckBox(bundle.getString("checkbox.aids"));

        jcbAnaesthetized = new JCheckBox(bundle.getString("checkbox.anaesthetized"));

        jcbDiabetes = new JCheckBox(bundle.getString("checkbox.diabetes"));

        jcbEpilepsy = new JCheckBox(bundle.getString("checkbox.epilepsy"));

        jcbHemDia = new JCheckBox(bundle.getString("checkbox.hemdia"));

        jcbHyperTens = new JCheckBox(bundle.getString("checkbox.hypertens"));

        jcbJaundice = new JCheckBox(bundle.getString("checkbox.jaundice"));

        jcbTuberculosis = new JCheckBox(bundle.getString("checkbox.tuberculosis"));

        jcbTransplant = new JCheckBox(bundle.getString("checkbox.transplants"));

        jlYear = new JLabel(bundle.getString("label.year"));

        // This string model is replaced below by JaundiceType values, which getPatient casts to.
        jcbJaundiceType = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[]{"A", "B", "C", "B, C"}));

        jcbJaundiceType.setPreferredSize(new Dimension(60, 21));
        jcbJaundiceType.setMinimumSize(new Dimension(60, 21));
        jcbJaundiceType.setMaximumSize(new Dimension(60, 21));

        jsJaundiceYear = new JSpinner();

        // The year spinner starts at now and runs from 100 years ago up to now in one-year steps;
        // its earliest year is widened to 150 years ago further down.
        Calendar cal = Calendar.getInstance();
        Calendar cmin = Calendar.getInstance();
        cmin.add(Calendar.YEAR, -100);

        SpinnerDateModel spin = new SpinnerDateModel(cal.getTime(),
                cmin.getTime(), cal.getTime(), Calendar.YEAR);

        jsJaundiceYear.setModel(spin);
        jsJaundiceYear.setEditor(new JSpinner.DateEditor(jsJaundiceYear, "yyyy"));

        Dimension spinSize = new Dimension(70, 21);

        jsJaundiceYear.setPreferredSize(spinSize);
        jsJaundiceYear.setMinimumSize(spinSize);
        jsJaundiceYear.setMaximumSize(spinSize);

        jlJaundiceType = new JLabel(bundle.getString("label.type"));

        jlOcclusionAbn = new JLabel(bundle.getString("label.occlusionabn"));

        jtfOcclusionAbnormalities = new JTextField();
        jtfOcclusionAbnormalities.setBackground(back);

        sepDoctor = new JXTitledSeparator(bundle.getString("label.attphys"),
                SwingConstants.CENTER);

        jcbDoctor = new JComboBox<String>();
        jcbDoctor.setMaximumSize(maxSize);

        jlHomePhone = new JLabel(bundle.getString("label.homephone"));

        jtfHomePhone = new JTextField();
        jtfHomePhone.setBackground(back);

        jlPhone = new JLabel(bundle.getString("label.phone"));

        jtfPhone = new JTextField();
        jtfPhone.setBackground(back);
        jtfPhone.setMinimumSize(new Dimension(250, 21));
        jtfPhone.setPreferredSize(new Dimension(250, 21));
        jtfPhone.setMaximumSize(maxSize);

        jlPhone2 = new JLabel(bundle.getString("label.phone2"));

        jtfPhone2 = new JTextField();
        jtfPhone2.setBackground(back);
        jtfPhone2.setMinimumSize(new Dimension(200, 21));
        jtfPhone2.setPreferredSize(new Dimension(200, 21));
        jtfPhone2.setMaximumSize(maxSize);

        jlEmail = new JLabel(bundle.getString("label.mail"));

        jtfEmail = new JTextField();
        jtfEmail.setBackground(back);

        jtfRemindAfter = new JTextField();
        jtfRemindAfter.setBackground(back);
        jtfRemindAfter.setMinimumSize(authTQ);
        jtfRemindAfter.setMaximumSize(authTQ);
        jtfRemindAfter.setPreferredSize(authTQ);

        jcbRemind = new JCheckBox(bundle.getString("label.remindafter"));

        jcbRemindAfter = new JComboBox<String>();

        jcbPhoneNotify = new JCheckBox(bundle.getString("checkbox.notify"));
        jcbPhoneNotify.setEnabled(false);

        jcbPhoneNotify2 = new JCheckBox(bundle.getString("checkbox.notify"));
        jcbPhoneNotify2.setEnabled(false);

        jcbEmailNotify = new JCheckBox(bundle.getString("checkbox.notify"));
        jcbEmailNotify.setEnabled(false);

        sepContact = new JXTitledSeparator(bundle.getString("label.contact"),
                SwingConstants.CENTER);

        ((AbstractDocument) jtfHeartDiseases.getDocument()).setDocumentFilter(
                new DocumentUtils.LengthFilter(200));
        ((AbstractDocument) jtfPhone.getDocument()).setDocumentFilter(
                new DocumentUtils.OnlyNumbersLengthFilter(20));
        ((AbstractDocument) jtfPhone2.getDocument()).setDocumentFilter(
                new DocumentUtils.OnlyNumbersLengthFilter(20));
        ((AbstractDocument) jtfHomePhone.getDocument()).setDocumentFilter(
                new DocumentUtils.OnlyNumbersLengthFilter(20));
        ((AbstractDocument) jtfRemindAfter.getDocument()).setDocumentFilter(
                new DocumentUtils.OnlyNumbersLengthFilter(2));

        // jcbCountry already exists here, so isPolska can read it. Only the Polish PESEL type gets
        // the digit filter with limit 11; other types have no filter. Each document-type handler
        // below repeats this choice so the filter follows the type.
        if (jcbDoc.getSelectedIndex() == 0 && isPolska()) {
            ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(new DocumentUtils.OnlyNumbersLengthFilter(11));
        } else {
            ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(null);
        }

        ((AbstractDocument) jtfPostalCode.getDocument()).setDocumentFilter(
                new DocumentUtils.LengthFilter(6));
        ((AbstractDocument) jtfId.getDocument()).setDocumentFilter(
                new DocumentUtils.OnlyNumbersLengthFilter(10));

        // On each edit of the document text, a non-empty text locks the type combo so the type
        // can't change under a typed number, and an empty one unlocks it and resets the colour.
        // For a Polish PESEL the number is rechecked at once, filling birth date and sex when
        // valid.
        jtfDoc.getDocument().addDocumentListener(new SimpleDocumentListener() {

            @Override
            public void onChange(DocumentEvent e) {
                if (jtfDoc.getText().length() > 0) {
                    jcbDoc.setEnabled(false);
                } else {
                    jcbDoc.setEnabled(true);

                    setDefaultTextFieldColor(jtfDoc);
                }
                if (jcbDoc.getSelectedIndex() == 0 && isPolska()) {
                    onPeselChange(jtfDoc.getText());
                    ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(
                            new DocumentUtils.OnlyNumbersLengthFilter(11));
                } else {
                    ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(null);
                }
            }
        });

        // The notify box for the first phone is enabled only outside showPatient with a non-blank
        // number, and it is checked whenever enabled. Any edit to a filled number therefore
        // re-checks it, even after the user unchecked it.
        jtfPhone.getDocument().addDocumentListener(new SimpleDocumentListener() {

            @Override
            public void onChange(DocumentEvent e) {
                jcbPhoneNotify.setEnabled(
                        dialogMode != PatientDialogMode.showPatient && !jtfPhone.getText().trim().isEmpty());

                if (!jcbPhoneNotify.isEnabled()) {
                    jcbPhoneNotify.setSelected(false);
                } else {
                    jcbPhoneNotify.setSelected(true);
                }
            }
        });

        // Same rule for the second phone and its notify box.
        jtfPhone2.getDocument().addDocumentListener(new SimpleDocumentListener() {

            @Override
            public void onChange(DocumentEvent e) {
                jcbPhoneNotify2.setEnabled(
                        dialogMode != PatientDialogMode.showPatient
                        && !jtfPhone2.getText().trim().isEmpty());

                if (!jcbPhoneNotify2.isEnabled()) {
                    jcbPhoneNotify2.setSelected(false);
                } else {
                    jcbPhoneNotify2.setSelected(true);
                }
            }
        });


        // The e-mail notify box is only enabled or disabled here, never checked or unchecked. A
        // checked box left with a blank address gets a warning from validateFields and is stored
        // as false by getPatient.
        jtfEmail.getDocument().addDocumentListener(new SimpleDocumentListener() {

            @Override
            public void onChange(DocumentEvent e) {
                jcbEmailNotify.setEnabled(
                        dialogMode != PatientDialogMode.showPatient
                        && !jtfEmail.getText().trim().isEmpty());
            }
        });

        // Order matters: index 0 means months and index 1 weeks in getPatient, setPatient and
        // validateFields, and the SysOptions default period is used as an index into this list.
        jcbRemindAfter.addItem(bundle.getString("remind.months"));
        jcbRemindAfter.addItem(bundle.getString("remind.weeks"));

        titleLabel.setBackgroundPainter(GraphicUtils.getBlackLabelPainter());
        titleLabel.setForeground(Colors.Black.color());


        // One report list exists for the life of the dialog, bound to validationResultModel;
        // showErrorsDialog moves this same component into each new error dialog.
        validationResultsComponent =
                ValidationResultViewFactory.createReportList(
                        validationResultModel);

        jdtBirthDate.getMonthView().setUpperBound(new Date());

        // Widens the earliest spinner year to 150 years ago; the latest stays the moment the
        // dialog was built.
        cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -150);

        ((SpinnerDateModel) jsJaundiceYear.getModel()).setStart(cal.getTime());

        jdtBirthDate.setFormats(new DateFormat[]{df});

        // The birth date hint shows the date pattern, or its localized text when the bundle has a
        // key equal to the pattern. Any exception, such as the format not being a
        // SimpleDateFormat, just leaves the editor without a hint.
        String dfPattern = null;
        String dfPatternLocalized = null;

        try {
            dfPattern = ((SimpleDateFormat) df).toPattern();

            if (bundle.containsKey(dfPattern)) {
                dfPatternLocalized = bundle.getString(dfPattern);
            } else {
                dfPatternLocalized = dfPattern;
            }

            ValidationComponentUtils.setInputHint(jdtBirthDate.getEditor(),
                    bundle.getString("validation_dateformat") + " "+ dfPatternLocalized);
        } catch (Exception ex) {
        }

        // getPatient casts the selected item to JaundiceType and setPatient selects a
        // JaundiceType, so both rely on this model.
        jcbJaundiceType.setModel(new DefaultComboBoxModel<JaundiceType>(JaundiceType.values()));

        // The type combo follows the jaundice checkbox; setPatient also sets it directly.
        jcbJaundice.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                jcbJaundiceType.setEnabled(jcbJaundice.isSelected());
            }
        });

        // On a country change the type list is rebuilt, without the PESEL entry outside Poland.
        // The new model selects its first item, and replacing the model fires the combo's property
        // listener, which re-applies the document filter.
        jcbCountry.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (!isPolska()) {
                    String[] docTypes = {bundle.getString("doc.id"),
                            bundle.getString("doc.passport"),
                            bundle.getString("doc.drivinglic")};
                    jcbDoc.setModel(new DefaultComboBoxModel<String>(docTypes));
                } else {
                    String[] docTypes = {bundle.getString("doc.pesel"),
                            bundle.getString("doc.id"), bundle.getString("doc.passport"),
                            bundle.getString("doc.drivinglic")};
                    jcbDoc.setModel(new DefaultComboBoxModel<String>(docTypes));
                }
            }
        });

        // These input hints appear in the title label through FocusChangeListener. The numbers shown
        // should match the limits in validateFields and the document filters.
        ValidationComponentUtils.setInputHint(jcbName,
                bundle.getString("validation.required") + " " +
                50 + " " +
                bundle.getString("validation.character"));

        ValidationComponentUtils.setInputHint(jcbLastName,
                bundle.getString("validation.required") + " " +
                50 + " " +
                bundle.getString("validation.character"));

        ValidationComponentUtils.setInputHint((JTextField) jcbStreet.getEditor().getEditorComponent(),
                bundle.getString("validation.maxlength") + " " +
                50 + " " +
                bundle.getString("validation.character"));

        ValidationComponentUtils.setInputHint((JTextField) jcbCity.getEditor().getEditorComponent(),
                bundle.getString("validation.maxlength") + " " +
                50 + " " +
                bundle.getString("validation.character"));

        ValidationComponentUtils.setInputHint(jtfPhone,
                bundle.getString("validation.maxlength") + " " +
                20 + " " +
                bundle.getString("validation.character"));

        ValidationComponentUtils.setInputHint(jtfPhone2,
                bundle.getString("validation.maxlength") + " " +
                20 + " " +
                bundle.getString("validation.character"));

        ValidationComponentUtils.setInputHint(jtfHeartDiseases,
                bundle.getString("validation.maxlength") + " " +
                200 + " " +
                bundle.getString("validation.character"));

        ValidationComponentUtils.setInputHint(jtfHomePhone,
                bundle.getString("validation.maxlength") + " " +
                20 + " " +
                bundle.getString("validation.character"));

        ValidationComponentUtils.setInputHint(jtfDoc,
                bundle.getString("validation.maxlength") + " " +
                11 + " " +
                bundle.getString("validation.character"));

        // The bundle pattern receives MAX_WEEKS first and MAX_MONTHS second, so its placeholders
        // must be in that order.
        ValidationComponentUtils.setInputHint(jtfRemindAfter,
                String.format(bundle.getString("validation.reminder.period"),
                MAX_WEEKS, MAX_MONTHS));

        // This runs before the dialog is shown; formComponentShown requests focus again on each
        // show.
        jcbName.requestFocus();

        // A database or user error is logged and leaves the doctor combo and map empty.
        try {
            List<User> users = UserController.getInstance().getDoctorsOnly();

            // The same formatted name is shown in the combo, keys the doctors map and is what
            // setPatient selects through getDoctorName.
            for (User u : users) {
                String docName = String.format("%s %s", u.getFirstName(), u.getLastName());
                doctors.put(docName, u.getID());
                jcbDoctor.addItem(docName);
            }
        } catch (DatabaseException ex) {
            Logger.getLogger(AddEditPatientDialog2.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UserException ex) {
            Logger.getLogger(AddEditPatientDialog2.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Registered with the current keyboard focus manager, so it hears focus changes anywhere
        // in the application and rewrites the title label with the focused field's hint.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new FocusChangeListener());
    }

    /**
     * Stacks the title row, the titled separators and one panel per section vertically in
     * mainPanel; each section panel uses GroupLayout with baseline-aligned rows. Gaps of 20 to
     * 16384 let column groups spread apart as the dialog widens. The buttons row sits below
     * mainPanel at the bottom of the content pane.
     */
    private void setupLayout() {
        Dimension labSpace = new Dimension(5, 0);
        Dimension interSpace = new Dimension(15, 0);
        Dimension vertSpace = new Dimension(0, 10);
        Dimension outerSpace = new Dimension(15, 0);

        int vertGap0 = 5;
        int outerGap = 10;
        int labelGap = 5;
        int interGap = 15;

        Box titleLabelBox = createLineBox();
        titleLabelBox.add(titleLabel);
        titleLabel.setMinimumSize(new Dimension(300, 21));
        titleLabelBox.add(Box.createHorizontalGlue());
        titleLabelBox.add(Box.createRigidArea(interSpace));
        titleLabelBox.add(jlCreatedOn);
        titleLabelBox.add(Box.createRigidArea(labSpace));
        titleLabelBox.add(jtfCreatedOn);
        titleLabelBox.add(Box.createRigidArea(interSpace));
        titleLabelBox.add(jlCreatedBy);
        titleLabelBox.add(Box.createRigidArea(labSpace));
        titleLabelBox.add(jtfCreatedBy);
        titleLabelBox.add(Box.createRigidArea(outerSpace));

        JPanel personalData1 = new JPanel();
        GroupLayout pd1layout = new GroupLayout(personalData1);
        personalData1.setLayout(pd1layout);
        // Two rows share one leading-aligned group: number, first name and last name on top;
        // document type, document, birth date and sex below.
        pd1layout.setHorizontalGroup(
                pd1layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(pd1layout.createSequentialGroup()
                        .addGap(outerGap)
                        .addComponent(jlId)
                        .addGap(labelGap)
                        .addComponent(jtfId)
                        .addGap(interGap)
                        .addComponent(jlFirstName)
                        .addGap(labelGap)
                        .addComponent(jcbName)
                        .addGap(interGap)
                        .addComponent(jlLastName)
                        .addGap(labelGap)
                        .addComponent(jcbLastName)
                        .addGap(outerGap))
                .addGroup(pd1layout.createSequentialGroup()
                        .addGap(outerGap)
                        .addComponent(jcbDoc)
                        .addGap(labelGap)
                        .addComponent(jtfDoc)
                        .addGap(interGap)
                        .addComponent(jlBirthDate)
                        .addGap(labelGap)
                        .addComponent(jdtBirthDate)
                        .addGap(interGap)
                        .addComponent(jlSex)
                        .addGap(labelGap)
                        .addComponent(jcbSex)
                        .addGap(outerGap)));

        pd1layout.setVerticalGroup(
                pd1layout.createSequentialGroup()
                .addGroup(pd1layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jlId)
                .addComponent(jtfId)
                .addComponent(jlFirstName)
                .addComponent(jcbName)
                .addComponent(jlLastName)
                .addComponent(jcbLastName))
                .addGap(vertGap0)
                .addGroup(pd1layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jcbDoc)
                .addComponent(jtfDoc)
                .addComponent(jlBirthDate)
                .addComponent(jdtBirthDate)
                .addComponent(jlSex)
                .addComponent(jcbSex)));

        JPanel personalData2 = new JPanel();
        GroupLayout pd2layout = new GroupLayout(personalData2);
        personalData2.setLayout(pd2layout);
        // Labels in a trailing column and fields in a leading one, so the postal code and street
        // labels right-align against their fields.
        pd2layout.setHorizontalGroup(
                pd2layout.createSequentialGroup()
                .addGap(outerGap)
                .addGroup(pd2layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jlPostalCode)
                .addComponent(jlStreet))
                .addGap(labelGap)
                .addGroup(pd2layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(pd2layout.createSequentialGroup()
                .addComponent(jtfPostalCode)
                .addGap(interGap)
                .addComponent(jlCountry)
                .addGap(labelGap)
                .addComponent(jcbCountry)
                .addGap(interGap)
                .addComponent(jlCity)
                .addGap(labelGap)
                .addComponent(jcbCity))
                .addComponent(jcbStreet))
                .addGap(outerGap));

        pd2layout.setVerticalGroup(
                pd2layout.createSequentialGroup()
                .addGroup(pd2layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jlPostalCode)
                .addComponent(jtfPostalCode)
                .addComponent(jlCountry)
                .addComponent(jcbCountry)
                .addComponent(jlCity)
                .addComponent(jcbCity))
                .addGap(labelGap)
                .addGroup(pd2layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jlStreet)
                .addComponent(jcbStreet)));

        JPanel authPanel = new JPanel();
        GroupLayout alayout = new GroupLayout(authPanel);
        authPanel.setLayout(alayout);
        alayout.setHorizontalGroup(
                alayout.createSequentialGroup()
                .addGap(outerGap)
                .addComponent(jlAuthName)
                .addGap(labelGap)
                .addComponent(jtfAuthName)
                .addGap(interGap)
                .addComponent(jlAuthLastName)
                .addGap(labelGap)
                .addComponent(jtfAuthLastName)
                .addGap(interGap)
                .addComponent(jlAuthType)
                .addGap(labelGap)
                .addComponent(jtfAuthType)
                .addGap(interGap)
                .addComponent(jlAuthQty)
                .addGap(labelGap)
                .addComponent(jtfAuthQty)
                .addGap(interGap)
                .addComponent(jbManage)
                .addGap(outerGap));

        alayout.setVerticalGroup(
                alayout.createSequentialGroup()
                .addGroup(alayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jlAuthName)
                .addComponent(jtfAuthName)
                .addComponent(jlAuthLastName)
                .addComponent(jtfAuthLastName)
                .addComponent(jlAuthType)
                .addComponent(jtfAuthType)
                .addComponent(jlAuthQty)
                .addComponent(jtfAuthQty)
                .addComponent(jbManage)));

        JPanel interview1 = new JPanel();
        GroupLayout iv1layout = new GroupLayout(interview1);
        interview1.setLayout(iv1layout);
        iv1layout.setHorizontalGroup(
                iv1layout.createSequentialGroup()
                .addGap(outerGap)
                .addGroup(iv1layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jlAllergies)
                .addComponent(jlHeartDiseases)
                .addComponent(jlTakenMed)
                .addComponent(jlOtherDiseases))
                .addGap(labelGap)
                .addGroup(iv1layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jtfAllergies)
                .addComponent(jtfHeartDiseases)
                .addComponent(jtfTakenMedicines)
                .addComponent(jtfOtherDiseases))
                .addGap(outerGap));

        iv1layout.setVerticalGroup(
                iv1layout.createSequentialGroup()
                .addGroup(iv1layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jlAllergies)
                .addComponent(jtfAllergies))
                .addGap(vertGap0)
                .addGroup(iv1layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jlHeartDiseases)
                .addComponent(jtfHeartDiseases))
                .addGap(vertGap0)
                .addGroup(iv1layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jlTakenMed)
                .addComponent(jtfTakenMedicines))
                .addGap(vertGap0)
                .addGroup(iv1layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jlOtherDiseases)
                .addComponent(jtfOtherDiseases)));

        JPanel interview2 = new JPanel();
        GroupLayout iv2layout = new GroupLayout(interview2);
        interview2.setLayout(iv2layout);
        // Four column pairs of checkboxes; the last column also holds the jaundice year spinner
        // and type on its top row.
        iv2layout.setHorizontalGroup(iv2layout.createSequentialGroup()
                .addGap(outerGap)
                .addGroup(iv2layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jcbAsthma)
                .addComponent(jcbAIDS))
                .addGap(20, 20, 16384)
                .addGroup(iv2layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jcbHemDia)
                .addComponent(jcbTransplant))
                .addGap(20, 20, 16384)
                .addGroup(iv2layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jcbEpilepsy)
                .addComponent(jcbDiabetes))
                .addGap(20, 20, 16384)
                .addGroup(iv2layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(iv2layout.createSequentialGroup()
                .addComponent(jcbJaundice)
                .addGap(10)
                .addComponent(jsJaundiceYear)
                .addGap(5)
                .addComponent(jlYear)
                .addGap(10)
                .addComponent(jlJaundiceType)
                .addGap(labelGap)
                .addComponent(jcbJaundiceType))
                .addGroup(iv2layout.createSequentialGroup()
                .addComponent(jcbHyperTens)
                .addGap(10)
                .addComponent(jcbTuberculosis)
                .addGap(10)
                .addComponent(jcbAnaesthetized)))
                .addGap(outerGap));

        iv2layout.setVerticalGroup(iv2layout.createSequentialGroup()
                .addGroup(iv2layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jcbAsthma)
                .addComponent(jcbHemDia)
                .addComponent(jcbEpilepsy)
                .addComponent(jcbJaundice)
                .addComponent(jsJaundiceYear)
                .addComponent(jlYear)
                .addComponent(jlJaundiceType)
                .addComponent(jcbJaundiceType))
                .addGroup(iv2layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jcbAIDS)
                .addComponent(jcbTransplant)
                .addComponent(jcbDiabetes)
                .addComponent(jcbHyperTens)
                .addComponent(jcbTuberculosis)
                .addComponent(jcbAnaesthetized)));

        JPanel interview3 = new JPanel();
        GroupLayout iv3layout = new GroupLayout(interview3);
        interview3.setLayout(iv3layout);
        iv3layout.setHorizontalGroup(
                iv3layout.createSequentialGroup()
                .addGap(outerGap)
                .addComponent(jlOcclusionAbn)
                .addGap(labelGap)
                .addComponent(jtfOcclusionAbnormalities)
                .addGap(outerGap));

        iv3layout.setVerticalGroup(
                iv3layout.createSequentialGroup()
                .addGroup(iv3layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jlOcclusionAbn)
                .addComponent(jtfOcclusionAbnormalities)));

        JPanel contact = new JPanel();
        GroupLayout clayout = new GroupLayout(contact);
        contact.setLayout(clayout);
        clayout.setHorizontalGroup(clayout.createSequentialGroup()
                .addGap(outerGap)
                .addGroup(clayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(clayout.createSequentialGroup()
                .addComponent(jlHomePhone)
                .addGap(labelGap)
                .addComponent(jtfHomePhone))
                .addGroup(clayout.createSequentialGroup()
                .addComponent(jcbRemind)
                .addGap(5)
                .addComponent(jtfRemindAfter)
                .addGap(5)
                .addComponent(jcbRemindAfter)))
                .addGap(20, 20, 16384)
                .addGroup(clayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jlPhone)
                .addComponent(jlEmail))
                .addGap(labelGap)
                .addGroup(clayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jtfPhone)
                .addComponent(jtfEmail))
                .addGap(20, 20, 16384)
                .addGroup(clayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jcbPhoneNotify)
                .addComponent(jcbEmailNotify))
                .addGap(outerGap));

        clayout.setVerticalGroup(clayout.createSequentialGroup()
                .addGroup(clayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jlHomePhone)
                .addComponent(jtfHomePhone)
                .addComponent(jlPhone)
                .addComponent(jtfPhone)
                .addComponent(jcbPhoneNotify))
                .addGap(vertGap0)
                .addGroup(clayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jcbRemind)
                .addComponent(jtfRemindAfter)
                .addComponent(jcbRemindAfter)
                .addComponent(jlEmail)
                .addComponent(jtfEmail)
                .addComponent(jcbEmailNotify)));

        // Each section panel is a JPanel child of mainPanel, so setComponentState can reach its
        // fields.
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(Box.createRigidArea(vertSpace));
        mainPanel.add(titleLabelBox);
        mainPanel.add(Box.createRigidArea(vertSpace));
        mainPanel.add(sepPersonalData);
        mainPanel.add(Box.createRigidArea(vertSpace));
        mainPanel.add(personalData1);
        mainPanel.add(Box.createRigidArea(vertSpace));
        mainPanel.add(personalData2);
        mainPanel.add(Box.createRigidArea(vertSpace));
        mainPanel.add(sepAuthorizations);
        mainPanel.add(Box.createRigidArea(vertSpace));
        mainPanel.add(authPanel);
        mainPanel.add(Box.createRigidArea(vertSpace));
        mainPanel.add(sepInterview);
        mainPanel.add(Box.createRigidArea(vertSpace));
        mainPanel.add(interview1);
        mainPanel.add(Box.createRigidArea(vertSpace));
        mainPanel.add(interview2);
        mainPanel.add(Box.createRigidArea(vertSpace));
        mainPanel.add(interview3);
        mainPanel.add(Box.createRigidArea(vertSpace));
        mainPanel.add(sepDoctor);
        mainPanel.add(Box.createRigidArea(vertSpace));

        JPanel doctorPanel = new JPanel();
        doctorPanel.setLayout(new BoxLayout(doctorPanel, BoxLayout.LINE_AXIS));
        doctorPanel.add(Box.createRigidArea(outerSpace));
        doctorPanel.add(jcbDoctor);
        doctorPanel.add(Box.createRigidArea(outerSpace));

        mainPanel.add(doctorPanel);
        mainPanel.add(Box.createRigidArea(vertSpace));
        mainPanel.add(sepContact);
        mainPanel.add(Box.createRigidArea(vertSpace));
        mainPanel.add(contact);
        mainPanel.add(Box.createRigidArea(vertSpace));

        // Kept outside mainPanel, so setComponentState never touches these components.
        JPanel bPanel = new JPanel();
        bPanel.setLayout(new BoxLayout(bPanel, BoxLayout.Y_AXIS));
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.LINE_AXIS));

        buttonsPanel.add(Box.createRigidArea(outerSpace));
        buttonsPanel.add(Box.createHorizontalGlue());

        // The second phone's label, field and notify box are placed in this bottom row between the
        // add-similar and OK buttons.
        buttonsPanel.add(jbAddSimilar);
        buttonsPanel.add(Box.createRigidArea(interSpace));
        buttonsPanel.add(jlPhone2);
        buttonsPanel.add(Box.createRigidArea(interSpace));
        buttonsPanel.add(jtfPhone2);
        buttonsPanel.add(Box.createRigidArea(interSpace));
        buttonsPanel.add(jcbPhoneNotify2);
        buttonsPanel.add(Box.createRigidArea(interSpace));
        buttonsPanel.add(jbOK);
        buttonsPanel.add(Box.createRigidArea(interSpace));
        buttonsPanel.add(jbCancel);
        buttonsPanel.add(Box.createRigidArea(outerSpace));

        bPanel.add(buttonsPanel);
        bPanel.add(Box.createRigidArea(vertSpace));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(bPanel, BorderLayout.PAGE_END);
    }

    /**
     * Wires closing the window to Cancel and each show to the mode-dependent reset. It also wires
     * the four buttons, the reminder checkbox, the document field and the document type combo.
     */
    private void addEventHandlers() {
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        // formComponentShown runs every time the dialog becomes visible, so setDialogMode and
        // setPatient must come before setVisible; in addPatient mode, values loaded earlier are
        // cleared on show.
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        jbCancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelButtonAction();
            }
        });

        jbOK.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                okButtonAction();
            }
        });

        jbAddSimilar.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                addSimilarButtonAction();
            }
        });

        jbManage.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                manageButtonAction();
            }
        });

        jcbRemind.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                jcbRemindStateChanged(e);
            }
        });

        jtfDoc.getDocument().addDocumentListener(new SimpleDocumentListener() {

            @Override
            public void onChange(DocumentEvent e) {
                if (jtfDoc.getText().length() > 0) {
                    jcbDoc.setEnabled(false);
                } else {
                    jcbDoc.setEnabled(true);

                    setDefaultTextFieldColor(jtfDoc);
                }

                if (jcbDoc.getSelectedIndex() == 0 && isPolska()) {
                    onPeselChange(jtfDoc.getText());
                    ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(
                            new DocumentUtils.OnlyNumbersLengthFilter(11));
                } else {
                    ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(null);
                }
            }
        });

        jcbDoc.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                jcbDocMouseReleased(e);
            }
        });

        // Only the SELECTED half of an item change triggers the update, so a switch of type runs
        // it once from this listener.
        jcbDoc.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    jcbDocChanged(null);
                }
            }
        });

        // Reacts to every bound property of the type combo, including the model replacement by the
        // country listener and the enabled changes made by the document listener, so the filter
        // and PESEL check follow those too.
        jcbDoc.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                jcbDocChanged(evt);
            }
        });
    }

    /**
     * Replaces the city suggestions with a fresh list from PatientController; the old support is
     * uninstalled before the new one is installed on the same combo.
     */
    private void updateCityNames() {
        cityNames = patientCtrl.getAllCitiesToAutoCompleteBox();
        cityNamesAutoComplete.uninstall();
        cityNamesAutoComplete = AutoCompleteSupport.install(jcbCity, cityNames);
    }

    /**
     * Same refresh for street suggestions.
     */
    private void updateStreetNames() {
        streetNames = patientCtrl.getAllStreetsToAutoCompleteBox();
        streetNamesAutoComplete.uninstall();
        streetNamesAutoComplete = AutoCompleteSupport.install(jcbStreet, streetNames);
    }

    /**
     * Same refresh for first name suggestions.
     */
    private void updateFirstNames() {
        firstNames = patientCtrl.getAllFirstToAutoCompleteBox();
        firstNamesAutoComplete.uninstall();
        firstNamesAutoComplete = AutoCompleteSupport.install(jcbName, firstNames);
    }

    /**
     * Same refresh for last name suggestions.
     */
    private void updateLastNames() {
        lastNames = patientCtrl.getAllLastToAutoCompleteBox();
        lastNamesAutoComplete.uninstall();
        lastNamesAutoComplete = AutoCompleteSupport.install(jcbLastName, lastNames);
    }

    private void jtfDocKeyPressed(KeyEvent e) {
        if (jcbDoc.getSelectedIndex() == 0 && isPolska()) {
            ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(
                    new DocumentUtils.OnlyNumbersLengthFilter(11));
        } else {
            ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(null);
        }
    }

    private void jcbDocVetoableChange(PropertyChangeEvent evt)
            throws PropertyVetoException {
        if (jcbDoc.getSelectedIndex() == 0 && isPolska()) {
            onPeselChange(jtfDoc.getText());
            ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(
                    new DocumentUtils.OnlyNumbersLengthFilter(11));
        } else {
            ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(null);
        }
    }

    /**
     * Shared by the type combo's item and property listeners; the event is not read, so callers
     * may pass null. For the Polish PESEL type it rechecks the current number and installs the
     * digit filter with limit 11; otherwise it removes the filter.
     */
    private void jcbDocChanged(PropertyChangeEvent e) {
        if (jcbDoc.getSelectedIndex() == 0 && isPolska()) {
            onPeselChange(jtfDoc.getText());
            ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(
                    new DocumentUtils.OnlyNumbersLengthFilter(11));
        } else {
            ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(null);
        }
    }

    /**
     * A click on an enabled type combo re-applies the filter and PESEL check. A click on a locked
     * combo, outside showPatient, opens a warning message box with one OK option.
     */
    private void jcbDocMouseReleased(MouseEvent e) {
        if (jcbDoc.isEnabled()) {
            if (jcbDoc.getSelectedIndex() == 0 && isPolska()) {
                onPeselChange(jtfDoc.getText());
                ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(
                        new DocumentUtils.OnlyNumbersLengthFilter(11));
            } else {
                ((AbstractDocument) jtfDoc.getDocument()).setDocumentFilter(null);
            }
        } else {
            if (dialogMode != PatientDialogMode.showPatient) {
                Object[] options = {"OK"};
                JOptionPane.showOptionDialog(
                        null,
                        "<html>Aby zmienić typ dokumentu potwierdzającego tożsamość usuń wprowadzony numer PESEL <br>lub rodzaj i numer dokumentu potwierdzającego tożsamość.",
                        "Błąd",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        options,
                        options[0]);

            }
        }
    }

    /**
     * Checks a PESEL and does nothing in showPatient. A valid number restores the normal
     * background, locks the birth date to the one PeselValidator derives, and picks sex from the
     * tenth digit. An invalid number unlocks the birth date and turns a non-empty field red.
     */
    private void onPeselChange(String value) {
        if (dialogMode == PatientDialogMode.showPatient) return;

        if (PeselValidator.isValid(value.trim())) {
            Color color = (Color) UIManager.get("TextField.background");
            if (color != null) {
                jtfDoc.setBackground(color);
            }

            jdtBirthDate.setEnabled(false);
            jdtBirthDate.setDate(PeselValidator.getBirthDate(value.trim()));
            // (digit + 1) % 2 maps an odd digit such as 5 to index 0, the male entry, and an even
            // digit such as 4 to index 1, the female entry.
            int gender = (Integer.parseInt(jtfDoc.getText().charAt(9) + "") + 1) % 2;
            jcbSex.setSelectedIndex(gender);
        } else {
            jdtBirthDate.setEnabled(true);
            if (!value.equals("")) {
                jtfDoc.setBackground(Color.RED);
            }
        }
    }

    /**
     * The count field is editable and the unit combo enabled only while the reminder box is
     * checked. In showPatient it returns early so the disabled form stays disabled.
     */
    private void jcbRemindStateChanged(ChangeEvent evt) {
        if (dialogMode == PatientDialogMode.showPatient) return;

        jtfRemindAfter.setEditable(jcbRemind.isSelected());
        jcbRemindAfter.setEnabled(jcbRemind.isSelected());
    }

    /**
     * Closing the window counts as Cancel.
     */
    private void closeDialog(WindowEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * Runs on every show: addPatient clears all fields, addSimilarPatient clears only the personal
     * ones, and showPatient resets the document field colour. With automatic numbering, an empty
     * number field gets the next number from PatientController, so an edited patient keeps its
     * loaded number.
     */
    private void formComponentShown(ComponentEvent evt) {
        if (dialogMode == PatientDialogMode.addPatient) {
            clearValues();
        } else if (dialogMode == PatientDialogMode.addSimilarPatient) {
            clearSomeValues();
        } else if (dialogMode == PatientDialogMode.showPatient) {
            setDefaultTextFieldColor(jtfDoc);
        }

        if (ZabusControler.getSysOptions().getAutoCompletePatientNr() && jtfId.getText().isEmpty()) {
            jtfId.setText(String.valueOf(PatientController.getInstance().getNextPatienetNr()));
        }

        jcbName.requestFocus();
    }

    private void cancelButtonAction() {
        doClose(RET_CANCEL);
    }

    /**
     * In showPatient, OK just closes. Otherwise only errors block: warnings are collected in the
     * model but do not stop the close. New patients are first checked against existing records by
     * doAddIfExist, and the dialog closes only if it returns true; edits close at once. Nothing is
     * saved here; closing only records RET_OK.
     */
    private void okButtonAction() {
        if (dialogMode == PatientDialogMode.showPatient) {
            doClose(RET_OK);
            return;
        }

        ValidationResult vr = validateFields();

        validationResultModel.setResult(vr);

        if (vr.hasErrors()) {
            showErrorsDialog();
        } else {
            if (dialogMode != PatientDialogMode.editPatient) {
                if (doAddIfExist()) {
                    doClose(RET_OK);
                }
            } else {
                doClose(RET_OK);
            }
        }
    }

    /**
     * Saves the form through the parent view while keeping the dialog open. After a validation
     * without errors, the built Patient is added to the database and to the records model.
     * clearSomeValues then keeps the shared data for the next entry, and a new number is filled in
     * when numbering is automatic.
     */
    private void addSimilarButtonAction() {

        ValidationResult validationResult = validateFields();
        validationResultModel.setResult(validationResult);

        if (validationResult.hasErrors()) {
            showErrorsDialog();
        } else {
            Patient patient = getPatient();

            parent.addPatientToDB(patient);
            parent.addPatientToRecordsModel(patient);

            clearSomeValues();

            if (ZabusControler.getSysOptions().getAutoCompletePatientNr()) {
                jtfId.setText(String.valueOf(PatientController.getInstance().getNextPatienetNr()));
            }

            jcbName.requestFocus();
        }
    }

    /**
     * Manage is enabled only after setPatient has loaded authorizations, so this.patient is set
     * whenever the button can be pressed.
     */
    private void manageButtonAction() {
        AuthorizationDialog dial = new AuthorizationDialog(parent, true, this);
        dial.setAuthorization(this.patient);
        dial.setVisible(true);
    }

    /**
     * Builds a new non-modal error dialog owned by this one on each call: a text, the shared
     * report list, and an OK button that disposes it. Adding the shared list takes it out of any
     * earlier error dialog, since a Swing component has only one parent.
     */
    private void showErrorsDialog() {
        final JDialog dialog = new JDialog(this);
        dialog.setTitle(bundle.getString("dialog_error"));
        dialog.setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JLabel label = new JLabel(bundle.getString("dialog_text"));
        label.setAlignmentX(0.5f);
        dialog.add(label);

        validationResultsComponent.setAlignmentX(0.5f);
        dialog.add(validationResultsComponent);

        JButton button = new JButton(bundle.getString("dialog_ok"));
        button.setAlignmentX(0.5f);

        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        dialog.add(button);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Returns whether the new patient may be added. With no patient matching the first name, last
     * name and document text it returns true. Otherwise it shows the matches in a modal
     * ExistingPatientsDialog and returns true only for RESULT_YES. A database or patient error is
     * logged and the add goes ahead.
     */
    private boolean doAddIfExist() {
        try {
            String name = jcbName.getEditor().getItem().toString().trim();
            String surname = jcbLastName.getEditor().getItem().toString().trim();
            String pesel = jtfDoc.getText().trim();

            Patient[] patients = PatientController.getInstance().findPatientsByName2(name, surname, pesel);

            if (patients.length > 0) {
                ExistingPatientsDialog dialog = new ExistingPatientsDialog(parent, true);
                dialog.setPatients(patients);
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);

                return dialog.getResult() == ExistingPatientsDialog.RESULT_YES;
            } else {
                return true;
            }
        } catch (DatabaseException ex) {
            Logger.getLogger(AddEditPatientDialog2.class.getName()).log(Level.SEVERE, null, ex);
        } catch (PatientException ex) {
            Logger.getLogger(AddEditPatientDialog2.class.getName()).log(Level.SEVERE, null, ex);
        }

        return true;
    }

    /**
     * Collects every problem into one ValidationResult instead of stopping at the first, so the
     * error dialog lists them all; errors block OK and add-similar, while warnings are only
     * reported.
     */
    private ValidationResult validateFields() {
        ValidationResult result = new ValidationResult();

        // Each name must be non-null, non-blank and at most 50 characters, counted on the
        // untrimmed text.
        if (jcbName.getEditor().getItem() == null) {
            result.addError(emptyField("validation.firstname"));
        } else if (ValidationUtils.isBlank(jcbName.getEditor().getItem().toString())) {
            result.addError(emptyField("validation.firstname"));
        } else if (!ValidationUtils.hasMaximumLength(jcbName.getEditor().getItem().toString(), 50)) {
            result.addError(toolongField("validation.firstname", "ie"));
        }

        if (jcbLastName.getEditor().getItem() == null) {
            result.addError(emptyField("validation.lastname"));
        } else if (ValidationUtils.isBlank(jcbLastName.getEditor().getItem().toString())) {
            result.addError(emptyField("validation.lastname"));
        } else if (!ValidationUtils.hasMaximumLength(jcbLastName.getEditor().getItem().toString(), 50)) {
            result.addError(toolongField("validation.lastname", "ie"));
        }

        // Document checks depend on type and country. A non-blank PESEL must pass PeselValidator.
        // A Polish identity card must be three letters, at most one whitespace character and six
        // digits, so ABC123456 and ABC 123456 pass. Other types, and all documents outside Poland,
        // get no format check.
        if (jcbDoc.getSelectedIndex() == 0 && isPolska()) {
            if (ValidationUtils.isNotBlank(jtfDoc.getText()) && !PeselValidator.isValid(jtfDoc.getText().trim())) {
                result.addError(bundle.getString("validation.pesel"));
            }
        } else if (jcbDoc.getSelectedIndex() == 1 && isPolska()) {
            String regex = "^[a-zA-Z]{3}[\\s]{0,1}\\d{6}$";
            if (ValidationUtils.isNotBlank(jtfDoc.getText()) && !jtfDoc.getText().matches(regex)) {
                result.addError(bundle.getString("validation.id"));
            }
        }

        if (jcbStreet.getEditor().getItem() != null && !ValidationUtils.hasMaximumLength(jcbStreet.getEditor().getItem().toString(), 50)) {
            result.addError(toolongField("validation.street", "a"));
        }

        if (jcbCity.getEditor().getItem() != null && !ValidationUtils.hasMaximumLength(jcbCity.getEditor().getItem().toString(), 50)) {
            result.addError(toolongField("validation.city", "a"));
        }

        if (!ValidationUtils.hasMaximumLength(jtfPhone.getText(), 20)) {
            result.addError(toolongField("validation.phone", "i"));
        }

        if (!ValidationUtils.hasMaximumLength(jtfPhone2.getText(), 20)) {
            result.addError(toolongField("validation.phone", "i"));
        }

        if (!ValidationUtils.hasMaximumLength(jtfHomePhone.getText(), 20)) {
            result.addError(toolongField("validation.homephone", "i"));
        }

        if (!ValidationUtils.hasMaximumLength(jtfEmail.getText(), 50)) {
            result.addError(toolongField("validation.email", "i"));
        }

        if (!ValidationUtils.hasMaximumLength(jtfHeartDiseases.getText(), 200)) {
            result.addError(toolongField("validation.heartdiseases", "a"));
        }

        // Postal codes are checked only for Poland. More than 6 characters is too long; otherwise
        // a non-blank code must be two digits, a hyphen and three digits, so 12-345 passes and
        // 12345 fails.
        if (isPolska()) {
            if (!ValidationUtils.hasMaximumLength(jtfPostalCode.getText(), 6)) {
                result.addError(toolongField("validation.postalcode", "i"));
            } else if (ValidationUtils.isNotBlank(jtfPostalCode.getText())) {
                String regex = "^\\d{2}[-]\\d{3}$";
                if (!jtfPostalCode.getText().matches(regex)) {
                    result.addError(bundle.getString("validation.postalcode.form"));
                }
            }
        }

        // Warnings, not errors: a checked phone notify box with neither mobile nor home phone
        // filled, phone texts that are not digits and spaces, and a checked e-mail notify box with
        // a blank address.
        if (ValidationUtils.isBlank(jtfPhone.getText()) && ValidationUtils.isBlank(jtfHomePhone.getText()) && jcbPhoneNotify.isSelected()) {
            result.addWarning(bundle.getString("validation.phone.notify"));
        }

        if (ValidationUtils.isNotBlank(jtfPhone.getText())) {
            if (!ValidationUtils.isNumericSpace(jtfPhone.getText())) {
                result.addWarning(bundle.getString("validation.phone.invalid"));
            }
        }

        if (ValidationUtils.isNotBlank(jtfHomePhone.getText())) {
            if (!ValidationUtils.isNumericSpace(jtfHomePhone.getText())) {
                result.addWarning(bundle.getString("validation.homephone.invalid"));
            }
        }

        if (ValidationUtils.isBlank(jtfEmail.getText()) && jcbEmailNotify.isSelected()) {
            result.addWarning(bundle.getString("validation.email.notify"));
        }

        // With the reminder on, the count must be present, numeric and within its unit's limit: 13
        // with months fails against MAX_MONTHS of 12, while 13 with weeks passes, since MAX_WEEKS
        // is 99.
        if (jcbRemind.isSelected()) {
            if (ValidationUtils.isBlank(jtfRemindAfter.getText())) {
                result.addError(emptyField("validation.reminder.text"));
            } else if (!ValidationUtils.isNumeric(jtfRemindAfter.getText())) {
                result.addError(bundle.getString("validation.reminder.text.format"));
            } else {
                if (jcbRemindAfter.getSelectedIndex() == 0 &&
                        Integer.valueOf(jtfRemindAfter.getText().trim()) > MAX_MONTHS) {
                    result.addError(String.format(bundle.getString("validation.reminder.error"),
                            MAX_MONTHS, bundle.getString("validation.reminder.error.months")));
                } else if (jcbRemindAfter.getSelectedIndex() == 1 &&
                        Integer.valueOf(jtfRemindAfter.getText().trim()) > MAX_WEEKS) {
                    result.addError(String.format(bundle.getString("validation.reminder.error"),
                            MAX_WEEKS, bundle.getString("validation.reminder.error.weeks")));
                }
            }
        }

        // A numeric number must not be in use already. The add modes always check. editPatient
        // checks only when the number differs from prevNumber: loading 42 and leaving it skips the
        // lookup, changing it to 43 runs it. prevNumber is unboxed for the comparison, so values
        // are compared.
        if (ValidationUtils.isNotBlank(jtfId.getText())) {
            if (!ValidationUtils.isNumeric(jtfId.getText().trim())) {
                result.addError(bundle.getString("validation.index.format"));
            } else {
                int nr = Integer.parseInt(jtfId.getText().trim());

                boolean proceed = dialogMode == PatientDialogMode.addPatient ||
                        dialogMode == PatientDialogMode.addSimilarPatient ||
                        (dialogMode == PatientDialogMode.editPatient &&
                                (prevNumber == null || prevNumber != nr));

                if (proceed && PatientController.getInstance().isPatientNumberUsed(nr)) {
                    result.addError(String.format(bundle.getString("validation.index.exists"), nr));
                }
            }
        }

        return result;
    }

    /**
     * Fills the bundle's validation.empty pattern with the localized field name.
     */
    private String emptyField(String label) {
        return String.format(bundle.getString("validation.empty"), bundle.getString(label));
    }

    /**
     * Capitalizes the first letter of the localized field name and fills validation.toolong with
     * it and the ending stored under validation.toolong.suffix plus the given suffix.
     */
    private String toolongField(String label, String suffix) {
        String lab = bundle.getString(label);
        lab = Character.toUpperCase(lab.charAt(0)) + lab.substring(1);

        return String.format(bundle.getString("validation.toolong"), lab,
                bundle.getString("validation.toolong.suffix." + suffix));
    }

    /**
     * Records the result before hiding. The dialog is hidden, not disposed, so a modal
     * setVisible(true) returns and the same instance can be reused with another mode or patient.
     */
    private void doClose(int result) {
        returnStatus = result;
        setVisible(false);
    }

    private Box createLineBox() {
        return Box.createHorizontalBox();
    }

    /**
     * Turns the title label into a help line. When focus lands on a text field that has an input
     * hint, the hint and an info icon replace the title. Focus on any other component restores the
     * add or edit title, and in showPatient the label is left as it is.
     */
    private final class FocusChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String propertyName = evt.getPropertyName();

            // Only permanent focus changes count, so a temporary focus loss keeps the current
            // text.
            if (propertyName.equals("permanentFocusOwner")) {
                Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

                if (focusOwner instanceof JTextField) {
                    JTextField field = (JTextField) focusOwner;

                    String focusHint = (String) ValidationComponentUtils.getInputHint(field);

                    if (focusHint != null) {
                        titleLabel.setText(focusHint);
                        titleLabel.setIcon(ValidationResultViewFactory.getInfoIcon());
                    }
                } else if (focusOwner instanceof JFormattedTextField) {
                    JFormattedTextField field = (JFormattedTextField) focusOwner;

                    String focusHint = (String) ValidationComponentUtils.getInputHint(field);

                    if (focusHint != null) {
                        titleLabel.setText(focusHint);
                        titleLabel.setIcon(ValidationResultViewFactory.getInfoIcon());
                    }
                } else if (dialogMode == PatientDialogMode.addPatient ||
                        dialogMode == PatientDialogMode.addSimilarPatient) {
                    titleLabel.setIcon(
                            Application.getInstance().getContext().getResourceMap(AddEditPatientDialog.class).getIcon("24add.icon"));
                    titleLabel.setText(bundle.getString("label.firsttitle"));
                } else if (dialogMode == PatientDialogMode.editPatient) {
                    titleLabel.setIcon(Application.getInstance().getContext().getResourceMap(
                            AddEditPatientDialog.class).getIcon("24edit.icon"));
                    titleLabel.setText(bundle.getString("label.edit.patient.title"));
                }
            }
        }
    }

}
