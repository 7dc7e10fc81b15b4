/*
 * Holds one application user's data: login credentials and their flags, permission and display
 * switches, links to an e-WUŚ profile and a print-footer profile, and a personal scheduler window
 * for each weekday. Almost everything is plain field access. Only toString and isAdmin compute
 * anything. Defaults give a doctor who views the timetable, with Monday to Friday enabled from
 * 08:00 to 16:00, weekends off, a 00:05 break, a 00:25 length and a yellow timetable colour.
 * isAdmin, which is based on the login, and isAdministrator, which is based on a stored flag, are
 * independent of each other.
 */
package caltaren.zabus.dao;

import java.awt.Color;
import java.util.Date;

/**
 * User model.
 *
 */
public class User {

    /**
     * Stays 0 until setID is called, for example on an object built with either constructor.
     */
    protected int ID;
    protected String login;
    /**
     * Stored as given; the hash flag below tells whether it holds a digest, but nothing here
     * hashes or compares it.
     */
    protected String password;
    protected String firstName;
    protected String lastName;
    protected String specialization;

    /**
     * Nr prawa wykonywania zawodu
     */
    protected String nrpwz;

    /**
     * Format daty.
     */
    protected String dateFormat;
    /**
     * Defaults to false: a new user is not reception staff.
     */
    protected boolean reception = false;
    /**
     * Read through canRememberPassword rather than a getter that follows the is/get pattern.
     */
    protected boolean rememberPassword = false;
    /**
     * Defaults to true: a new user appears in the timetable view.
     */
    protected boolean viewTimetable = true;
    /**
     * Defaults to true, so every newly built user counts as a doctor until setDoctor(false).
     */
    protected boolean doctor = true;
    /**
     * Printing permissions both start as false and must be granted explicitly.
     */
    protected boolean canPrint = false;
    protected boolean canPrintVisits = false;
    /**
     * Boxed, so it can stay null when no position in the timetable view has been assigned.
     */
    protected Integer orderInViewTimetable;
    /**
     * Starts as a fresh EWusProfile, so geteWusProfile is non-null unless a caller sets null.
     */
    protected EWusProfile eWusProfile = new EWusProfile();

    /**
     * Identyfikator w bazie danych profilu ustawień wydruków.
     */
    protected Integer printingFooterProfileId = null;

    public EWusProfile geteWusProfile() {
        return eWusProfile;
    }

    public void seteWusProfile(EWusProfile eWusProfile) {
        this.eWusProfile = eWusProfile;
    }

    /**
     * Null means no footer profile is assigned; PrintingFooterSettingsController.getProfileById
     * returns null for a null id.
     */
    public Integer getPrintingFooterProfileId() {
        return printingFooterProfileId;
    }

    public void setPrintingFooterProfileId(Integer printingFooterProfileId) {
        this.printingFooterProfileId = printingFooterProfileId;
    }

    /**
     * Reads the editAllData field, which is declared further down and defaults to false.
     */
    public boolean isEditAllData() {
        return editAllData;
    }

    public void setEditAllData(boolean editAllData) {
        this.editAllData = editAllData;
    }

    /**
     * Edycja wszystkich danych w wizytach.
     */
    protected boolean editAllData = false;
    /**
     * Kolor użytkownika wykorzystywany w grafiku wizyt.
     */
    protected int timeTableColor = Color.YELLOW.getRGB();

    /**
     * Osobiste ustawienia grafiku wizyt.
     */
    protected String schedulerMonBegin = "08:00";
    /**
     * Scheduler times are plain "HH:mm" text; this class neither parses nor checks them, nor
     * checks that a begin time comes before its end time.
     */
    protected String schedulerMonEnd = "16:00";
    protected String schedulerTueBegin = "08:00";
    protected String schedulerTueEnd = "16:00";
    protected String schedulerWedBegin = "08:00";
    protected String schedulerWedEnd = "16:00";
    protected String schedulerThuBegin = "08:00";
    protected String schedulerThuEnd = "16:00";
    protected String schedulerFriBegin = "08:00";
    protected String schedulerFriEnd = "16:00";
    protected String schedulerSatBegin = "08:00";
    protected String schedulerSatEnd = "16:00";
    protected String schedulerSunBegin = "08:00";
    protected String schedulerSunEnd = "16:00";
    /**
     * Break and visit length use the same text form; the defaults are 5 and 25 minutes.
     */
    protected String schedulerBreak = "00:05";
    protected String schedulerLength = "00:25";
    /**
     * Monday to Friday are enabled and Saturday and Sunday are disabled by default; the begin and
     * end times are kept even for disabled days.
     */
    protected boolean schedulerMonEnabled = true;
    protected boolean schedulerTueEnabled = true;
    protected boolean schedulerWedEnabled = true;
    protected boolean schedulerThuEnabled = true;
    protected boolean schedulerFriEnabled = true;
    protected boolean schedulerSatEnabled = false;
    protected boolean schedulerSunEnabled = false;

    /**
     * Pokazywanie numerów zębów.
     */
    protected boolean showToothNumber = true;

