package caltaren.zabus.reminder.enums;

/**
 * Detail code of a notice shown in the main window.
 */
public enum ErrorType {
    UpdateError, SmsOther, DbOther
}
