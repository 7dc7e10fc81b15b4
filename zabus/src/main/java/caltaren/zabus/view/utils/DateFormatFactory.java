package caltaren.zabus.view.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats for date input fields.
 */
public class DateFormatFactory {

    private DateFormatFactory() {
    }

    /**
     * The short date pattern of the locale with a four-digit year, e.g. "dd.MM.yyyy" for Polish
     * and "M/d/yyyy" for English: a short pattern's two-digit year cannot tell 1925 from 2025.
     */
    public static DateFormat getDateFormat(Locale locale) {
        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
        df.applyPattern(df.toPattern().replaceAll("y+", "yyyy"));
        return df;
    }
}
