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
        return template.replace("%IMIE%", String.valueOf(rs.getString("firstname")))
                .replace("%NAZWISKO%", String.valueOf(rs.getString("lastname")))
                .replace("%DATA%", new SimpleDateFormat("dd.MM.yyyy").format(date))
                .replace("%GODZINA%", new SimpleDateFormat("HH:mm").format(date));
    }
}
