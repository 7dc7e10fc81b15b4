/*
 * Dialog in which the logged-in user changes their own password, using three fields: current, new
 * and repeated new. zmien checks the inputs in a fixed order and reports only the first failure,
 * leaving the dialog open. When every check passes, it asks UserController to store the new
 * password, then updates the in-memory CurrentUser to the SHA-1 hex digest with the hash flag set,
 * and closes. The window's close control is ignored, and the cancel button can be disabled through
 * the constructor, so the caller can force a change before continuing.
 */
package caltaren.zabus.view;

import caltaren.zabus.dao.UserController;
import caltaren.zabus.security.auth.CurrentUser;
import caltaren.zabus.view.options.OptionsManageUsersDialog;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * okno do zmiany hasła
 *
 */
public class ChangePass extends javax.swing.JDialog {

    /**
     * Loaded with no explicit locale, so Locale.getDefault() picks the translation; it supplies
     * every validation message and the error title.
     */
    private static final ResourceBundle manageUserBundle = ResourceBundle.getBundle("caltaren/zabus/internationalization/ManageUserBundle");

    /**
     * Creates new form ChangePass
     */
    public ChangePass(java.awt.Frame parent, boolean modal, boolean can_close) {
        super(parent, modal);
        initComponents();
        // When can_close is false the cancel button is disabled. Because the window ignores its
        // close control, the only way out is then to pass every check in zmien.
        jButton1.setEnabled(can_close);
    }

