package caltaren.zabus.security.auth;

import caltaren.zabus.dao.User;

/**
 * The user logged in to this program, null before the login.
 */
public class CurrentUser {

    private static User currentUser = null;

    private CurrentUser() {
    }

    /**
     * @return the same object on every call until another user is set
     */
    public static User getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(User user) {
        currentUser = user;
    }
}
