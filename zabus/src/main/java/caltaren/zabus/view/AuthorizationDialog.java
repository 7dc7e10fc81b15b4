/*
 * Lists the people one patient has authorized in a read-only, single-selection table, and lets the
 * user add one (first name, last name and a type from a combo box) or remove the selected one.
 * Labels, column names and type choices come from the AddEditPatientDialogBundle resource bundle;
 * columns and types are split on ';'. setAuthorization must be called before add or remove, since
 * both use the patient field and removal indexes the authorizations list. After each successful
 * store through AuthorizationController, changed re-reads the list and tells the owning
 * AddEditPatientDialog2 to refresh.
 */
package caltaren.zabus.view;

import caltaren.zabus.dao.Authorization;
import caltaren.zabus.dao.AuthorizationController;
import caltaren.zabus.dao.Patient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * A patient's authorizations (people the patient authorized): lists them, adds and removes them.
 * Each change is stored at once, written to the patient's history as type "authorization" and
 * handed back to the patient dialog through setPatientAuthorization.
 */
public class AuthorizationDialog extends JDialog {


    private final ResourceBundle bundle = ResourceBundle.getBundle("caltaren/zabus/internationalization/AddEditPatientDialogBundle",
            JComponent.getDefaultLocale());
    private final AuthorizationController authCtrl = AuthorizationController.getInstance();
    private final AddEditPatientDialog2 owner;
    private final DefaultTableModel model;
    private final JTable table;
    private final JTextField jtfName = new JTextField(12);
    private final JTextField jtfLastName = new JTextField(12);
    private final JComboBox<String> jcbType;
    private Patient patient;
    /**
     * Rows of the table, in table order.
     */
    private List<Authorization> authorizations;

    public AuthorizationDialog(Frame parent, boolean modal, AddEditPatientDialog2 owner) {
        super(parent, modal);
        this.owner = owner;
        setTitle(bundle.getString("auth.title"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Cells are never editable because the table only displays data; rows are rebuilt from the
        // controller after every change.
        model = new DefaultTableModel(bundle.getString("auth.columns").split(";"), 0) {

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(model);
        // Single selection lets removeAuthorization act on exactly the one row that getSelectedRow
        // returns.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        jcbType = new JComboBox<String>(bundle.getString("auth.types").split(";"));
        JButton jbAdd = new JButton(bundle.getString("auth.add"));
        jbAdd.addActionListener(e -> addAuthorization());
        JButton jbRemove = new JButton(bundle.getString("auth.remove"));
        jbRemove.addActionListener(e -> removeAuthorization());
        JButton jbClose = new JButton(bundle.getString("auth.close"));
        jbClose.addActionListener(e -> dispose());

        JPanel form = new JPanel(new FlowLayout(FlowLayout.LEFT));
        form.add(new JLabel(bundle.getString("label.name")));
        form.add(jtfName);
        form.add(new JLabel(bundle.getString("label.lastname")));
        form.add(jtfLastName);
        form.add(new JLabel(bundle.getString("label.type")));
        form.add(jcbType);
        form.add(jbAdd);
        JPanel legend = new JPanel(new FlowLayout(FlowLayout.LEFT));
        legend.add(new JLabel(bundle.getString("auth.types.legend")));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(jbRemove);
        buttons.add(jbClose);
        JPanel south = new JPanel();
        south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
        south.add(form);
        south.add(legend);
        south.add(buttons);

        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.PAGE_END);
        setPreferredSize(new Dimension(700, 350));
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Shows the authorizations of the given patient.
     */
    public void setAuthorization(Patient patient) {
        this.patient = patient;
        authorizations = authCtrl.getAuthorizationsForPatient(patient);
        // Old rows are cleared first; otherwise each refresh would append duplicates.
        model.setRowCount(0);
        // Rows are added in list order and the table has no sorter, so table row i is
        // authorizations.get(i).
        for (Authorization auth : authorizations) {
            model.addRow(new Object[]{auth.getImie(), auth.getNazwisko(), auth.getTyp()});
        }
    }

    private void addAuthorization() {
        String name = jtfName.getText().trim();
        String lastName = jtfLastName.getText().trim();
        // Both values are trimmed first, so a name of only spaces becomes empty and is refused
        // with a warning.
        if (name.isEmpty() || lastName.isEmpty()) {
            JOptionPane.showMessageDialog(this, bundle.getString("auth.empty"), getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        Authorization auth = new Authorization();
        auth.setImie(name);
        auth.setNazwisko(lastName);
        // The type stored is the combo box text exactly as shown.
        auth.setTyp((String) jcbType.getSelectedItem());
        auth.setPatientId(patient.getID());
        try {
            authCtrl.addAuthorization(auth);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The fields are cleared only after the store succeeded.
        jtfName.setText("");
        jtfLastName.setText("");
        changed();
    }

    private void removeAuthorization() {
        int row = table.getSelectedRow();
        if (row < 0) {
            // With no row selected the button silently does nothing.
            return;
        }
        // Direct indexing works only because the table is unsorted and mirrors the list order.
        Authorization auth = authorizations.get(row);
        try {
            authCtrl.removeAuthorization(auth);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        changed();
    }

    private void changed() {
        // Re-reading from the controller, rather than editing the list in place, keeps the table
        // equal to what is stored.
        setAuthorization(patient);
        owner.setPatientAuthorization(patient);
    }
}
