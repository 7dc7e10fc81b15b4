package caltaren.zabus.reminder;

import caltaren.zabus.persistence.SysOptions;

import java.awt.Component;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Runs the SMS reminders of ReminderSMS: after login, then every getSmsRemindInterval minutes, and
 * from the menu. Errors show as notices of the main window.
 */
public class SmsReminders {

    private static Timer timer = null;

    /**
     * Sends the reminders of the visits from now to getSmsSendTime units of getSmsSendTimeUnit
     * ahead (by default the coming 24 hours). One run at a time, so no visit is sent twice.
     */
    public static synchronized void send() {
        SysOptions o = SysOptions.getInstance();
        Calendar until = Calendar.getInstance();
        until.add(o.getSmsSendTimeUnit(), o.getSmsSendTime());
        ReminderSMS.getInstance().sendRemindSMS(until.getTime());
    }

    /**
     * Starts the runs in the background, the first one at once.
     */
    public static void start() {
        if (timer == null) {
            timer = new Timer("sms-reminders", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    send();
                }
            }, 0, TimeUnit.MINUTES.toMillis(SysOptions.getInstance().getSmsRemindInterval()));
        }
    }

    /**
     * The menu's run: in the background, with a message when it is over.
     */
    public static void sendFromMenu(final Component parent) {
        SysOptions o = SysOptions.getInstance();
        if (!SendSMS.getInstance().checkSendHours()) {
            JOptionPane.showMessageDialog(parent, "Przypomnienia SMS wysyła się tylko w godzinach "
                    + o.getSmsSendHourFrom() + "–" + o.getSmsSendHourTo() + ".", "Przypomnienia SMS", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        new Thread(() -> {
            send();
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent,
                    "Wysyłanie przypomnień SMS zakończone. Błędy są na liście powiadomień.", "Przypomnienia SMS",
                    JOptionPane.INFORMATION_MESSAGE));
        }, "sms-reminders-menu").start();
    }
}
