package caltaren.zabus.view.teeth;

import java.awt.Color;

/**
 * Kind of a whole tooth, with its name and the colour the tooth is filled with on the diagram.
 */
public enum ToothType {
    PERMANENT("Ząb stały", Color.WHITE),
    MILK("Ząb mleczny", new Color(255, 245, 190)),
    IMPLANT("Implant", new Color(170, 200, 255)),
    MISSING("Brak zęba", Color.LIGHT_GRAY);

    private final String name;
    private final Color color;

    ToothType(String name, Color color) {
        this.name = name;
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    @Override
    public String toString() {
        return name;
    }
}
