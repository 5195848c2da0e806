package com.zaldaza.fensaza.core.gates;

import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.xml.SElement;

/**
 * Stand-in for the host program FensaZa: a rectangle on two parameters (an open side is infinite),
 * also used for the four quadrants of a quad gate (quad ID 0-3).
 */
public class RectGate extends Gate {

    private double xMin = Double.NEGATIVE_INFINITY, xMax = Double.POSITIVE_INFINITY;
    private double yMin = Double.NEGATIVE_INFINITY, yMax = Double.POSITIVE_INFINITY;
    private int quadID = -1;

    public RectGate(PopNode parentPop, String xName, String yName) {
        super(parentPop, xName, yName);
    }

    public void setBounds(double xMin, double xMax, double yMin, double yMax) {
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
    }

    public double[] getBounds() {
        return new double[] {xMin, xMax, yMin, yMax};
    }

    /**
     * Makes this gate the quadrant quadIndex of a quad centred on (x, y): 0 lower left, 1 lower
     * right, 2 upper left, 3 upper right.
     */
    public void quadFromPoint(double x, double y, int quadIndex) {
        boolean right = quadIndex == 1 || quadIndex == 3;
        boolean upper = quadIndex == 2 || quadIndex == 3;
        xMin = right ? x : Double.NEGATIVE_INFINITY;
        xMax = right ? Double.POSITIVE_INFINITY : x;
        yMin = upper ? y : Double.NEGATIVE_INFINITY;
        yMax = upper ? Double.POSITIVE_INFINITY : y;
        quadID = quadIndex;
    }

    public void setQuadID(int id) {
        this.quadID = id;
    }

    @Override
    public int getQuadID() {
        return quadID;
    }

    @Override
    public boolean isQuad() {
        return quadID >= 0;
    }

    @Override
    public String getGateElementName() {
        return "gating:RectangleGate";
    }

    @Override
    public boolean contains(double x, double y) {
        return x >= xMin && x <= xMax && y >= yMin && y <= yMax;
    }

    @Override
    protected void fillElement(SElement e) {
        if (isQuad()) {
            e.setInt("quadID", quadID);
        }
        e.addContent(dimension(primaryParameterName, bound(xMin), bound(xMax)));
        e.addContent(dimension(secondaryParameterName, bound(yMin), bound(yMax)));
    }
}
