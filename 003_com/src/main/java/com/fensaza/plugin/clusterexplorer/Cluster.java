/*
 * Holds one cluster's events as a matrix indexed by parameter, then by event. A BitSet gate marks
 * which events still count, and once the cluster is cleaned, per-event md values are filtered
 * against mdLevel. updateClusterStats pulls each drawn parameter's gated values through
 * getScaledClusterNodeEvents, stores their mean and median, and widens dmin and dmax from
 * whichever statistic useRobust picks; getParameterValues returns that same statistic. Event
 * counts live in three places: size comes from the matrix, nodeSize from the last filtered pass,
 * and getSize from the eventID list, which compareTo orders by. Setters are synchronized, while
 * getters read without the lock.
 */
package com.fensaza.plugin.clusterexplorer;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import com.zaldaza.fensaza.core.Transform;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

public class Cluster implements Comparable<Cluster> {
    protected final static String FLOWSOM = "FlowSOM";
    protected final static String POP_SUFFIX = ".Pop";
    protected final static String POP = "Pop";
    protected final static String NONE = "None";
    private final ArrayList<Point2D.Double> profilePointList;
    private final BitSet inNodeGate;
    /**
     * Rows are parameters and columns are events, so dataMatrix[p][i] is event i's value for
     * parameter p.
     */
    private final double[][] dataMatrix;
    private final double[] mean;
    private final double[] median;
    private int index;
    private int colorIndex;
    private int mappedIndex;
    private ArrayList<Integer> eventID;
    /**
     * Per-event values, read only while cleaned, where an event is kept if its entry is at most
     * mdLevel; null until setMD.
     */
    private double[] md;
    private double mdLevel;
    private boolean robustMD, useRobust, cleaned, merged, usePopName;
    private String itemString;
    private int size;
    /**
     * Volatile, so a read from any thread sees the latest setSelected value without taking the
     * lock.
     */
    private volatile boolean selected;
    private Color color, offColor;
    private String label, popName, parentName;
    private int cleanSize;
    private int nodeSize;
    /**
     * These keep their starting values of 4096 and 0 until updateClusterStats runs with a non-null
     * draw list.
     */
    private double dmin;
    private double dmax;

    /**
     * The event count comes from the first row's length, and every event starts inside the gate;
     * popName is set before setIndexAndLabel because the label rule reads it.
     */
    public Cluster(final int index, final String nodeName, final double[][] datamatrix) {
        popName = nodeName;
        mappedIndex = index;
        parentName = null;
        merged = false;
        useRobust = false;
        robustMD = false;
        usePopName = false;
        itemString = NONE;
        eventID = new ArrayList<>();
        profilePointList = new ArrayList<>();
        dataMatrix = datamatrix;
        final int npar = datamatrix.length;
        mean = new double[npar];
        median = new double[npar];
        cleaned = false;
        mdLevel = 0.0;
        md = null;
        dmin = 4096.0;
        dmax = 0.0;
        // A matrix with no rows makes datamatrix[0] throw, so such a cluster gets size 0 and an
        // empty gate.
        try {
            size = datamatrix[0].length;
        } catch (final ArrayIndexOutOfBoundsException e) {
            size = 0;
        }

        inNodeGate = new BitSet(size);
        if (size > 0) {
            inNodeGate.set(0, size, true);
        }
        nodeSize = size;
        setIndexAndLabel(index);
    }

    /**
     * A popName containing both "FlowSOM" and ".Pop" gives a zero-based label such as "Pop3" for
     * index 3; any other name gives the one-based "4".
     */
    public void setIndexAndLabel(final int index) {
        this.index = index;
        label = popName.contains(FLOWSOM) && popName.contains(POP_SUFFIX) ? POP + index : Integer.toString(index + 1);
    }

    public int getMappedIndex() {
        return mappedIndex;
    }

    public void setMappedIndex(final int mappedIndex) {
        this.mappedIndex = mappedIndex;
    }

    public double getDmin() {
        return dmin;
    }

    public double getDmax() {
        return dmax;
    }

    public boolean isCleaned() {
        return cleaned;
    }

    public synchronized void setCleaned(final boolean cleaned) {
        this.cleaned = cleaned;
    }

    public double[] getMD() {
        return md;
    }

    public synchronized void setMD(double[] md) {
        this.md = md;
    }

    public double getMDLevel() {
        return mdLevel;
    }

    public synchronized void setMDLevel(double mdLevel) {
        this.mdLevel = mdLevel;
    }

    public synchronized void setRobustMD(final boolean robustMD) {
        this.robustMD = robustMD;
    }

    public String getItemString() {
        return itemString;
    }

    public boolean isUsePopName() {
        return usePopName;
    }