    /**
     * Czy administrator.
     */
    protected boolean administrator = false;
    /**
     * Czy musi zmienić hasło.
     */
    protected boolean pass_must_changed = false;
    /**
     * Czy hasło jest przechowywane jako skrót.
     */
    protected boolean hash = false;

    /**
     * Ostatnia zmiana hasła użytkownika.
     */
    protected Date last_change;

    /**
     * Leaves every field at its declared default: ID is 0, login and names are null, and the
     * scheduler uses the defaults above.
     */
    public User() {

    }

    /**
     * Sets only these eight fields; passwordRemember goes into rememberPassword. ID,
     * specialization, nrpwz, dateFormat and the scheduler keep their defaults.
     */
    public User(String login, String password, String firstName, String lastName,
            boolean reception, boolean viewTimetable, int timeTableColor,
            boolean passwordRemember) {
        this.login = login;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.reception = reception;
        this.viewTimetable = viewTimetable;
        this.timeTableColor = timeTableColor;
        this.rememberPassword = passwordRemember;
    }

    public int getID() {
        return ID;
    }

    public void setID(int id) {
        this.ID = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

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

    public String getSpecialization() {
        return specialization;
    }

    public void setSpecialization(String specialization) {
        this.specialization = specialization;
    }

    public String getNrpwz() {
        return nrpwz;
    }

    public void setNrpwz(String nrpwz) {
        this.nrpwz = nrpwz;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public boolean isReception() {
        return reception;
    }

    public void setReception(boolean reception) {
        this.reception = reception;
    }

    public boolean isViewTimetable() {
        return viewTimetable;
    }

    public void setViewTimetable(boolean viewTimetable) {
        this.viewTimetable = viewTimetable;
    }

    public void setDoctor(boolean doctor) {
        this.doctor = doctor;
    }

    public boolean isDoctor() {
        return this.doctor;
    }

    public void setCanPrint(boolean canPrint) {
        this.canPrint = canPrint;
    }

    /**
     * Only the permission is stored; the check happens in whatever code reads it.
     */
    public boolean getCanPrint() {
        return canPrint;
    }

    /**
     * An ARGB int as returned by Color.getRGB; new users get Color.YELLOW.
     */
    public int getTimeTableColor() {
        return timeTableColor;
    }

    public void setTimeTableColor(int timeTableColor) {
        this.timeTableColor = timeTableColor;
    }

    public String getSchedulerMonBegin() {
        return this.schedulerMonBegin;
    }

    public void setSchedulerMonBegin(String schedulerMonBegin) {
        this.schedulerMonBegin = schedulerMonBegin;
    }

    public String getSchedulerMonEnd() {
        return this.schedulerMonEnd;
    }

    public void setSchedulerMonEnd(String schedulerMonEnd) {
        this.schedulerMonEnd = schedulerMonEnd;
    }

    public String getSchedulerTueBegin() {
        return this.schedulerTueBegin;
    }

    public void setSchedulerTueBegin(String schedulerTueBegin) {
        this.schedulerTueBegin = schedulerTueBegin;
    }

    public String getSchedulerTueEnd() {
        return this.schedulerTueEnd;
    }

    public void setSchedulerTueEnd(String schedulerTueEnd) {
        this.schedulerTueEnd = schedulerTueEnd;
    }

    public String getSchedulerWedBegin() {
        return this.schedulerWedBegin;
    }

    public void setSchedulerWedBegin(String schedulerWedBegin) {
        this.schedulerWedBegin = schedulerWedBegin;
    }

    public String getSchedulerWedEnd() {
        return schedulerWedEnd;
    }

    public void setSchedulerWedEnd(String schedulerWedEnd) {
        this.schedulerWedEnd = schedulerWedEnd;
    }

    public String getSchedulerThuBegin() {
        return schedulerThuBegin;
    }

    public void setSchedulerThuBegin(String schedulerThuBegin) {
        this.schedulerThuBegin = schedulerThuBegin;
    }

    public String getSchedulerThuEnd() {
        return schedulerThuEnd;
    }

    public void setSchedulerThuEnd(String schedulerThuEnd) {
        this.schedulerThuEnd = schedulerThuEnd;
    }

    public String getSchedulerFriBegin() {
        return schedulerFriBegin;
    }

    public void setSchedulerFriBegin(String schedulerFriBegin) {
        this.schedulerFriBegin = schedulerFriBegin;
    }

    public String getSchedulerFriEnd() {
        return schedulerFriEnd;
    }

    public void setSchedulerFriEnd(String schedulerFriEnd) {
        this.schedulerFriEnd = schedulerFriEnd;
    }

    public String getSchedulerSatBegin() {
        return schedulerSatBegin;
    }

    public void setSchedulerSatBegin(String schedulerSatBegin) {
        this.schedulerSatBegin = schedulerSatBegin;
    }

    public String getSchedulerSatEnd() {
        return schedulerSatEnd;
    }

    public void setSchedulerSatEnd(String schedulerSatEnd) {
        this.schedulerSatEnd = schedulerSatEnd;
    }

    public String getSchedulerSunBegin() {
        return schedulerSunBegin;
    }

    public void setSchedulerSunBegin(String schedulerSunBegin) {
        this.schedulerSunBegin = schedulerSunBegin;
    }

    public String getSchedulerSunEnd() {
        return schedulerSunEnd;
    }

    public void setSchedulerSunEnd(String schedulerSunEnd) {
        this.schedulerSunEnd = schedulerSunEnd;
    }

    public String getSchedulerBreak() {
        return schedulerBreak;
    }

    public void setSchedulerBreak(String schedulerBreak) {
        this.schedulerBreak = schedulerBreak;
    }

    public String getSchedulerLength() {
        return schedulerLength;
    }

    public void setSchedulerLength(String schedulerLength) {
        this.schedulerLength = schedulerLength;
    }

    public boolean isSchedulerMonEnabled() {
        return schedulerMonEnabled;
    }

    public void setSchedulerMonEnabled(boolean schedulerMonEnabled) {
        this.schedulerMonEnabled = schedulerMonEnabled;
    }

    public boolean isSchedulerTueEnabled() {
        return schedulerTueEnabled;
    }

    public void setSchedulerTueEnabled(boolean schedulerTueEnabled) {
        this.schedulerTueEnabled = schedulerTueEnabled;
    }

    public boolean isSchedulerWedEnabled() {
        return schedulerWedEnabled;
    }

    public void setSchedulerWedEnabled(boolean schedulerWedEnabled) {
        this.schedulerWedEnabled = schedulerWedEnabled;
    }

    public boolean isSchedulerThuEnabled() {
        return schedulerThuEnabled;
    }

    public void setSchedulerThuEnabled(boolean schedulerThuEnabled) {
        this.schedulerThuEnabled = schedulerThuEnabled;
    }

    public boolean isSchedulerFriEnabled() {
        return schedulerFriEnabled;
    }

    public void setSchedulerFriEnabled(boolean schedulerFriEnabled) {
        this.schedulerFriEnabled = schedulerFriEnabled;
    }

    public boolean isSchedulerSatEnabled() {
        return schedulerSatEnabled;
    }

    public void setSchedulerSatEnabled(boolean schedulerSatEnabled) {
        this.schedulerSatEnabled = schedulerSatEnabled;
    }

    public boolean isSchedulerSunEnabled() {
        return schedulerSunEnabled;
    }

    public void setSchedulerSunEnabled(boolean schedulerSunEnabled) {
        this.schedulerSunEnabled = schedulerSunEnabled;
    }

    /**
     * May return null when no order has been set.
     */
    public Integer getOrderInViewTimetable() {
        return orderInViewTimetable;
    }

    public void setOrderInViewTimetable(Integer orderInViewTimetable) {
        this.orderInViewTimetable = orderInViewTimetable;
    }

    public boolean isShowToothNumber() {
        return showToothNumber;
    }

    public void setShowToothNumber(boolean showToothNumber) {
        this.showToothNumber = showToothNumber;
    }

    /**
     * Builds "last first (login)" and trims the name part, so an empty first name leaves no
     * trailing space. Example: lastName "Doe", firstName "" and login "jd" give "Doe (jd)". A null
     * field is printed as the text "null".
     */
    @Override
    public String toString() {
        return (this.getLastName() + " " + this.getFirstName()).trim() + " (" + this.getLogin() + ")";
    }

    public void setRememberPassword(boolean val) {
        this.rememberPassword = val;
    }

    public boolean canRememberPassword() {
        return this.rememberPassword;
    }

    /**
     * True only when the login equals "admin" with case ignored, so "Admin" and "ADMIN" also
     * match. The administrator flag is not consulted. The login must be non-null, because
     * equalsIgnoreCase is called on it.
     */
    public boolean isAdmin() {
        if (this.login.equalsIgnoreCase("admin")) {
            return true;
        }
        return false;
    }

    public boolean getCanPrintVisits() {
        return this.canPrintVisits;
    }

    public void setCanPrintVisits(boolean canPrintVisits) {
        this.canPrintVisits = canPrintVisits;
    }

    /**
     * Returns only the stored flag, independent of the login-based isAdmin.
     */
    public boolean isAdministrator() {
        return administrator;
    }

    public void setAdministrator(boolean administrator) {
        this.administrator = administrator;
    }

    /**
     * Defaults to false; setting it marks that the user must change the password.
     */
    public boolean isPass_must_changed() {
        return pass_must_changed;
    }

    public void setPass_must_changed(boolean pass_must_changed) {
        this.pass_must_changed = pass_must_changed;
    }

    /**
     * Tells how the password field is to be read: true when it holds a digest, false when it holds
     * the password as typed.
     */
    public boolean isHash() {
        return hash;
    }

    public void setHash(boolean hash) {
        this.hash = hash;
    }

    /**
     * Null until set; the Date is returned as stored.
     */
    public Date getLast_change() {
        return last_change;
    }

    public void setLast_change(Date last_change) {
        this.last_change = last_change;
    }
}