    /**
     * do zmiany hasła po zalogowaniu
     */
    private void zmien() {
        // All three inputs are trimmed. Leading and trailing spaces are ignored both when
        // comparing and in the password that is saved, and an input made only of spaces counts as
        // empty.
        String pass = new String(jPasswordField1.getPassword()).trim();
        String newPass = new String(jPasswordField2.getPassword()).trim();
        String newPassSecond = new String(jPasswordField3.getPassword()).trim();

        String errMsg = null;// Korzystamy tylko z tej zmiennej która jeśli będzie inna niż null wypluje błąd
        // The checks run top to bottom and the chain stops at the first failure: current password
        // present and correct, new password present, repeat present and equal, strength rule, not
        // equal to the login, not equal to the current password.
        if(pass.isEmpty()) {
            errMsg = manageUserBundle.getString("no_firstpass_err");
        } else if((CurrentUser.getCurrentUser().isHash()) &&  (!DigestUtils.shaHex(pass).equals(CurrentUser.getCurrentUser().getPassword()))) {
            errMsg = manageUserBundle.getString("pass_invalid_err");
        } else if((!CurrentUser.getCurrentUser().isHash()) && (!pass.equals(CurrentUser.getCurrentUser().getPassword()))) {
            errMsg = manageUserBundle.getString("pass_invalid_err");
        } else if(newPass.isEmpty()) {
            errMsg = manageUserBundle.getString("no_new_pass");
        } else if(newPassSecond.isEmpty()) {
            errMsg = manageUserBundle.getString("no_second_new_pass");
        } else if(!newPass.equals(newPassSecond)) {
            errMsg = manageUserBundle.getString("second_pass_invalid");
        } else if(!sprHaslo(newPass)) {
            errMsg = manageUserBundle.getString("no_pass_valid");
        } else if(newPass.equals(CurrentUser.getCurrentUser().getLogin())) {
            errMsg = manageUserBundle.getString("no_pass_login");
        } else if(newPass.equals(pass)) {
            errMsg = manageUserBundle.getString("no_pass_2");
        }

        // Ujednolicony wypluwacz błędów
        if(errMsg != null) {
            JOptionPane.showMessageDialog(this, errMsg, manageUserBundle.getString("title"), JOptionPane.ERROR_MESSAGE);
        } else
        {   try {
                // On success the in-memory user is switched to the hashed form. A second change in
                // the same session then checks the current password through the hash branch above.
                if(UserController.getInstance().updatePass(CurrentUser.getCurrentUser().getID(), newPass)) {
                    JOptionPane.showMessageDialog(this, "Hasło zmienione!", "Informacja", JOptionPane.INFORMATION_MESSAGE);
                    CurrentUser.getCurrentUser().setPassword(DigestUtils.shaHex(newPass));
                    CurrentUser.getCurrentUser().setHash(true);
                } else {
                    JOptionPane.showMessageDialog(this, "Błąd zmieny hasła", manageUserBundle.getString("title"), JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception ex) {
                // The exception is logged and the method falls through to the close below.
                Logger.getLogger(OptionsManageUsersDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Runs whether updatePass returned true, returned false or threw, so the dialog closes
            // once the checks have passed, whatever the update result.
            this.setVisible(false);
            this.dispose();
        }
    }


    /**
     * Returns true only if all four rules hold: at least 8 characters, at least one uppercase
     * letter, at least one digit, and at least one of the twelve symbols ! @ # $ % ^ & * ( ) { }.
     * Each rule is tested only when the previous one passed. For example, "Haslo123" fails on the
     * missing symbol, while "Haslo12!" passes.
     */
    private boolean sprHaslo(String in) {
        boolean out = false;
        char[] tab = in.toCharArray();
        // The length counts Java chars, so a character outside the Basic Multilingual Plane counts
        // as two.
        if (tab.length >= 8) {
            out = true;
        }
        if (out) {
            out = false;
            for (int i = 0; i < tab.length; i++) {
                // Character.isUpperCase and isDigit follow Unicode, so non-ASCII uppercase letters
                // and digits also satisfy these rules; other punctuation such as '-' or '_' does
                // not count as a symbol.
                if (Character.isUpperCase(tab[i])) {
                    out = true;
                }
            }
        }
        if (out) {
            out = false;
            for (int i = 0; i < tab.length; i++) {
                if (Character.isDigit(tab[i])) {
                    out = true;
                }
            }
        }
        if (out) {
            out = false;
            for (int i = 0; i < tab.length; i++) {
                if (tab[i] == '!' || tab[i] == '@' || tab[i] == '#'
                        || tab[i] == '$' || tab[i] == '%' || tab[i] == '^'
                        || tab[i] == '&' || tab[i] == '*' || tab[i] == '('
                        || tab[i] == ')' || tab[i] == '{' || tab[i] == '}') {
                    out = true;
                }
            }
        }
        return out;
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jPasswordField1 = new javax.swing.JPasswordField();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jPasswordField2 = new javax.swing.JPasswordField();
        jPasswordField3 = new javax.swing.JPasswordField();
        jSeparator1 = new javax.swing.JSeparator();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();

        // The window's close control does nothing; only the two buttons can end the dialog, and
        // that matters when the cancel button is disabled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Zmiana hasła");

        jLabel1.setText("Aktualne hasło:");

        jLabel2.setText("Nowe hasło:");

        jLabel3.setText("Powtórz nowe hasło:");

        jButton1.setText("Anuluj");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setText("Zmień hasło");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator1, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabel3)
                            .addComponent(jLabel2)
                            .addComponent(jLabel1))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(0, 1, Short.MAX_VALUE)
                                .addComponent(jPasswordField1, javax.swing.GroupLayout.PREFERRED_SIZE, 366, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(jPasswordField2)
                            .addComponent(jPasswordField3)))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButton2)
                        .addGap(18, 18, 18)
                        .addComponent(jButton1)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jPasswordField1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jPasswordField2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(jPasswordField3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1)
                    .addComponent(jButton2))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Cancel leaves the password untouched and releases the dialog.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        this.setVisible(false);
        this.dispose();
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        // The fields keep their content after a failed check, so the user can correct them and
        // press again.
        zmien();
    }//GEN-LAST:event_jButton2ActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    /**
     * zmien reads this field as the current password, jPasswordField2 as the new one and
     * jPasswordField3 as the repeat.
     */
    private javax.swing.JPasswordField jPasswordField1;
    private javax.swing.JPasswordField jPasswordField2;
    private javax.swing.JPasswordField jPasswordField3;
    private javax.swing.JSeparator jSeparator1;
    // End of variables declaration//GEN-END:variables
}
