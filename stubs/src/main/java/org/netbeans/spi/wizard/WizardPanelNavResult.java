/*
 * Stand-in for org.netbeans.spi.wizard.WizardPanelNavResult of the Swing "Wizard" library
 * (org.netbeans.spi.wizard, CDDL), which is not in Maven Central. Only the members the program calls.
 */
package org.netbeans.spi.wizard;

/**
 * Answer of a page when the user asks to leave it.
 */
public final class WizardPanelNavResult {

    /** The wizard may go on. */
    public static final WizardPanelNavResult PROCEED = new WizardPanelNavResult();
    /** The wizard stays on the page. */
    public static final WizardPanelNavResult REMAIN_ON_PAGE = new WizardPanelNavResult();

    private WizardPanelNavResult() {
    }
}
