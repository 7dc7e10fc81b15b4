package caltaren.zabus.view.teeth.state;

import java.awt.Color;

/**
 * One state a tooth or a part of it can be in, with the name and colour shown on the tooth
 * diagram and in its legend.
 */
public class State {

    private final int id;
    private final String name;
    private final Color color;

    public State(int id, String name, Color color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the colour, null when the state has none
     */
    public Color getColor() {
        return color;
    }
}
