package caltaren.zabus.utils;

/**
 * Sprawdzanie danych użytkownika.
 */
public class UserValidator {

    /**
     * Login może zawierać tylko litery, cyfry oraz znaki . _ - (bez spacji).
     *
     * @param name login
     * @return true jeśli login jest poprawny
     */
    public static boolean validateName(String name) {
        return name.matches("[\\p{L}\\p{N}._-]+");
    }
}
