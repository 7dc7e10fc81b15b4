/*
 * Replaces each of the nine Polish letters, lower and upper case, with its plain Latin letter in a
 * copy of the text.
 */
package caltaren.zabus.reminder.util;

/**
 * Turns Polish letters into plain ones, so that an SMS needs no special alphabet.
 */
public class StringConverter {

    /**
     * POLISH and PLAIN are matched by position, so both must keep the same length and order; ź and
     * ż both map to z.
     */
    private static final String POLISH = "ąćęłńóśźżĄĆĘŁŃÓŚŹŻ";
    private static final String PLAIN = "acelnoszzACELNOSZZ";
    private static StringConverter instance = null;

    public static StringConverter getInstance() {
        if (instance == null) {
            instance = new StringConverter();
        }
        return instance;
    }

    public String convert(String text) {
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < sb.length(); i++) {
            // indexOf gives -1 for any character not in POLISH, so digits, spaces and other
            // letters stay as they are.
            int k = POLISH.indexOf(sb.charAt(i));
            if (k >= 0) {
                sb.setCharAt(i, PLAIN.charAt(k));
            }
        }
        return sb.toString();
    }
}
