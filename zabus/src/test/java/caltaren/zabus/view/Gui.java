package caltaren.zabus.view;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/**
 * Runs Swing code on the event thread and answers the message boxes it shows.
 */
public class Gui {

    public static <T> T edt(Callable<T> code) throws Exception {
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = code.call();
            } catch (Exception ex) {
                error[0] = ex;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        return (T) result[0];
    }

    /** A private field of a form. */
    public static <T> T field(Object form, String name) throws Exception {
        Field f = form.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(form);
    }

    /**
     * Starts the action on the event thread, answers the first message box with value, waits for the
     * action to end.
     *
     * @return the message shown
     */
    public static String answer(Runnable action, int value) throws Exception {
        SwingUtilities.invokeLater(action);
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    edt(() -> {
                        pane.setValue(value);
                        return null;
                    });
                    edt(() -> null);
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(20);
        }
        fail("no message shown");
        return null;
    }
}
