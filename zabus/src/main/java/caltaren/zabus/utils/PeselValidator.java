package caltaren.zabus.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Checks of the Polish personal number (PESEL): YYMMDDZZZXQ, eleven digits. The month carries
 * the century: +80 for 1800-1899, +0 for 1900-1999, +20 for 2000-2099, +40 for 2100-2199 and +60
 * for 2200-2299. X (index 9) is odd for men and even for women. Q is the check digit.
 */
public class PeselValidator {

    private static final int[] WEIGHTS = {1, 3, 7, 9, 1, 3, 7, 9, 1, 3};
    /**
     * Century of the birth year, indexed by the month field divided by 20.
     */
    private static final int[] CENTURIES = {1900, 2000, 2100, 2200, 1800};

    private PeselValidator() {
    }

    /**
     * @return true for eleven digits with a right check digit that encode an existing date
     */
    public static boolean isValid(String pesel) {
        if (pesel == null || !pesel.matches("\\d{11}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += WEIGHTS[i] * (pesel.charAt(i) - '0');
        }
        if ((10 - sum % 10) % 10 != pesel.charAt(10) - '0') {
            return false;
        }
        return getBirthDate(pesel) != null;
    }

    /**
     * @return the birth date the number encodes (midnight, local time), or null when its first six
     * digits are not a date
     */
    public static Date getBirthDate(String pesel) {
        int year = Integer.parseInt(pesel.substring(0, 2));
        int month = Integer.parseInt(pesel.substring(2, 4));
        int day = Integer.parseInt(pesel.substring(4, 6));

        Calendar cal = new GregorianCalendar();
        cal.clear();
        cal.setLenient(false);
        cal.set(CENTURIES[month / 20] + year, month % 20 - 1, day);
        try {
            return cal.getTime();
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
