/*
 * Holds one patient record: identity, address and contacts, medical questionnaire answers,
 * reminder settings, assigned doctor and eWUŚ data. The constructor stamps the modification date
 * and picks a reminder interval text that matches the main database's dialect. Equality and
 * hashing use only ID, so two objects with the same ID are equal whatever their other fields hold.
 * When moving a patient between databases, ArchiveController overwrites ID and doctorId with the
 * destination's values, since both are local to one database.
 */
package caltaren.zabus.dao;

import java.util.Date;

public class Patient {

    /**
     * Database key, and the only field used by equals and hashCode. Changing it while the object
     * sits in a hash-based collection changes its hash.
     */
    protected int ID; //id
    protected String firstName; //imię
    protected String lastName; //nazwisko
    protected Date birthDay; //data urodzenia
    protected String city; //miejscowość
    protected String street; //ulica
    protected String phoneNumber; //numer telefonu
    protected String phoneNumber2; //numer telefonu 2
    protected String phoneHomeNumber; //numer telefonu stacjonarnego
    protected String email; //adres email
    protected String alergia;
    protected boolean nadcisnienie = false;
    protected boolean cukrzyca = false;
    protected String chorobaSerca;
    protected boolean astma = false;
    protected boolean skazaKrwotoczna = false;
    protected boolean epilepsja = false;
    protected boolean zoltaczka = false;
    /**
     * The jaundice date and type are stored independently of the zoltaczka flag. Nothing here
     * keeps the three consistent.
     */
    protected Date zoltaczkaData;
    protected JaundiceType zoltaczkaType;
    protected boolean gruzlica = false;
    protected boolean AIDS = false;
    protected boolean przeszczep = false;
    protected String choroby;
    protected String przyjmowaneLeki;
    protected boolean znieczulony = false;
    protected boolean reminderSms = false;
    protected boolean reminderSms2 = false;
    protected boolean reminderEmail = false;
    /**
     * Defaults to true, so a new patient is included in old-visit reminders unless this is
     * cleared.
     */
    protected boolean remindOld = true;
    /**
     * Interval text set by the constructor: "-6 months" when the main database is SQLite, "6
     * months" otherwise.
     */
    protected String remindOldTime;
    protected String wadyZgryzu;
    /**
     * Set to construction time by the constructor, and replaced only through setDate.
     */
    protected Date date; //data modyfikacji
    /**
     * ArchiveController looks up a user by this login, so it must name a user in the source
     * database.
     */
    protected String login; //login
    protected String pesel; //pesel 
    /**
     * Integer, so null means no card number, as opposed to 0.
     */
    protected Integer nr; // nr karty pacjenta
    protected String cityCode;
    protected String country;
    protected Gender gender;
    protected Date lastVisitDate;
    private Date createDate;
    private String doc_type;
    /**
     * Id of a user in the database this record came from. ArchiveController maps it to the
     * destination's id through that user's login and leaves it unchanged if the doctor is not
     * found.
     */
    private Integer doctorId;
    private String doctorName;
    /**
     * Starts as an empty object, so geteWusData returns non-null unless seteWusData is given null.
     */
    protected EWusPatient eWusData = new EWusPatient();
    
    /**
     * Always consults Database.getInstance(), the main database, even when the record is then
     * filled from the archive.
     */
    public Patient() {
        date = new Date();
        // The interval text differs because SQLite expects a signed offset string.
        if (Database.getInstance().sqlite) {
            remindOldTime = "-6 months";
        } else {
            remindOldTime = "6 months";
        }
    }

    public int getID() {
        return ID;
    }

