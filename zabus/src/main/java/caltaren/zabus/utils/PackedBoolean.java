package caltaren.zabus.utils;

/**
 * Zmienna wartość logiczna, którą mogą zmieniać klasy anonimowe.
 */
public class PackedBoolean {

    private boolean value;

    public PackedBoolean(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
