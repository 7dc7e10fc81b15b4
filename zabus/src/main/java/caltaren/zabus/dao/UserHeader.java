package caltaren.zabus.dao;

/**
 * Name and login of the user an appointment belongs to, read together with the appointment.
 */
public class UserHeader {

    protected String firstName;
    protected String lastName;
    protected String login;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
