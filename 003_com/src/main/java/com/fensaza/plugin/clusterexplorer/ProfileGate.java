/*
 * Holds a rectangular gate on a profile plot with AND, OR or NOT logic, drawn as a rounded
 * translucent box with its marker name as a label. Position lives in graphRect, which move, alignX
 * and setGraphRect change. draw picks stroke and colours from the selected and activated flags and
 * the logic. As a side effect, draw records whether the label sits above or below the box. Gates
 * sort by centre x, largest first.
 */
package com.fensaza.plugin.clusterexplorer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.UUID;

class ProfileGate implements Comparable<ProfileGate> {
    /**
     * Fills have low alpha so the plot stays visible under a gate.
     */
    public static final Color fillOR = new Color(8, 16, 96, 16);
    public static final Color fillAND = new Color(98, 98, 161, 24);
    public static final Color fillNOT = new Color(172, 64, 0, 41);
    public static final Color fillActive = new Color(8, 8, 16, 8);
    public static final Color colorActive = new Color(6, 6, 6, 243);
    private final static float strokeWid = 1.25f;
    private static final Stroke selectedStroke = new BasicStroke(strokeWid);
    private final static Stroke gateStroke = new BasicStroke(strokeWid);
    private final static Stroke dashed = new BasicStroke(strokeWid+0.05f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0, new float[]{5, 3}, 0);
    /**
     * Arc width and height of the rounded corners.
     */
    private static final int aw = 12, ah = 12;
    private final static Color gateGrey = Color.gray;
    private final GateLogic logic;
    private Rectangle2D.Double graphRect;
    private Point2D.Double lastConnectPoint;
    private boolean selected = false, activated = false;

    private boolean topLabel = true;
    private String markerName;
    /**
     * These two ratios are only stored and returned; nothing here reads them.
     */
    private double yLocRatio;
    private double heightRatio;
    /**
     * A new random UUID per instance, so two gates with the same shape and name still differ by
     * id.
     */
    private final UUID id;

    public UUID getId() { return id; }

    public ProfileGate(GateLogic logic, Rectangle2D.Double graphRect, String name) {
        id = UUID.randomUUID();
        this.logic = logic;
        this.lastConnectPoint = new Point2D.Double(0., 0);
        this.graphRect = graphRect;
        this.markerName = name;
    }

    public double getyLocRatio() {
        return yLocRatio;
    }

    public void setyLocRatio(double yLocRatio) {
        this.yLocRatio = yLocRatio;
    }

    public double getHeightRatio() {
        return heightRatio;
    }

    public void setHeightRatio(double heightRatio) {
        this.heightRatio = heightRatio;
    }

    public boolean isTopLabel() { return topLabel; }

    public GateLogic getLogic() {
        return logic;
    }

    public Point2D.Double getLastConnectPoint() {
        return lastConnectPoint;
    }

    public void setLastConnectPoint(Point2D.Double lastConnectPoint) {
        this.lastConnectPoint = lastConnectPoint;
    }

    public Rectangle2D.Double getGraphRect() {
        return graphRect;
    }

    public void setGraphRect(Rectangle2D.Double graphRect) {
        this.graphRect = graphRect;
    }

    public void setSelected(boolean state) {
        selected = state;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setActivated(boolean state) {
        activated = state;
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * The point is an offset, not a target: a gate at (10, 20) moved by (5, -3) ends at (15, 17),
     * keeping its size.
     */
    public void move(Point2D point) {
        this.graphRect.setRect(graphRect.getX() + point.getX(), graphRect.getY() + point.getY(), graphRect.getWidth(), graphRect.getHeight());
    }

    public void setMarkerName(MarkerTile tile) {markerName = tile.getName(); }

    public String getMarkerName() {
        return markerName;
    }

    /**
     * Sets the left edge and width, keeping the vertical position and height.
     */
    public void alignX(double x, double width) {
        this.graphRect.setRect(x, graphRect.getY(), width, graphRect.getHeight());
    }

    /**
     * Unselected gates use the grey outline and AND fill whatever their logic. Selected gates get
     * a solid stroke coloured by logic, or a dashed stroke with the active colours when also
     * activated.
     */
    public void draw(Graphics2D g2d, Rectangle bounds) {
        Color line = gateGrey;
        Color fill = fillAND;

        Stroke s = g2d.getStroke();
        // The label goes above only when the box top is more than 15 pixels below the bounds top.
        // With bounds.y 0, a box at y 20 gives 5 > 0, so above; a box at y 10 gives -5, so below.
        topLabel = graphRect.getBounds().y - 15 > bounds.y;
        if (isSelected()) {
            g2d.setStroke(isActivated() ? dashed : selectedStroke);
            if (isActivated()) {
                line = colorActive;
                fill = fillActive;
            } else {
                switch (getLogic()) {
                    case AND:
                        line = Color.black;
                        break;
                    case OR:
                        line = Color.blue;
                        fill = fillOR;
                        break;
                    case NOT:
                        line = Color.red;
                        fill = fillNOT;
                        break;
                }
            }
        } else {
            g2d.setStroke(gateStroke);
        }
        g2d.setColor(line);
        Rectangle rect = graphRect.getBounds();
        // The outline is drawn before the fill, so the translucent fill lies over it.
        g2d.drawRoundRect(rect.x, rect.y, rect.width, rect.height, aw, ah);
        g2d.setPaint(fill);
        g2d.fillRoundRect(rect.x, rect.y, rect.width, rect.height, aw, ah);
        // NOT gates always get a red cross inset 3 pixels from each corner, whether selected or
        // not.
        if (getLogic() == GateLogic.NOT) {
            g2d.setColor(Color.red);
            g2d.drawLine(rect.x + 3, rect.y + 3, (int) this.graphRect.getMaxX() - 3, (int) this.graphRect.getMaxY() - 3);
            g2d.drawLine(rect.x + 3, (int) this.graphRect.getMaxY() - 3, (int) this.graphRect.getMaxX() - 3, rect.y + 3);
        }
        g2d.setColor(Color.black);
        g2d.setStroke(s);
        FontMetrics fm = g2d.getFontMetrics(g2d.getFont());
        // Above the box, the baseline is half a line height over the top edge; below, it is 1.1
        // line heights under the bottom edge. A 14 pixel line with top y 100 puts the label at 93.
        int ypos = topLabel ? (int) this.graphRect.getY() - fm.getHeight() / 2 : (int) (this.graphRect.getY() + this.graphRect.getHeight() + 1.1 * fm.getHeight());
        g2d.drawString(getMarkerName(), (int) this.graphRect.getCenterX() - fm.stringWidth(markerName) / 2, ypos);
    }


    /**
     * Compares the other gate's centre x against this one's, so sorting puts larger centres first:
     * centres 50 and 80 sort as 80, 50.
     */
    @Override
    public int compareTo(ProfileGate gate) {
        return Double.compare(gate.getGraphRect().getCenterX(), this.graphRect.getCenterX());
    }
}
