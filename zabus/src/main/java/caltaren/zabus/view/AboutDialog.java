package caltaren.zabus.view;

import caltaren.zabus.autoupdate.VersionChecker;
import caltaren.zabus.dao.Database;
import caltaren.zabus.persistence.SysOptions;
import caltaren.zabus.trial.TrialController;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.JXHyperlink;

public class AboutDialog extends JDialog {

    /**
     * Resolved with the Swing default locale; it supplies the title, the producer text and the
     * close caption, and getString throws MissingResourceException when a key is absent.
     */
    private final ResourceBundle mainViewBundle = ResourceBundle.getBundle("caltaren/zabus/internationalization/MainViewBundle", JComponent.getDefaultLocale());

    public AboutDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Must run after initComponents, because systemLabel and licenseLabel are null until it
        // creates them; the second pack then recomputes the size, since the first pack inside
        // initComponents measured the placeholder text.
        makeSystemLabel();
        makeLicenseLabel();
        pack();
    }

    /**
     * Builds the text as HTML so the JLabel honours the <br> tags and shows one fact per line; the
     * label lives inside jScrollPane1, so long paths or host names scroll rather than widen the
     * dialog.
     */
    private void makeSystemLabel() {
        Properties props = VersionChecker.getLocalVersionProperties();

        // The 50 is only the starting capacity; the builder grows as the Java, OS, program and
        // database lines are appended.
        StringBuilder sb = new StringBuilder(50);
        sb.append("<html>");

        //java info
        sb.append("JRE vendor: ").append(System.getProperty("java.vendor")).append("<br>")
                .append("JRE version: ").append(System.getProperty("java.version")).append("<br>")
                .append("OS name: ").append(System.getProperty("os.name")).append("<br>")
                .append("OS version: ").append(System.getProperty("os.version")).append("<br>")
                .append("OS arch: ").append(System.getProperty("os.arch"));

        //program info
        if (props.get("version") != null) {
            // The revision line appears only when the local version properties contain a "version"
            // key; the ID line is appended in every case.
            sb.append("<br><br>").append("Revision: ").append(props.get("version")).append("<br>");
        }
        sb.append("ID: ").append(SysOptions.getInstance().getRandomId());

        //db info
        if (Database.getInstance().isSQLite()) {
            sb.append("<br><br>").append("DB: SQLite (").append(Database.getInstance().getDbFile()).append(")");
            sb.append("<br>").append("DB version: ");
            sb.append(Database.getInstance().getDbVersion());
            sb.append("<br>").append("DB server: ").append("localhost");

        } else {
            sb.append("<br><br>").append("DB: PostgreSQL (").append(Database.getInstance().getDbName()).append(")");
            sb.append("<br>").append("DB version: ").append(Database.getInstance().getDbVersion());
            sb.append("<br>").append("DB server: ").append(Database.getInstance().getDbHost());
        }

        systemLabel.setText(sb.toString());
    }

    /**
     * Registered copies show the serial data and the update expiry date, and unregistered copies
     * show the trial days left. Both branches write one HTML string into licenseLabel.
     */
    private void makeLicenseLabel() {
        StringBuilder sb = new StringBuilder();
        SysOptions options = ZabusControler.getSysOptions();
        if (options.isRegisterDataAvailable()) {

            // The pattern gives a two-digit day, a two-digit month and a four-digit year, joined
            // by hyphens.
            DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            // A new VersionChecker is made on every call. When init() returns false, or the expiry
            // date is null, the same fallback text is written in place of a date.
            VersionChecker vc = new VersionChecker();
            sb.append("<html>Licencja dla: ").append("<b>").append(options.getSerialData()).append("</b><br>")
                    .append("Aktualizacja ważna do: ");
            if (vc.init()) {
                Date expireDate = vc.getLicenseExpireDate();
                if (expireDate != null) {
                    sb.append("<html><b>").append(df.format(expireDate)).append("</b><br>");
                } else {
                    sb.append("<html><b>brak danych</b><br>");
                }
            } else {
                sb.append("<html><b>brak danych</b><br>");
            }

        } else {
            // The day count comes straight from the TrialController singleton and is shown in
            // bold.
            sb.append("<html>Wersja demo, pozostało ").append("<b>").append(TrialController.getInstance().getDaysLeft()).append("</b> ").append("dni.");
        }
        licenseLabel.setText(sb.toString());

    }

    /**
     * Creates every component, sets the placeholder texts that makeSystemLabel and
     * makeLicenseLabel later overwrite, wires the three action listeners and lays everything out
     * with GroupLayout. The setName calls give each component a name that can be looked up at
     * runtime.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        producerLabel = new JLabel();
        wwHyperlink = new JXHyperlink();
        jSeparator1 = new JSeparator();
        closeButton = new JButton();
        wwwIncomdentJH = new JXHyperlink();
        jLabel1 = new JLabel();
        licenseLabel = new JLabel();
        jScrollPane1 = new JScrollPane();
        systemLabel = new JLabel();

        // DISPOSE_ON_CLOSE makes the window's own close control release the dialog, the same as
        // closeButtonActionPerformed.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(mainViewBundle.getString("menu_about")); // NOI18N

        producerLabel.setText(mainViewBundle.getString("about_text")); // NOI18N
        producerLabel.setName("producerLabel"); // NOI18N

        wwHyperlink.setText("www.producer.example"); // NOI18N
        wwHyperlink.setName("wwHyperlink"); // NOI18N
        wwHyperlink.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                wwHyperlinkActionPerformed(evt);
            }
        });

        jSeparator1.setName("jSeparator1"); // NOI18N

        closeButton.setText(mainViewBundle.getString("menu_close")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        wwwIncomdentJH.setText("www.product.example"); // NOI18N
        wwwIncomdentJH.setName("wwwIncomdentJH"); // NOI18N
        wwwIncomdentJH.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                wwwIncomdentJHActionPerformed(evt);
            }
        });

        jLabel1.setText("00-000 Przykładowo, ul. Przykładowa 1/1");
        jLabel1.setName("jLabel1"); // NOI18N

        licenseLabel.setText("jLabel2");
        licenseLabel.setName("licenseLabel"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        systemLabel.setText("jLabel2");
        systemLabel.setName("systemLabel"); // NOI18N
        // systemLabel is the scroll pane's viewport view, so the layout below adds only
        // jScrollPane1 and never the label itself.
        jScrollPane1.setViewportView(systemLabel);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, licenseLabel keeps a fixed preferred width of 282 and wwwIncomdentJH
        // beside it takes the remaining width. The separator, scroll pane and address label span
        // the full content width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                .addComponent(jSeparator1)
                .addComponent(jScrollPane1)
                .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(producerLabel)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(wwHyperlink, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createSequentialGroup()
                .addComponent(licenseLabel, GroupLayout.PREFERRED_SIZE, 282, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(wwwIncomdentJH, GroupLayout.DEFAULT_SIZE, 113, Short.MAX_VALUE))
                .addComponent(closeButton, Alignment.TRAILING))
                .addContainerGap())
                );
        // Vertically, the scroll pane is the only part allowed to grow, from 224 up to
        // Short.MAX_VALUE, so any extra height goes to the system details. The separator stays
        // fixed at 10.
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                .addComponent(wwHyperlink, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addComponent(producerLabel))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                .addComponent(wwwIncomdentJH, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addComponent(licenseLabel))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 224, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(closeButton)
                .addGap(22, 22, 22))
                );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void closeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        // Hiding first and then disposing releases the dialog's native window resources; the
        // instance is not meant to be shown again.
        this.setVisible(false);
        this.dispose();
    }//GEN-LAST:event_closeButtonActionPerformed

    private void wwHyperlinkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_wwHyperlinkActionPerformed
        // On platforms without Desktop support the click does nothing. URI syntax errors and
        // browser launch failures are both logged at SEVERE with no message text.
        if (Desktop.isDesktopSupported()) {
            Desktop desk = Desktop.getDesktop();
            try {
                desk.browse(new URI("https://" + wwHyperlink.getText()));
            } catch (IOException ex) {
                Logger.getLogger(AboutDialog.class.getName()).log(Level.SEVERE, null, ex);
            } catch (URISyntaxException ex) {
                Logger.getLogger(AboutDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }//GEN-LAST:event_wwHyperlinkActionPerformed

    private void wwwIncomdentJHActionPerformed(ActionEvent evt) {//GEN-FIRST:event_wwwIncomdentJHActionPerformed
        // Same flow as wwHyperlinkActionPerformed, but the target comes from wwwIncomdentJH's
        // text.
        if (Desktop.isDesktopSupported()) {
            Desktop desk = Desktop.getDesktop();
            try {
                desk.browse(new URI("https://" + wwwIncomdentJH.getText()));
            } catch (IOException ex) {
                Logger.getLogger(AboutDialog.class.getName()).log(Level.SEVERE, null, ex);
            } catch (URISyntaxException ex) {
                Logger.getLogger(AboutDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }//GEN-LAST:event_wwwIncomdentJHActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton closeButton;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    /**
     * Receives its final text from makeLicenseLabel, after the layout has been built.
     */
    private JLabel licenseLabel;
    private JLabel producerLabel;
    /**
     * Receives its final text from makeSystemLabel and is displayed through jScrollPane1.
     */
    private JLabel systemLabel;
    private JXHyperlink wwHyperlink;
    private JXHyperlink wwwIncomdentJH;
    // End of variables declaration//GEN-END:variables
}
