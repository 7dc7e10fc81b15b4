package caltaren.zabus.dao;

/**
 * Type of a past hepatitis (jaundice). toString gives the label shown in the patient dialog.
 */
public enum JaundiceType {

    A("A"), B("B"), C("C"), BC("B, C");

    private final String label;

    JaundiceType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
