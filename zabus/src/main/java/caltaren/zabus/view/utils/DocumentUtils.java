/*
 * Document filters that cap how long a text field can get. LengthFilter sends insertString through
 * replace, so every kind of edit is checked in a single place. Subclasses can narrow which text is
 * allowed by overriding accept.
 */
package caltaren.zabus.view.utils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Filtry pól tekstowych.
 */
public class DocumentUtils {

    /**
     * Nie pozwala, by tekst był dłuższy niż maxLength znaków.
     */
    public static class LengthFilter extends DocumentFilter {

        private final int maxLength;

        public LengthFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        /**
         * @return czy tekst może trafić do pola
         */
        protected boolean accept(String text) {
            // The base filter accepts any characters and limits only the length.
            return true;
        }

        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
            // An insert is handled as a replace of zero characters at the offset.
            replace(fb, offset, 0, text, attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            int added = text == null ? 0 : text.length();
            // Example: with maxLength 5, a 4-character document and one character selected, typing
            // "ab" gives 4-1+2 = 5, which is allowed; "abc" gives 6 and is rejected whole, not cut
            // short. Null or empty text always passes, so plain deletions are never blocked.
            if (added == 0 || (accept(text) && fb.getDocument().getLength() - length + added <= maxLength)) {
                super.replace(fb, offset, length, text, attrs);
            }
        }
    }

    /**
     * Tylko cyfry, najwyżej maxLength znaków.
     */
    public static class OnlyNumbersLengthFilter extends LengthFilter {

        public OnlyNumbersLengthFilter(int maxLength) {
            super(maxLength);
        }

        @Override
        protected boolean accept(String text) {
            // accept is reached only with non-empty text, because of the short-circuit in replace.
            // Only ASCII digits pass, so pasting "12a" is rejected whole.
            return text.chars().allMatch(c -> c >= '0' && c <= '9');
        }
    }
}
