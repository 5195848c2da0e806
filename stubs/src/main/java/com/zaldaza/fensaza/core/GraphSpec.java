/*
 * Holds axis names, display type, pivot and smoothing; no type and no y axis gives Histogram, and
 * clone(Sample) ignores its sample, copying fields shallowly.
 */
package com.zaldaza.fensaza.core;

import com.zaldaza.lib.fjml.types.DisplayType;

/** Stand-in for the host program FensaZa: what a graph of a population shows. */
public class GraphSpec implements Cloneable {

    private String xAxisName;
    private String yAxisName;
    private DisplayType type = DisplayType.Pseudocolor;
    private boolean pivot = true;
    private int smoothing;

    public GraphSpec() {
    }

    public GraphSpec(String xAxisName, String yAxisName, DisplayType type) {
        this.xAxisName = xAxisName;
        this.yAxisName = yAxisName;
        if (type != null) {
            this.type = type;
        } else if (yAxisName == null) {
            this.type = DisplayType.Histogram;
        }
    }

    public GraphSpec clone(Sample sample) {
        try {
            return (GraphSpec) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getXAxisName() {
        return xAxisName;
    }

    public void setXAxisName(String name) {
        this.xAxisName = name;
    }

    public String getYAxisName() {
        return yAxisName;
    }

    public void setAxisNames(String x, String y) {
        this.xAxisName = x;
        this.yAxisName = y;
    }

    public DisplayType getType() {
        return type;
    }

    public void setType(DisplayType type) {
        this.type = type;
    }

    public boolean isPivot() {
        return pivot;
    }

    public void setPivot(boolean pivot) {
        this.pivot = pivot;
    }

    public int getSmoothing() {
        return smoothing;
    }

    public void setSmoothing(int smoothing) {
        this.smoothing = smoothing;
    }
}
