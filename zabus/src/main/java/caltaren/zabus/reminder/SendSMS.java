package caltaren.zabus.reminder;

import caltaren.zabus.persistence.SysOptions;
import caltaren.zabus.reminder.util.ReminderUtil;
import caltaren.zabus.reminder.util.StringConverter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * Client of the SMS gateway (its address is a setting): sends a message, or asks the gateway to drop
 * the messages it holds for a visit.
 */
public class SendSMS {

    private static SendSMS instance = null;
    /** Template of the visit reminder, filled by ReminderUtil. */
    String notifyMsg;

    public static SendSMS getInstance() {
        if (instance == null) {
            instance = new SendSMS();
        }
        instance.notifyMsg = SysOptions.getInstance().getSmsNotifyText();
        return instance;
    }

    /**
     * @return true inside the sending hours of the settings
     */
    public boolean checkSendHours() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        SysOptions o = SysOptions.getInstance();
        return hour >= o.getSmsSendHourFrom() && hour < o.getSmsSendHourTo();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String call(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(SysOptions.getInstance().getSmsGatewayUrl() + path).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } finally {
            c.disconnect();
        }
    }

    /**
     * @return true when the gateway took the message
     */
    public boolean sendSMS(String phone, String message) throws IOException {
        return "OK".equals(call("/send?phone=" + enc(phone) + "&text=" + enc(message)));
    }

    /**
     * @return true when the gateway held messages of that visit and dropped them
     */
    public boolean removeDirectSMSReminder(long appointmentId) throws IOException {
        return !"0".equals(call("/remove?id=" + appointmentId));
    }

    /**
     * The gateway link that sends the reminder of a visit.
     */
    public String getNotifySmsSendLink(String firstname, String lastname, String phone, Date date) {
        String text = ReminderUtil.prepareMessage(notifyMsg, firstname, lastname, date);
        return SysOptions.getInstance().getSmsGatewayUrl() + "/send?phone=" + enc(phone)
                + "&text=" + enc(StringConverter.getInstance().convert(text));
    }
}
