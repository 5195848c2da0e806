package com.zaldaza.fensaza.core.gates;

import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.xml.SElement;

/** Stand-in for the host program FensaZa: a one-parameter range gate (min <= x <= max). */
public class RangeGate extends Gate {

    private double min = Double.NEGATIVE_INFINITY;
    private double max = Double.POSITIVE_INFINITY;
    private double yLevelRatio = 1;

    public RangeGate(PopNode parentPop, String xName) {
        super(parentPop, xName, null);
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    /** Height of the gate's label line in a histogram, as a ratio of the plot height. */
    public void setYLevelRatio(double ratio) {
        this.yLevelRatio = ratio;
    }

    public double getYLevelRatio() {
        return yLevelRatio;
    }

    @Override
    public String getGateElementName() {
        return "gating:RectangleGate";
    }

    @Override
    public boolean contains(double x, double y) {
        return x >= min && x <= max;
    }

    @Override
    protected void fillElement(SElement e) {
        e.addContent(dimension(primaryParameterName, bound(min), bound(max)));
    }
}
