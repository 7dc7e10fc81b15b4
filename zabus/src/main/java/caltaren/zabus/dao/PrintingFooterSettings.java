/*
 * Holds one row of footer settings as private fields with a getter and setter each and no logic.
 * PageFooter reads it to build up to three centred footer lines, skipping values that are null or
 * blank.
 */
package caltaren.zabus.dao;

/**
 * Practice data printed in the footer of documents, one row of printing_settings_footer.
 */
public class PrintingFooterSettings {

    /**
     * Row id; PageFooter does not use it.
     */
    private int printingSettingsFooterId;
    /**
     * Name, street, postal code and city form PageFooter's first line, comma separated, with
     * postal code and city joined by a space into one part.
     */
    private String name;
    private String street;
    private String postalCode;
    private String city;
    /**
     * This, regon, nrContractNfz and resortCode form the second line, each trimmed and prefixed by
     * its label from the SharedText bundle.
     */
    private String nip;
    private String regon;
    private String nrContractNfz;
    /**
     * Both phones, email and webPage form the third line, labelled the same way.
     */
    private String phoneReception;
    private String phone;
    private String email;
    private String webPage;
    private String resortCode;
    /**
     * Neither this class nor PageFooter checks this flag.
     */
    private boolean deleted;

    public int getPrintingSettingsFooterId() {
        return printingSettingsFooterId;
    }

    public void setPrintingSettingsFooterId(int printingSettingsFooterId) {
        this.printingSettingsFooterId = printingSettingsFooterId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getNip() {
        return nip;
    }

    public void setNip(String nip) {
        this.nip = nip;
    }

    public String getRegon() {
        return regon;
    }

    public void setRegon(String regon) {
        this.regon = regon;
    }

    public String getNrContractNfz() {
        return nrContractNfz;
    }

    public void setNrContractNfz(String nrContractNfz) {
        this.nrContractNfz = nrContractNfz;
    }

    public String getPhoneReception() {
        return phoneReception;
    }

    public void setPhoneReception(String phoneReception) {
        this.phoneReception = phoneReception;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebPage() {
        return webPage;
    }

    public void setWebPage(String webPage) {
        this.webPage = webPage;
    }

    public String getResortCode() {
        return resortCode;
    }

    public void setResortCode(String resortCode) {
        this.resortCode = resortCode;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
