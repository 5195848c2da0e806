package com.zaldaza.fensaza.core;

import com.zaldaza.fensaza.core.nodes.PopNode;

import java.util.BitSet;

/**
 * Stand-in for the host program FensaZa: one parameter (column) of a sample, with its scale values
 * for every event and the transform that maps them onto channels.
 */
public class GParameter implements Cloneable {

    private final Sample sample;
    private final String name;
    private String stain;
    protected double[] data;
    private Transform transform;
    private int parameterIndex = -1;

    public GParameter(Sample sample, String name, String stain, double[] data, Transform transform) {
        this.sample = sample;
        this.name = name;
        this.stain = stain == null ? "" : stain;
        this.data = data;
        this.transform = transform;
    }

    public Sample getSample() {
        return sample;
    }

    public String getName() {
        return name;
    }

    public String getStain() {
        return stain;
    }

    public void setStain(String stain) {
        this.stain = stain == null ? "" : stain;
    }

    /** "name :: stain", or the name alone when the parameter has no stain. */
    public String getLongName() {
        return stain.isEmpty() ? name : name + " :: " + stain;
    }

    public Transform getTransform() {
        return transform;
    }

    public void setTransform(Transform transform) {
        this.transform = transform;
    }

    public double getMin() {
        return transform.getMin();
    }

    public double getMax() {
        return transform.getMax();
    }

    public boolean isDerived() {
        return false;
    }

    public boolean isCompensated() {
        return name.startsWith("Comp-");
    }

    /** The compensated parameter standing for this one ("Comp-" + name), or null. */
    public GParameter getCompensatedEquivalent() {
        return isCompensated() ? this : sample.getParameter("Comp-" + name);
    }

    /** All events' scale values of the sample. */
    public double[] getData() {
        return data;
    }

    /**
     * The values of the events in the population, in event order; channel values (0-4095) when
     * asChannel is set, else scale values.
     */
    public double[] getParameterData(PopNode node, boolean asChannel) {
        BitSet mask = node.getEventMask();
        double[] result = new double[mask.cardinality()];
        int k = 0;
        for (int i = mask.nextSetBit(0); i >= 0; i = mask.nextSetBit(i + 1)) {
            result[k++] = asChannel ? transform.scaleToChannel(data[i]) : data[i];
        }
        return result;
    }

    /** A parameter name reduced to letters, digits and the characters - _ . for matching. */
    public static String normalizeName(String name, boolean lowerCase, String replacement) {
        String n = name == null ? "" : name.trim().replaceAll("[^A-Za-z0-9_.\\-]", replacement == null ? "" : replacement);
        return lowerCase ? n.toLowerCase() : n;
    }

    @Override
    public String toString() {
        return getLongName();
    }

    /** Position of the parameter in its sample (as set on a copy, else looked up). */
    public int getParameterIndex() {
        return parameterIndex >= 0 ? parameterIndex : sample.getAllParameters().indexOf(this);
    }

    public void setParameterIndex(int index) {
        this.parameterIndex = index;
    }

    /** A copy with the same name, stain, values and transform; changing its transform leaves this one alone. */
    @Override
    public GParameter clone() {
        try {
            return (GParameter) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
