package caltaren.zabus.dao;

/**
 * A doctor's account for the national insurance check (eWUŚ), one row of ewus_profile. A new
 * object is an empty profile: no id, no automatic check.
 */
public class EWusProfile {

    protected Integer id;
    protected String login;
    protected String password;
    /**
     * Code of the regional branch of the fund the account belongs to.
     */
    protected String domain;
    /**
     * Check the patients of the doctor's visits of today automatically.
     */
    protected boolean autoUpdate;

    public Integer getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }
}
