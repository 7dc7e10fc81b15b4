package caltaren.zabus.utils;

/**
 * Base64 text of bytes (standard alphabet, with padding).
 */
public class Base64 {

    public String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
