package caltaren.zabus.dao.exceptions;

/**
 * Result of an operation on users.
 */
public enum UserExceptionCode {
    OK, UserNotExists, UserAlreadyExists, LoginIncorrect
}
