/*
 * Stand-in for org.netbeans.spi.wizard.Wizard of the Swing "Wizard" library
 * (org.netbeans.spi.wizard, CDDL), which is not in Maven Central. Only the members the program calls,
 * plus show(), which in the library hands the wizard to its displayer.
 */
package org.netbeans.spi.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A sequence of pages shown in a modal dialog with Next/Finish and Cancel.
 */
public final class Wizard {

    private final WizardPage[] pages;
    private final String[] titles;
    private final Map settings = new HashMap();

    Wizard(WizardPage[] pages, String[] titles) {
        this.pages = pages;
        this.titles = titles;
    }

    /**
     * Shows the wizard in a modal dialog. Next (Finish on the last page) asks the page's allowNext
     * and moves on only on PROCEED; a problem set by the page is shown in red at the top.
     *
     * @return the settings map when finished, null when cancelled
     */
    public Object show() {
        final JDialog dialog = new JDialog((java.awt.Frame) null, true);
        final JLabel title = new JLabel();
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        final JLabel problem = new JLabel(" ");
        problem.setForeground(Color.RED);
        JPanel top = new JPanel(new BorderLayout());
        top.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        top.add(title, BorderLayout.NORTH);
        top.add(problem, BorderLayout.SOUTH);

        final CardLayout cards = new CardLayout();
        final JPanel center = new JPanel(cards);
        for (int i = 0; i < pages.length; i++) {
            final WizardPage page = pages[i];
            center.add(page, String.valueOf(i));
            page.problemListener = new Runnable() {
                @Override
                public void run() {
                    problem.setText(page.getProblem() == null ? " " : page.getProblem());
                }
            };
        }

        final JButton next = new JButton();
        JButton cancel = new JButton("Anuluj");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(next);
        buttons.add(cancel);

        final int[] current = {0};
        final boolean[] finished = {false};
        final Runnable showCurrent = new Runnable() {
            @Override
            public void run() {
                cards.show(center, String.valueOf(current[0]));
                title.setText(titles[current[0]]);
                dialog.setTitle(titles[current[0]]);
                problem.setText(" ");
                next.setText(current[0] == pages.length - 1 ? "Zakończ" : "Dalej >");
            }
        };
        next.addActionListener(e -> {
            WizardPage page = pages[current[0]];
            page.setProblem(null);
            if (page.allowNext(titles[current[0]], settings, this) != WizardPanelNavResult.PROCEED) {
                return;
            }
            if (current[0] == pages.length - 1) {
                finished[0] = true;
                dialog.dispose();
            } else {
                current[0]++;
                showCurrent.run();
            }
        });
        cancel.addActionListener(e -> dialog.dispose());

        dialog.getContentPane().add(top, BorderLayout.NORTH);
        dialog.getContentPane().add(center, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        showCurrent.run();
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        return finished[0] ? settings : null;
    }
}
