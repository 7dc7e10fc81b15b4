package caltaren.zabus.view.utils;

/**
 * Zakładka okna opcji: okno sprawdza wszystkie zakładki, a po OK zapisuje ich ustawienia.
 */
public interface OptionsCard {

    /**
     * @param showDialog czy pokazać komunikat o błędzie
     * @return true jeśli dane są poprawne
     */
    boolean doValidate(boolean showDialog);

    /**
     * Zapisuje ustawienia zakładki.
     */
    void saveOptions();
}
