package caltaren.zabus.view.utils;

import java.awt.Color;

/**
 * Named colours of the program's views.
 */
public enum Colors {

    /**
     * Text drawn on the painter of GraphicUtils.getBlackLabelPainter.
     */
    Black(new Color(0, 0, 0));

    private final Color color;

    private Colors(Color color) {
        this.color = color;
    }

    public Color color() {
        return color;
    }
}
