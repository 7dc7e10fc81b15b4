/*
 * Warns that patients similar to the one being added already exist, lists them in a table, and
 * records whether the user still wants to add the new one. The caller fills the table with
 * setPatients, shows the dialog, and reads getResult after it closes. Both buttons go through
 * close, which stores the choice before disposing.
 */
package caltaren.zabus.view;

import caltaren.zabus.dao.Patient;
import caltaren.zabus.view.utils.SimpleRecordsTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Lists the patients whose data look like the one being added and asks whether to add it anyway.
 * Read getResult once the dialog is closed: closing the window counts as no.
 */
public class ExistingPatientsDialog extends JDialog {

    public static final int RESULT_NO = 0;
    public static final int RESULT_YES = 1;

    private final ResourceBundle bundle = ResourceBundle.getBundle("caltaren/zabus/internationalization/AddEditPatientDialogBundle",
            JComponent.getDefaultLocale());
    private final SimpleRecordsTableModel model;
    /**
     * Defaults to no, so a window closed without pressing either button reads as no.
     */
    private int result = RESULT_NO;

    public ExistingPatientsDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(bundle.getString("existing.title"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Starts empty; the column names come from the bundle, split on ';'.
        model = new SimpleRecordsTableModel(new Patient[0], bundle.getString("existing.columns").split(";"));

        JLabel text = new JLabel(bundle.getString("existing.text"));
        text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JButton jbYes = new JButton(bundle.getString("existing.yes"));
        jbYes.addActionListener(e -> close(RESULT_YES));
        JButton jbNo = new JButton(bundle.getString("existing.no"));
        jbNo.addActionListener(e -> close(RESULT_NO));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(jbYes);
        buttons.add(jbNo);
        // No is the default button, so pressing Enter declines to add the patient.
        getRootPane().setDefaultButton(jbNo);

        getContentPane().add(text, BorderLayout.PAGE_START);
        getContentPane().add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.PAGE_END);
        setPreferredSize(new Dimension(700, 300));
        pack();
    }

    public void setPatients(Patient[] patients) {
        model.setContent(patients);
    }

    /**
     * @return RESULT_YES when the user chose to add the patient, RESULT_NO otherwise
     */
    public int getResult() {
        return result;
    }

    private void close(int result) {
        // The result is set before dispose, so it is already in place when a modal setVisible call
        // in the caller returns.
        this.result = result;
        dispose();
    }
}
