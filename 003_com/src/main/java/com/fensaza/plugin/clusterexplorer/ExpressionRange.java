/*
 * Sorts the given values in place, so the caller's array is reordered, then keeps the smallest and
 * largest value. It also keeps the values at two quantile positions, which can be reset later from
 * a sorted array.
 */
package com.fensaza.plugin.clusterexplorer;

import java.util.Arrays;

/**
 * Hold the parameter data min and max values, and the quantized min and max values.
 */
public class ExpressionRange {
    private double qmin;
    private double qmax;
    private final double pmin;
    private final double pmax;

    /**
     * An empty array throws on reading vals[0].
     */
    public ExpressionRange(double[] vals, double qmin, double qmax) {
        Arrays.parallelSort(vals);
        pmin = vals[0];
        pmax = vals[vals.length - 1];
        setQuantRange(vals, qmin, qmax);
    }

    private static int getIndex(double[] vals, double quant) {
        // Rounds quant times (n plus 1) to the nearest index and caps it at n minus 1; for n =
        // 100, quant 0.99 gives 100.49, then 100, capped to 99.
        return Math.min(vals.length - 1, (int) (quant * (vals.length + 1) + 0.5));
    }

    /**
     * Expects vals already sorted; unlike the constructor, it does not sort.
     */
    public void setQuantRange(double[] vals, double qmin, double qmax) {
        this.qmin = vals[getIndex(vals, qmin)];
        this.qmax = vals[getIndex(vals, qmax)];
    }

    public double getQmin() {
        return qmin;
    }

    public double getQmax() {
        return qmax;
    }

    public double getPmin() {
        return pmin;
    }

    public double getPmax() {
        return pmax;
    }
}