    public void setUsePopName(final boolean usePopName) {
        this.usePopName = usePopName;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(final String parentName) {
        this.parentName = parentName;
    }

    public synchronized void setItemString(final String itemString) {
        this.itemString = itemString;
    }

    public ArrayList<Point2D.Double> getProfilePointList() {
        return profilePointList;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(final boolean merged) {
        this.merged = merged;
    }

    public synchronized void setColors(final int colorIndex, final Color on,
                                       final Color off) {
        this.colorIndex = colorIndex;
        color = on;
        offColor = off;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public int getCleanSize() {
        return cleanSize;
    }

    public synchronized void setCleanSize(final int cleanSize) {
        this.cleanSize = cleanSize;
    }

    /**
     * A null draw list leaves all stats unchanged. Otherwise dmin and dmax restart from 5000 and
     * -5000 and are widened only by parameters that return a list.
     */
    public void updateClusterStats(final List<Integer> drawList) {
        if (Objects.nonNull(drawList)) {
            nodeSize = 0;
            dmin = 5000.0;
            dmax = -5000.0;
            drawList.forEach(param -> {
                DoubleArrayList dlist = getScaledClusterNodeEvents(param);
                if (Objects.nonNull(dlist)) {
                    mean[param] = Descriptive.mean(dlist);
                    median[param] = Descriptive.median(dlist);
                    // If either statistic is NaN, both are reset to 0.
                    if (Double.isNaN(mean[param]) | Double.isNaN(median[param])) {
                        mean[param] = 0;
                        median[param] = 0;
                    }
                    // The gathered values were converted with channelToScale, so scaleToChannel
                    // turns the statistics back into channel units.
                    if (com.fensaza.plugin.clusterexplorer.DisplayEngine.useScale) {
                        Transform t = DisplayEngine.getParameterTransform(param);
                        mean[param] = t.scaleToChannel(mean[param]);
                        median[param] = t.scaleToChannel(median[param]);
                    }
                    // The range follows the statistic that getParameterValues returns. For
                    // example, values of 200 and 800 give dmin 50 and dmax 950 after the 150
                    // padding. If no parameter returns a list, the range ends at 4850 and -5150.
                    dmin = Math.min(dmin, useRobust ? median[param]
                            : mean[param]);
                    dmax = Math.max(dmax, useRobust ? median[param]
                            : mean[param]);
                } else {
                    // A null list comes only from a parameter index with no row in dataMatrix.
                    System.out.println("Error processing cluster " + label +
                            ", contains zero events.");
                }
            });
            dmin -= 150.0;
            dmax += 150.0;
        }
    }

    /**
     * Collects parameter p's values for events whose gate bit is set; while cleaned, an event must
     * also have md[i] <= mdLevel, so md must then hold at least size entries. For example, with
     * gate {0,1,2,4}, md [1,3,0.5,2,4] and mdLevel 2, only events 0 and 2 are kept. As a side
     * effect, nodeSize, and cleanSize while cleaned, are set to the kept count.
     */
    DoubleArrayList getScaledClusterNodeEvents(int p) {
        final DoubleArrayList dlist = new DoubleArrayList(size);
        final double[] d;
        try {
            d = dataMatrix[p];
        } catch (final ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return null;
        }
        final double[] dd = d;
        final Transform t = DisplayEngine.getParameterTransform(p);
        if (isCleaned()) {
            if (com.fensaza.plugin.clusterexplorer.DisplayEngine.useScale) {
                IntStream.range(0, size)
                        .filter(i -> inNodeGate.get(i) && md[i] <= mdLevel)
                        .forEach(i -> dlist.add(t.channelToScale(dd[i])));
            } else {
                IntStream.range(0, size)
                        .filter(i -> inNodeGate.get(i) && md[i] <= mdLevel)
                        .forEach(i -> dlist.add(dd[i]));
            }
        } else {
            if (com.fensaza.plugin.clusterexplorer.DisplayEngine.useScale) {
                IntStream.range(0, size)
                        .filter(inNodeGate::get)
                        .forEach(i -> dlist.add(t.channelToScale(dd[i])));
            } else {
                IntStream.range(0, size)
                        .filter(inNodeGate::get)
                        .forEach(i -> dlist.add(dd[i]));
            }
        }
        dlist.trimToSize();
        nodeSize = dlist.size();
        if (isCleaned()) {
            cleanSize = nodeSize;
        }
        return dlist;
    }

    /**
     * Gate bit i takes the bit of its global event id in clrArray. For example, eventID [7,2] and
     * clrArray {7} set bit 0 and clear bit 1; bits past eventID's length stay unchanged.
     */
    public synchronized void setClusterMembershipArray(final BitSet clrArray) {
        for (int i = 0; i < eventID.size(); i++) {
            inNodeGate.set(i, clrArray.get(eventID.get(i)));
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public synchronized void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getNodeSize() {
        return nodeSize;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Returns the live array, not a copy, so callers see later updates from updateClusterStats.
     */
    public double[] getParameterValues() {
        return useRobust ? median : mean;
    }

    public String getLabel() {
        return label;
    }

    public synchronized void setLabel(final String label) {
        this.label = label;
    }

    public String getPopName() {
        return popName;
    }

    public synchronized void setPopName(final String name) {
        popName = name;
    }

    public synchronized void setUseRobust(final boolean useRobust) {
        this.useRobust = useRobust;
    }

    /**
     * Counts the event ID list rather than the matrix, so a cluster reports 0 until setEventID
     * gives it a non-empty list.
     */
    public int getSize() {
        return getEventID().size();
    }

    public Color getOffColor() {
        return offColor;
    }

    public int getIndex() {
        return index;
    }

    public double[][] getDataMatrix() {
        return dataMatrix;
    }

    @Override
    public int compareTo(final Cluster c) {
        return Integer.compare(getSize(), c.getSize());
    }

    public ArrayList<Integer> getEventID() {
        return eventID;
    }

    public void setEventID(ArrayList<Integer> eventID) {
        this.eventID = eventID;
    }

    public BitSet getInNodeGate() {
        return inNodeGate;
    }
}
