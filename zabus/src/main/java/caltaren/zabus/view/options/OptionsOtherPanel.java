/*
 * Builds an options card of checkboxes for patient, visit and schedule behaviour, plus a
 * number-and-unit pair for the default reminder time, and moves those values to and from the
 * options object returned by ZabusControler.getSysOptions(). The constructor lays out the widgets
 * and then copies the stored options into them. saveOptions parses the reminder field without
 * catching errors, so callers must run doValidate first and save only when it returns true. The
 * interval combo box links the three methods: its item order, set in loadCurrent, makes index 0
 * months and index 1 weeks, and that index is both checked in doValidate and stored as the
 * reminder period.
 */
package caltaren.zabus.view.options;

import caltaren.zabus.view.ZabusControler;
import caltaren.zabus.view.utils.DocumentUtils;
import caltaren.zabus.view.utils.OptionsCard;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

/**
 * zakladka z roznymi opcjami
 */
public class OptionsOtherPanel extends JPanel implements OptionsCard {

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox allPatientsVisibleCB;
    private JCheckBox autoNumberCB;
    private JPanel defaultRemindPanel;
    private JCheckBox histVisitsCB;
    /**
     * Unit for the reminder number; it is created empty and gets its two items only in
     * loadCurrent, and its selected index, not its text, is what saveOptions stores.
     */
    private JComboBox intervalTypeCB;
    private JCheckBox hideMonthCalendarCB;
    private JCheckBox showPatientNameInWeekCB;
    private JLabel remindAfterLabel;
    private JPanel visitsPanel;
    private JPanel scheduleCalendarPanel;
    /**
     * Holds the reminder count as text; doValidate and saveOptions both turn it into an int with
     * Integer.parseInt.
     */
    private JTextField notifyOldTimeTE;
    private JPanel patientNrPanel;
    /**
     * Bound to the show-old-patient-reminder option, read in loadCurrent and written in
     * saveOptions.
     */
    private JCheckBox powiadomienieCheckbox;
    private JCheckBox showDoctorsNamesCB;
    // End of variables declaration//GEN-END:variables

