package com.zaldaza.fensaza.core.gates;

import com.zaldaza.lib.fjml.types.ScalePoint;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host program FensaZa: a polygon in scale values. */
public class ScalePolygon {

    private final List<ScalePoint> points = new ArrayList<>();

    public void addpoint(ScalePoint p) {
        points.add(p);
    }

    public List<ScalePoint> getPoints() {
        return points;
    }

    /** Even-odd rule. */
    public boolean contains(double x, double y) {
        boolean in = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            double xi = points.get(i).getX(), yi = points.get(i).getY();
            double xj = points.get(j).getX(), yj = points.get(j).getY();
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
