package com.zaldaza.fensaza.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host program FensaZa: maps a parameter's scale values onto the host's 4096
 * display channels (0-4095), linearly, logarithmically or biexponentially (arcsinh).
 */
public class Transform {

    public static final int CHANNELS = 4096;

    public enum Type { LINEAR, LOG, BIEX }

    private final Type type;
    private final double min;
    private final double max;
    /** Linear width of the biexponential transform around zero. */
    private final double cofactor;

    public Transform(Type type, double min, double max) {
        this(type, min, max, 150);
    }

    public Transform(Type type, double min, double max, double cofactor) {
        this.type = type;
        this.max = max > min ? max : min + 1;
        this.min = type == Type.LOG ? Math.max(min, this.max / 1e5) : min;
        this.cofactor = cofactor;
    }

    public static Transform linear(double min, double max) {
        return new Transform(Type.LINEAR, min, max);
    }

    public Type getType() {
        return type;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    /** The scale range the transform spans. */
    public Range getRange() {
        return new Range(min, max);
    }

    public boolean isBiex() {
        return type == Type.BIEX;
    }

    public boolean isLog() {
        return type == Type.LOG;
    }

    /** The linear width of the biexponential transform around zero. */
    public double getCofactor() {
        return cofactor;
    }

    /** The kind of transform as the host names it: Linear, Logarithmic or Biex. */
    public String getPresentationString() {
        switch (type) {
            case LOG:
                return "Logarithmic";
            case BIEX:
                return "Biex";
            default:
                return "Linear";
        }
    }

    private double forward(double v) {
        switch (type) {
            case LOG:
                return Math.log10(Math.max(v, min));
            case BIEX:
                return asinh(v / cofactor);
            default:
                return v;
        }
    }

    private double inverse(double f) {
        switch (type) {
            case LOG:
                return Math.pow(10, f);
            case BIEX:
                return Math.sinh(f) * cofactor;
            default:
                return f;
        }
    }

    private static double asinh(double x) {
        return Math.log(x + Math.sqrt(x * x + 1));
    }

    /** Channel 0-4095 (not clipped) for a scale value. */
    public double scaleToChannel(double scale) {
        double lo = forward(min), hi = forward(max);
        return (forward(scale) - lo) / (hi - lo) * (CHANNELS - 1);
    }

    public double channelToScale(double channel) {
        return channelToScale(channel, CHANNELS - 1);
    }

    /** Scale value of a channel given on a range of 0..channelRange. */
    public double channelToScale(double channel, int channelRange) {
        double lo = forward(min), hi = forward(max);
        return inverse(lo + channel / channelRange * (hi - lo));
    }

    /** Major ticks of an axis drawn with this transform. */
    public Iterator<AxisTick> getAxisTickIterator() {
        List<AxisTick> ticks = new ArrayList<>();
        if (type == Type.LINEAR) {
            double step = Math.pow(10, Math.floor(Math.log10(max - min)));
            if ((max - min) / step < 4) {
                step /= 2;
            }
            for (double v = Math.ceil(min / step) * step; v <= max; v += step) {
                ticks.add(new AxisTick(v, label(v)));
            }
        } else {
            if (type == Type.BIEX) {
                ticks.add(new AxisTick(0, "0"));
            }
            for (int d = 1; d <= 9; d++) {
                double v = Math.pow(10, d);
                if (v >= (type == Type.LOG ? min : cofactor) && v <= max) {
                    ticks.add(new AxisTick(v, "10^" + d));
                    if (type == Type.BIEX && -v >= min) {
                        ticks.add(0, new AxisTick(-v, "-10^" + d));
                    }
                }
            }
        }
        return ticks.iterator();
    }

    private static String label(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }

    /** One axis tick: its scale value and label. */
    public static class AxisTick {
        private final double scaleValue;
        private final String label;

        public AxisTick(double scaleValue, String label) {
            this.scaleValue = scaleValue;
            this.label = label;
        }

        public double getScaleValue() {
            return scaleValue;
        }

        public String getLabel() {
            return label;
        }

        /** True for a major (labelled) tick. */
        public boolean isLabel() {
            return label != null && !label.isEmpty();
        }
    }

    /** A range of scale values. */
    public static class Range {
        private final double min;
        private final double max;

        public Range(double min, double max) {
            this.min = min;
            this.max = max;
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }
    }
}
