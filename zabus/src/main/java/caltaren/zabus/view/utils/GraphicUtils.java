package caltaren.zabus.view.utils;

import java.awt.Color;
import java.awt.GradientPaint;

import org.jdesktop.swingx.painter.MattePainter;
import org.jdesktop.swingx.painter.Painter;

/**
 * Painters shared by the views.
 */
public class GraphicUtils {

    private GraphicUtils() {
    }

    /**
     * Background of a title strip whose text is drawn in Colors.Black: a light vertical gradient,
     * stretched over the whole height of the component.
     */
    public static Painter getBlackLabelPainter() {
        return new MattePainter(new GradientPaint(0, 0, Color.WHITE, 0, 1, new Color(210, 210, 210)), true);
    }
}
