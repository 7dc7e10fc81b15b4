/*
 * Stand-in for org.netbeans.spi.wizard.WizardPage of the Swing "Wizard" library
 * (org.netbeans.spi.wizard, CDDL), which is not in Maven Central. Only the members the program calls,
 * plus createWizard(Class[]) to build a wizard the way the library does.
 */
package org.netbeans.spi.wizard;

import java.util.Map;

import javax.swing.JPanel;

/**
 * One step of a wizard.
 */
public class WizardPage extends JPanel {

    private String problem;
    Runnable problemListener;

    protected WizardPage() {
    }

    /**
     * Shows a message at the top of the wizard (null clears it).
     */
    protected final void setProblem(String problem) {
        this.problem = problem;
        if (problemListener != null) {
            problemListener.run();
        }
    }

    String getProblem() {
        return problem;
    }

    /**
     * Called when the user presses Next (or Finish on the last page).
     */
    public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    /**
     * Builds a wizard from page classes. Each class needs a public no-argument constructor; its
     * public static String getDescription(), when present, gives the step title.
     */
    public static Wizard createWizard(Class[] wizardPageClasses) {
        WizardPage[] pages = new WizardPage[wizardPageClasses.length];
        String[] titles = new String[wizardPageClasses.length];
        for (int i = 0; i < wizardPageClasses.length; i++) {
            try {
                pages[i] = (WizardPage) wizardPageClasses[i].getConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException(wizardPageClasses[i].getName(), ex);
            }
            try {
                titles[i] = (String) wizardPageClasses[i].getMethod("getDescription").invoke(null);
            } catch (ReflectiveOperationException ex) {
                titles[i] = wizardPageClasses[i].getSimpleName();
            }
        }
        return new Wizard(pages, titles);
    }
}
