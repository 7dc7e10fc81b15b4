package caltaren.zabus.constant;

import java.awt.Color;

/**
 * Stałe programu.
 */
public class ZabusConstant {

    /**
     * Kolor nowego użytkownika w grafiku wizyt.
     */
    public static final int DEFAULT_TIMETABLE_COLOR = Color.YELLOW.getRGB();
    /**
     * Czy nowy użytkownik może zapamiętać hasło przy logowaniu.
     */
    public static final boolean DEFAULT_PASSWORD_REMEMBER = true;
}
