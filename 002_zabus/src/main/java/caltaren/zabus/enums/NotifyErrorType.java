package caltaren.zabus.enums;

/**
 * Category of a notice shown in the main window.
 */
public enum NotifyErrorType {
    UpdateError, SmsError, DbError
}
