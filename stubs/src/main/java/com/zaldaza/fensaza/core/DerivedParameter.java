package com.zaldaza.fensaza.core;

/** Stand-in for the host program FensaZa: a parameter computed for a sample (e.g. by a plug-in). */
public class DerivedParameter extends GParameter {

    public DerivedParameter(Sample sample, String name, double[] data) {
        super(sample, name, "", data, rangeOf(data));
    }

    private static Transform rangeOf(double[] data) {
        double min = 0, max = 1;
        for (double v : data) {
            if (!Double.isNaN(v)) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        return Transform.linear(min, max);
    }

    @Override
    public boolean isDerived() {
        return true;
    }

    void setData(double[] values) {
        data = values;
        setTransform(rangeOf(values));
    }
}
