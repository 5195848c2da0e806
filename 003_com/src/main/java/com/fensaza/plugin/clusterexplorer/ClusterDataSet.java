/*
 * Holds one clustering or gating result for a sample: its clusters, the population membership map,
 * the merge history and display ranges. When event data is given, the set is a cluster set and the
 * constructor computes a 1%–99% expression range for each parameter, along with global display
 * bounds. The runNewClean flag tells the outlier cleaner whether distances must be recomputed or
 * only re-thresholded.
 */
package com.fensaza.plugin.clusterexplorer;

import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.PopNode;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClusterDataSet implements Serializable {
    private String name;                    // Name of the dataset
    private final int parIndex;             // Index of the Cluster Parameter
    private final DataSetType type;         // Cluster set or gate set
    private final Sample sample;            // Sample for this data set
    private int nclusters;                  // Number of clusters
    private boolean merged;                 // True here means that this dataset was altered using the Cluster Explorer
    private boolean runNewClean;            // Set to false if an outlier detection was already performed on the data in this set.
    private final List<Cluster> clusters;
    private ExpressionRange[] exprRange;    // Expression range (0.01 to 0.99 quantiles) for cluster parameter i
    private double globalMin;               // global min on graph display, starts at 5000
    private double globalMax;               // global max on graph display, starts at -5000
    private final Deque<MergeEvent> mergeEvents;    // Merge history
    private final Map<PopNode, BitSet> populationMembershipResult;

    public ClusterDataSet(int parIndex, String name, Sample sample, double[][] data, int nclusters, Map<PopNode, BitSet> populationMembershipResult) {
        // A null data array marks a gate set, and gate sets get no expression ranges or global
        // bounds.
        this.type = Objects.nonNull(data) ? DataSetType.CLUSTERSET : DataSetType.GATESET;
        this.name = name;
        this.parIndex = parIndex;
        this.sample = sample;
        this.setNclusters(nclusters);
        this.populationMembershipResult = populationMembershipResult;
        this.mergeEvents = new ArrayDeque<>();
        // Iterators over this list see a snapshot, so clusters can be added while another thread
        // iterates.
        this.clusters = new CopyOnWriteArrayList<>();
        this.merged = false;
        this.runNewClean = true;
        if (type == DataSetType.CLUSTERSET) {
            calculateDataRange(sample, data);
        }
    }

    /**
     * data is laid out with events as rows and parameters as columns, and is transposed so that
     * each ExpressionRange sees one parameter's values.
     */
    private void calculateDataRange(Sample sample, double[][] data) {
        /*
         * Start min high (5000) and max low (-5000) so the min/max calculation replaces them
         */
        setGlobalMin(5000);
        // If every parameter is derived, the bounds keep these starting values of 5000 and -5000.
        setGlobalMax(-5000);
        setExprRange(new ExpressionRange[data[0].length]);
        double[][] tdata = Algebra.DEFAULT.transpose(new DenseDoubleMatrix2D(data)).toArray();
        int i = 0;
        for (double[] plist : tdata) {
            ExpressionRange range = new ExpressionRange(plist, .01, .99);
            // Derived parameters still get their own range but are left out of the global display
            // bounds.
            if (!sample.getParameter(i).isDerived()) {
                setGlobalMin(Math.min(getGlobalMin(), range.getQmin()));
                setGlobalMax(Math.max(getGlobalMax(), range.getQmax()));
            }
            getExprRange()[i++] = range;
        }
    }

    public String getName() {
        return name;
    }

    public Sample getSample() {
        return sample;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParIndex() {
        return parIndex;
    }

    public Map<PopNode, BitSet> getPopulationMembershipResult() {
        return populationMembershipResult;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    /**
     * This and setnClusters are alternate spellings that delegate to getNclusters and
     * setNclusters.
     */
    public int getnClusters() {
        return getNclusters();
    }

    public void setnClusters(int nclusters) {
        this.setNclusters(nclusters);
    }

    public int getNclusters() {
        return nclusters;
    }

    public void setNclusters(int nclusters) {
        this.nclusters = nclusters;
    }

    public ExpressionRange[] getExprRange() {
        return exprRange;
    }

    public void setExprRange(ExpressionRange[] exprRange) {
        this.exprRange = exprRange;
    }

    public double getGlobalMin() {
        return globalMin;
    }

    public void setGlobalMin(double globalMin) {
        this.globalMin = globalMin;
    }

    public double getGlobalMax() {
        return globalMax;
    }

    public void setGlobalMax(double globalMax) {
        this.globalMax = globalMax;
    }

    public List<Cluster> getClusters() {
        return clusters;
    }

    /**
     * The lock covers only returning the reference; later operations on the deque are not done
     * under it.
     */
    public synchronized Deque<MergeEvent> getMergeEvents() {
        return mergeEvents;
    }

    /**
     * cleanOutliers reads this flag to choose between a full recompute and reusing stored
     * distances.
     */
    public boolean isRunNewClean() {
        return runNewClean;
    }

    public void setRunNewClean(boolean runNewClean) {
        this.runNewClean = runNewClean;
    }

    public DataSetType getType() {
        return type;
    }
}
