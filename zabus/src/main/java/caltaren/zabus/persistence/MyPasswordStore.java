/*
 * Keeps one password per login as text under the login key of the given Preferences node; the
 * server argument is ignored.
 */
package caltaren.zabus.persistence;

import java.util.prefs.Preferences;

import org.jdesktop.swingx.auth.PasswordStore;

/**
 * Zapamiętane hasła logowania, po jednym na login, w podanym węźle Preferences.
 */
public class MyPasswordStore extends PasswordStore {

    private final Preferences node;

    public MyPasswordStore(Preferences node) {
        this.node = node;
    }

    @Override
    public boolean set(String username, String server, char[] password) {
        // Overwrites any earlier password for the login and always reports success.
        node.put(username, new String(password));
        return true;
    }

    @Override
    public char[] get(String username, String server) {
        String pass = node.get(username, null);
        // null when the login has nothing stored.
        return pass == null ? null : pass.toCharArray();
    }

    @Override
    public void removeUserPassword(String username) {
        node.remove(username);
    }
}
