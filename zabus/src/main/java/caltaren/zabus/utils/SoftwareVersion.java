package caltaren.zabus.utils;

import java.util.Arrays;

/**
 * Program version of up to four dotted numbers, e.g. "9.2" or "9.2.0.17". Trailing zero parts do
 * not count, so "9.2" equals "9.2.0". As a long each part takes 16 bits, the first one highest,
 * so the order of the longs is the order of the versions.
 */
public class SoftwareVersion implements Comparable<SoftwareVersion> {

    private static final int PARTS = 4;
    private final int[] parts;

    private SoftwareVersion(int[] parts) {
        int n = parts.length;
        while (n > 1 && parts[n - 1] == 0) {
            n--;
        }
        this.parts = Arrays.copyOf(parts, n);
    }

    /**
     * @throws NumberFormatException when the text is not one to four dotted numbers within range
     */
    public static SoftwareVersion fromString(String text) {
        String[] items = text.trim().split("\\.");
        if (items.length > PARTS) {
            throw new NumberFormatException("Too many parts: " + text);
        }
        int[] p = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            p[i] = Integer.parseInt(items[i]);
            if (p[i] < 0 || p[i] > (i == 0 ? 0x7FFF : 0xFFFF)) {
                throw new NumberFormatException("Part out of range: " + text);
            }
        }
        return new SoftwareVersion(p);
    }

    public static SoftwareVersion fromLong(long value) {
        int[] p = new int[PARTS];
        for (int i = PARTS - 1; i >= 0; i--) {
            p[i] = (int) (value & 0xFFFF);
            value >>>= 16;
        }
        return new SoftwareVersion(p);
    }

    public long toLong() {
        long ret = 0;
        for (int i = 0; i < PARTS; i++) {
            ret = (ret << 16) | (i < parts.length ? parts[i] : 0);
        }
        return ret;
    }

    @Override
    public int compareTo(SoftwareVersion o) {
        return Long.compare(toLong(), o.toLong());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SoftwareVersion && Arrays.equals(parts, ((SoftwareVersion) o).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            sb.append('.').append(parts[i]);
        }
        return sb.toString();
    }
}