    /**
     * Creates new form and loads current settings
     */
    public OptionsOtherPanel() {
	// Must run before loadCurrent: every widget field stays null until initComponents creates it,
	// so loading first would throw a NullPointerException.
	initComponents();
	// Fills the widgets from the current options, so the card opens showing the stored values
	// rather than the widgets' defaults.
	loadCurrent();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    //GEN-BEGIN:initComponents
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents()
    {

        // All widgets are created before any layout is built, because each layout group below
        // refers to several of them.
        patientNrPanel = new javax.swing.JPanel();
        autoNumberCB = new javax.swing.JCheckBox();
        allPatientsVisibleCB = new javax.swing.JCheckBox();
        powiadomienieCheckbox = new javax.swing.JCheckBox();
        visitsPanel = new javax.swing.JPanel();
        histVisitsCB = new javax.swing.JCheckBox();
        showDoctorsNamesCB = new javax.swing.JCheckBox();
        defaultRemindPanel = new javax.swing.JPanel();
        intervalTypeCB = new javax.swing.JComboBox<>();
        notifyOldTimeTE = new javax.swing.JTextField();
        remindAfterLabel = new javax.swing.JLabel();
        scheduleCalendarPanel = new javax.swing.JPanel();
        hideMonthCalendarCB = new javax.swing.JCheckBox();
        showPatientNameInWeekCB = new javax.swing.JCheckBox();

        patientNrPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Pacjenci"));
        patientNrPanel.setName("patientNrPanel"); // NOI18N

        autoNumberCB.setText("Automatycznie nadawaj następny numer nowemu pacjentowi");
        autoNumberCB.setName("autoNumberCB"); // NOI18N

        allPatientsVisibleCB.setText("Wszyscy pacjenci widoczni dla wszystkich użytkowników");
        allPatientsVisibleCB.setName("allPatientsVisibleCB"); // NOI18N

        powiadomienieCheckbox.setText("Pokazuj powiadomienie o nieobecnych pacjentach");
        powiadomienieCheckbox.setName("powiadomienieCheckbox"); // NOI18N

        // The three patient checkboxes share one non-resizable parallel group, so their left edges
        // line up; the trailing gap of at least 85 pixels grows to take up extra width.
        javax.swing.GroupLayout patientNrPanelLayout = new javax.swing.GroupLayout(patientNrPanel);
        patientNrPanel.setLayout(patientNrPanelLayout);
        patientNrPanelLayout.setHorizontalGroup(
                patientNrPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(patientNrPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(patientNrPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                .addComponent(autoNumberCB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(allPatientsVisibleCB)
                .addComponent(powiadomienieCheckbox, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(85, Short.MAX_VALUE))
        );
        // The gap before the last checkbox can stretch up to Short.MAX_VALUE, so extra height goes
        // between the second and third checkbox rather than below them.
        patientNrPanelLayout.setVerticalGroup(
                patientNrPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(patientNrPanelLayout.createSequentialGroup()
                .addComponent(autoNumberCB, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(allPatientsVisibleCB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(powiadomienieCheckbox))
        );

        visitsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Wizyty"));
        // The component name set here differs from the field name, so any lookup by component name
        // must use this string; the same holds for the schedule panel and its checkboxes below.
        visitsPanel.setName("jPanel1"); // NOI18N

        histVisitsCB.setText("Możliwość dodawania wizyt historycznych");
        histVisitsCB.setName("histVisitsCB"); // NOI18N

        showDoctorsNamesCB.setText("Wyświetlaj kto przyjmował pacjenta");
        showDoctorsNamesCB.setName("showDoctorsNamesCB"); // NOI18N

        javax.swing.GroupLayout visitsPanelLayout = new javax.swing.GroupLayout(visitsPanel);
        visitsPanel.setLayout(visitsPanelLayout);
        visitsPanelLayout.setHorizontalGroup(
                visitsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(visitsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(visitsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                .addComponent(showDoctorsNamesCB, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(histVisitsCB, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(179, Short.MAX_VALUE))
        );
        visitsPanelLayout.setVerticalGroup(
                visitsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(visitsPanelLayout.createSequentialGroup()
                .addComponent(histVisitsCB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(showDoctorsNamesCB)
                .addContainerGap())
        );

        defaultRemindPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Domyślny czas przypomnienia"));
        defaultRemindPanel.setName("defaultRemindPanel"); // NOI18N

        intervalTypeCB.setName("intervalTypeCB"); // NOI18N

        // Two columns size the field for a two-digit count, the same length that loadCurrent
        // passes to the document filter.
        notifyOldTimeTE.setColumns(2);
        notifyOldTimeTE.setName("notifyOldTimeTE"); // NOI18N

        remindAfterLabel.setText("Przypomnij po");
        remindAfterLabel.setName("jLabel1"); // NOI18N

        javax.swing.GroupLayout defaultRemindPanelLayout = new javax.swing.GroupLayout(defaultRemindPanel);
        defaultRemindPanel.setLayout(defaultRemindPanelLayout);
        // Label, number field and unit combo sit in one row; the combo prefers 128 pixels but may
        // grow, and the fixed 167-pixel gap after it keeps the row from reaching the right border.
        defaultRemindPanelLayout.setHorizontalGroup(
                defaultRemindPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(defaultRemindPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(remindAfterLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(notifyOldTimeTE, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(intervalTypeCB, 0, 128, Short.MAX_VALUE)
                .addGap(167, 167, 167))
        );
        // A BASELINE group puts the text of the label, field and combo on one line.
        defaultRemindPanelLayout.setVerticalGroup(
                defaultRemindPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(defaultRemindPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(remindAfterLabel)
                .addComponent(notifyOldTimeTE, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(intervalTypeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        scheduleCalendarPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Terminarz"));
        scheduleCalendarPanel.setName("jPanel2"); // NOI18N

        hideMonthCalendarCB.setText("Nie wyświetlaj terminarza miesięcznego");
        hideMonthCalendarCB.setName("jCheckBox1"); // NOI18N

        showPatientNameInWeekCB.setText("Pokaż imię i nazwisko pacjenta w widoku tygodniowym");
        showPatientNameInWeekCB.setName("jCheckBox2"); // NOI18N

        javax.swing.GroupLayout scheduleCalendarPanelLayout = new javax.swing.GroupLayout(scheduleCalendarPanel);
        scheduleCalendarPanel.setLayout(scheduleCalendarPanelLayout);
        scheduleCalendarPanelLayout.setHorizontalGroup(
                scheduleCalendarPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(scheduleCalendarPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(scheduleCalendarPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(hideMonthCalendarCB)
                .addComponent(showPatientNameInWeekCB))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        scheduleCalendarPanelLayout.setVerticalGroup(
                scheduleCalendarPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(scheduleCalendarPanelLayout.createSequentialGroup()
                .addComponent(hideMonthCalendarCB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 2, Short.MAX_VALUE)
                .addComponent(showPatientNameInWeekCB)
                .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The four section panels share one column and each may stretch to the full width, so all
        // of them have the same left and right edges.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(patientNrPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(defaultRemindPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(visitsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(scheduleCalendarPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Top to bottom the order is patients, visits, reminder, schedule, each at its preferred
        // height; only the bottom gap, at least 41 pixels, grows when the card is taller than
        // needed.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(patientNrPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(visitsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(defaultRemindPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(scheduleCalendarPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(41, Short.MAX_VALUE))
        );

        defaultRemindPanel.getAccessibleContext().setAccessibleName("aaaaaaaa");
    }// </editor-fold>
    //GEN-END:initComponents

    /**
     * Sprawdza czy wartości okresu powiadomień to max 12
     * jeśli są wybrane miesiące.
     *
     * @return true jeśli dane są poprawne.
     */
    @Override
    public boolean doValidate(boolean showDialog) {
	// Text that does not parse fails for either unit. Text that parses always passes for weeks,
	// and for months passes only up to 12. For example, "15" with months selected shows the error
	// dialog and returns false, while "15" with weeks returns true.
	try {
	    // Index 0 is months, as fixed by the addItem order in loadCurrent. The field is parsed for
	    // weeks too, since saveOptions reads it; only months have a maximum.
	    int time = Integer.parseInt(notifyOldTimeTE.getText());
	    // Any index other than 0 skips the range check, including -1, which the combo reports when
	    // nothing is selected.
	    if (intervalTypeCB.getSelectedIndex() != 0) {
		return true; // tygodnie nie sa sprawdzane
	    } else if (time > 12) {
		// The dialog is parented to this panel, so it is placed over the card and blocks it until
		// the user dismisses it.
		JOptionPane.showMessageDialog(this, "Maksymalna wartość dla czasu przypomnień to 99 tygodni lub 12 miesięcy",
			"Błąd", JOptionPane.ERROR_MESSAGE);
		return false;
	    } else {
		return true;
	    }
	} catch (NumberFormatException ne) { // zly format pola
	    // Reached for an empty field, text that is not a number, or a number outside int range,
	    // since Integer.parseInt throws NumberFormatException in each case.
	    JOptionPane.showMessageDialog(this, "Nieprawidłowa wartość w sekcji\n" + "\"Domyślny czas przypomnienia\" w polu \"przypomnij po\". \n\n"
		    + "Należy podać liczbę.", "Błąd", JOptionPane.ERROR_MESSAGE);
	    return false;
	}
    }

    /**
     * Zapisuje aktualne ustawienia
     */
    @Override
    public void saveOptions() {
	// Each option is written through its own getSysOptions() call. The checkbox options copy
	// selected states directly. The reminder field is then parsed without a catch, so a
	// non-numeric value would throw NumberFormatException out of this method; that is why
	// doValidate must have returned true first.
	ZabusControler.getSysOptions().setAutoCompletePatientNr(autoNumberCB.isSelected());
	ZabusControler.getSysOptions().setShowOldPatientReminder(powiadomienieCheckbox.isSelected());
	ZabusControler.getSysOptions().setAllPatientsVisible(allPatientsVisibleCB.isSelected());
	ZabusControler.getSysOptions().setHistoricVisits(histVisitsCB.isSelected());
	ZabusControler.getSysOptions().setShowDoctorsVisits(showDoctorsNamesCB.isSelected());
	// defaultRemindPanel
	ZabusControler.getSysOptions().setDefaultReminderTime(Integer.parseInt(notifyOldTimeTE.getText()));
	// The period is stored as the raw combo index, 0 for months and 1 for weeks, so reordering the
	// items in loadCurrent would change what stored values mean.
	ZabusControler.getSysOptions().setDefaultReminderPeriod(intervalTypeCB.getSelectedIndex());
	// scheduleCalendarPanel
	ZabusControler.getSysOptions().setShowMonthCalendar(hideMonthCalendarCB.isSelected());
	// Written last, so if the earlier parse throws, this option and the month-calendar option keep
	// their old values.
	ZabusControler.getSysOptions().setShowPatientInWeek(showPatientNameInWeekCB.isSelected());
    }

    /**
     * Loads current settings for this card
     */
    private void loadCurrent() {
	// Mirrors each option into its widget, the reverse of saveOptions; every option saved there
	// needs a matching line here so that reopening the card shows the saved state.
	autoNumberCB.setSelected(ZabusControler.getSysOptions().getAutoCompletePatientNr());
	powiadomienieCheckbox.setSelected(ZabusControler.getSysOptions().getShowOldPatientReminder());
	allPatientsVisibleCB.setSelected(ZabusControler.getSysOptions().isAllPatientsVisible());
	histVisitsCB.setSelected(ZabusControler.getSysOptions().getHistoricVisits());
	showDoctorsNamesCB.setSelected(ZabusControler.getSysOptions().getShowDoctorsVisits());
	// defaultRemindPanel
	notifyOldTimeTE.setText(ZabusControler.getSysOptions().getDefaultReminderTime() + "");
	// The order in which the items are added sets the meaning of the stored period codes. Because
	// loadCurrent runs only from the constructor, the items are added once and never duplicated.
	intervalTypeCB.addItem("Miesiącach");
	intervalTypeCB.addItem("Tygodniach");
	// Must follow the addItem calls, because JComboBox.setSelectedIndex throws
	// IllegalArgumentException for any index from size upward or below -1, so a stored period
	// other than 0 or 1 would make construction fail. The document filter installed next comes
	// after setText, so it limits only later edits and not the loaded value.
	intervalTypeCB.setSelectedIndex(ZabusControler.getSysOptions().getDefaultReminderPeriod());
	((AbstractDocument) notifyOldTimeTE.getDocument()).setDocumentFilter(new DocumentUtils.OnlyNumbersLengthFilter(2));

	// scheduleCalendarPanel
	hideMonthCalendarCB.setSelected(ZabusControler.getSysOptions().getShowMonthCalendar());
	// Last of the mirrored options; like the others it reflects the stored value only when the
	// card is built, not later changes to the options object.
	showPatientNameInWeekCB.setSelected(ZabusControler.getSysOptions().getShowPatinetInWeek());
    }
}
