package caltaren.zabus.reminder.util;

import caltaren.zabus.dao.Database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fills a reminder template from a visit row: %IMIE%, %NAZWISKO%, %DATA% and %GODZINA%.
 */
public class ReminderUtil {

    public static String prepareMessage(String template, ResultSet rs) throws SQLException, ParseException {
        Object data = rs.getObject("data");
        // SQLite keeps the visit time as text, PostgreSQL as a timestamp.
        Date date = data instanceof Date ? (Date) data : Database.getTimestampFormat().parse(String.valueOf(data));
        return prepareMessage(template, rs.getString("firstname"), rs.getString("lastname"), date);
    }

    public static String prepareMessage(String template, String firstname, String lastname, Date date) {
        return template.replace("%IMIE%", String.valueOf(firstname))
                .replace("%NAZWISKO%", String.valueOf(lastname))
                .replace("%DATA%", new SimpleDateFormat("dd.MM.yyyy").format(date))
                .replace("%GODZINA%", new SimpleDateFormat("HH:mm").format(date));
    }
}