    /**
     * The archive move writes the ID field directly, bypassing this setter, with the id returned
     * by the destination's addPatient.
     */
    public void setID(int ID) {
        this.ID = ID;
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

    public Date getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(Date birthDay) {
        this.birthDay = birthDay;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAlergia() {
        return alergia;
    }

    public void setAlergia(String alergia) {
        this.alergia = alergia;
    }

    public boolean isNadcisnienie() {
        return nadcisnienie;
    }

    public void setNadcisnienie(boolean nadcisnienie) {
        this.nadcisnienie = nadcisnienie;
    }

    public boolean isCukrzyca() {
        return cukrzyca;
    }

    public void setCukrzyca(boolean cukrzyca) {
        this.cukrzyca = cukrzyca;
    }

    public String getChorobaSerca() {
        return chorobaSerca;
    }

    public void setChorobaSerca(String chorobaSerca) {
        this.chorobaSerca = chorobaSerca;
    }

    public boolean isAstma() {
        return astma;
    }

    public void setAstma(boolean astma) {
        this.astma = astma;
    }

    public boolean isSkazaKrwotoczna() {
        return skazaKrwotoczna;
    }

    public void setSkazaKrwotoczna(boolean skazaKrwotoczna) {
        this.skazaKrwotoczna = skazaKrwotoczna;
    }

    public boolean isEpilepsja() {
        return epilepsja;
    }

    public void setEpilepsja(boolean epilepsja) {
        this.epilepsja = epilepsja;
    }

    public boolean isZoltaczka() {
        return zoltaczka;
    }

    public void setZoltaczka(boolean zoltaczka) {
        this.zoltaczka = zoltaczka;
    }

    public JaundiceType getZoltaczkaType() {
        return zoltaczkaType;
    }

    public void setZoltaczkaType(JaundiceType type) {
        this.zoltaczkaType = type;
    }

    public Date getZoltaczkaData() {
        return zoltaczkaData;
    }

    public void setZoltaczkaData(Date zoltaczkaData) {
        this.zoltaczkaData = zoltaczkaData;
    }

    public boolean isGruzlica() {
        return gruzlica;
    }

    public void setGruzlica(boolean gruzlica) {
        this.gruzlica = gruzlica;
    }

    public boolean isAIDS() {
        return AIDS;
    }

    public void setAIDS(boolean AIDS) {
        this.AIDS = AIDS;
    }

    public boolean isPrzeszczep() {
        return przeszczep;
    }

    public void setPrzeszczep(boolean przeszczep) {
        this.przeszczep = przeszczep;
    }

    public String getChoroby() {
        return choroby;
    }

    public void setChoroby(String choroby) {
        this.choroby = choroby;
    }

    public String getPrzyjmowaneLeki() {
        return przyjmowaneLeki;
    }

    public void setPrzyjmowaneLeki(String przyjmowaneLeki) {
        this.przyjmowaneLeki = przyjmowaneLeki;
    }

    public boolean isZnieczulony() {
        return znieczulony;
    }

    public void setZnieczulony(boolean znieczulony) {
        this.znieczulony = znieczulony;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isReminderSms() {
        return reminderSms;
    }

    public void setReminderSms(boolean reminderSms) {
        this.reminderSms = reminderSms;
    }

    public boolean isReminderEmail() {
        return reminderEmail;
    }

    public void setReminderEmail(boolean reminderEmail) {
        this.reminderEmail = reminderEmail;
    }

    public String getPhoneHomeNumber() {
        return phoneHomeNumber;
    }

    public void setPhoneHomeNumber(String phoneHomeNumber) {
        this.phoneHomeNumber = phoneHomeNumber;
    }

    public String getWadyZgryzu() {
        return wadyZgryzu;
    }

    public void setWadyZgryzu(String wadyZgryzu) {
        this.wadyZgryzu = wadyZgryzu;
    }

    public boolean isRemindOld() {
        return remindOld;
    }

    public void setRemindOld(boolean remindOld) {
        this.remindOld = remindOld;
    }

    public String getRemindOldTime() {
        return remindOldTime;
    }

    public void setRemindOldTime(String remindOldTime) {
        this.remindOldTime = remindOldTime;
    }

    public String getPesel() {
        return pesel;
    }

    public void setPesel(String pesel) {
        this.pesel = pesel;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Integer getNr() {
        return nr;
    }

    public void setNr(Integer nr) {
        this.nr = nr;
    }

    public Date getLastVisitDate() {
        return lastVisitDate;
    }

    public void setLastVisitDate(Date lastVisitDate) {
        this.lastVisitDate = lastVisitDate;
    }

    public EWusPatient geteWusData() {
        return eWusData;
    }

    public void seteWusData(EWusPatient eWusData) {
        this.eWusData = eWusData;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getDoc_type() {
        return doc_type;
    }

    public void setDoc_type(String doc_type) {
        this.doc_type = doc_type;
    }

    public Integer getDoctorId() {
        return doctorId;
    }

    /**
     * Expects an id local to the database this record will be saved to.
     */
    public void setDoctorId(Integer doctorId) {
        this.doctorId = doctorId;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhoneNumber2() {
        return phoneNumber2;
    }

    public void setPhoneNumber2(String phoneNumber2) {
        this.phoneNumber2 = phoneNumber2;
    }

    public boolean isReminderSms2() {
        return reminderSms2;
    }

    public void setReminderSms2(boolean reminderSms2) {
        this.reminderSms2 = reminderSms2;
    }

    @Override
    public String toString() {
        // For example, ID 7 with names A and B gives "7 A B". Null names print as "null".
        return ID + " " + firstName + " " + lastName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain Patient with the same ID.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Patient other = (Patient) obj;
        // All other fields are ignored, so an edited copy still equals the stored record.
        if (this.ID != other.ID) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is 41 * 5 + ID, for example 208 for ID 3. It agrees with equals because both
        // depend on ID alone.
        int hash = 5;
        hash = 41 * hash + this.ID;
        return hash;
    }
}
