package com.fensaza.plugin.clusterexplorer;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * One column of the profile plot: a measured parameter, the band it takes on the plot and its
 * label below the plot.
 */
class MarkerTile {
    private static final Color BAND = new Color(236, 236, 240);
    private final String name;
    private final int parameterIndex;
    private final Rectangle2D.Double bounds = new Rectangle2D.Double();

    /**
     * @param name           the marker name shown on the plot
     * @param parameterIndex the parameter's index in the display engine's parameter names
     */
    MarkerTile(String name, int parameterIndex) {
        this.name = name;
        this.parameterIndex = parameterIndex;
    }

    public String getName() {
        return name;
    }

    public int getParameterIndex() {
        return parameterIndex;
    }

    public Rectangle2D.Double getBounds() {
        return bounds;
    }

    public void setBounds(double x, double y, double width, double height) {
        bounds.setRect(x, y, width, height);
    }

    public double getCenterX() {
        return bounds.getCenterX();
    }

    /**
     * Every other band is shaded. The label sits under the band, turned by 45 degrees when it is
     * wider than the band.
     */
    public void draw(Graphics2D g2d, boolean shaded) {
        if (shaded) {
            g2d.setColor(BAND);
            g2d.fill(bounds);
        }
        g2d.setColor(Color.darkGray);
        FontMetrics fm = g2d.getFontMetrics();
        int width = fm.stringWidth(name);
        double y = bounds.getMaxY() + fm.getAscent() + 4;
        if (width <= bounds.getWidth()) {
            g2d.drawString(name, (float) (bounds.getCenterX() - width / 2.0), (float) y);
        } else {
            AffineTransform saved = g2d.getTransform();
            g2d.rotate(-Math.PI / 4, bounds.getCenterX(), y);
            g2d.drawString(name, (float) (bounds.getCenterX() - width), (float) y);
            g2d.setTransform(saved);
        }
    }
}
