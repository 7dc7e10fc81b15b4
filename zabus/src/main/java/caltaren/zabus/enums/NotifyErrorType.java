package caltaren.zabus.enums;

/**
 * Category of a notice shown in the main window.
 */
public enum NotifyErrorType {
    UpdateError("Aktualizacja"), SmsError("SMS"), DbError("Baza danych");

    private final String text;

    NotifyErrorType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
