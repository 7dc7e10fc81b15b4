package caltaren.zabus.view.options;

import caltaren.zabus.view.utils.OptionsCard;
import caltaren.zabus.view.zabusView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

/**
 * Okno opcji: zakładki OptionsCard; OK sprawdza wszystkie zakładki i, gdy są poprawne, zapisuje ich ustawienia.
 */
public class OptionsDialog extends JDialog {

    private final OptionsCard[] cards = {new OptionsOtherPanel()};
    private boolean saved = false;

    public OptionsDialog(Frame parent) {
        super(parent, "Opcje", true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Inne", (Component) cards[0]);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> ok());
        JButton cancelButton = new JButton("Anuluj");
        cancelButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Zapisuje ustawienia wszystkich zakładek i zamyka okno, jeśli każda jest poprawna.
     *
     * @return true jeśli zapisano
     */
    boolean ok() {
        for (OptionsCard card : cards) {
            if (!card.doValidate(true)) {
                return false;
            }
        }
        for (OptionsCard card : cards) {
            card.saveOptions();
        }
        saved = true;
        dispose();
        return true;
    }

    /**
     * Pokazuje opcje; po zapisie okno główne pokazuje pacjentów i wizyty według nowych ustawień.
     */
    public static void showOptions(zabusView view) {
        OptionsDialog dialog = new OptionsDialog(view);
        dialog.setVisible(true);
        if (dialog.saved) {
            view.reloadPatients();
            view.reloadDay();
        }
    }
}
