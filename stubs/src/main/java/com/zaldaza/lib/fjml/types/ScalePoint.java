package com.zaldaza.lib.fjml.types;

/** Stand-in for the host program FensaZa: a point in scale values. */
public class ScalePoint {

    private final double x;
    private final double y;

    public ScalePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
