package caltaren.zabus.view.utils;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Document listener with one callback for every kind of change: insert, remove and attribute
 * change all call onChange.
 */
public abstract class SimpleDocumentListener implements DocumentListener {

    public abstract void onChange(DocumentEvent e);

    @Override
    public void insertUpdate(DocumentEvent e) {
        onChange(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        onChange(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        onChange(e);
    }
}
