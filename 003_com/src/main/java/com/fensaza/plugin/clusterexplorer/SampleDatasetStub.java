/*
 * Exposes a sample's parameter data through the DatasetStub row interface, limited to the rows
 * named by a lookup of row indices. It fills a column-major array, one parameter per parallel
 * task, then transposes it with Colt into the rows that getRow returns. Cluster columns named in
 * clusterSetHashMap are rounded; other columns are scaled to channel values by each parameter's
 * transform. Row names are null, skipped rows are empty and close does nothing.
 */
package com.fensaza.plugin.clusterexplorer;

import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.Transform;
import com.zaldaza.fensaza.core.nodes.SampleNode;

import dataIO.DatasetStub;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;

public class SampleDatasetStub extends DatasetStub {
    private final AtomicReference<Sample> sample;
    /**
     * Name prefixes whose derived cluster columns are divided by 100 before rounding.
     */
    private final CopyOnWriteArrayList<String> multiplierColumns = new CopyOnWriteArrayList<>(Arrays.asList("FlowSOM", "FlowMeans"));
    /**
     * Holds columns as rowsT[parameter][row]; rows is the transpose, rows[row][parameter].
     */
    private double[][] rowsT;
    private double[][] rows;
    private int numRows;
    private boolean useLookup;
    final HashMap<Integer, String> clusterSetHashMap;
    private final SampleNode sampleNode;
    private final AtomicInteger anySequenceVal = new AtomicInteger(0);

    public SampleDatasetStub(Sample s, HashMap<Integer, String> clusterSetHashMap, int[] lookup) {
        sample = new AtomicReference<>(s);
        this.clusterSetHashMap = clusterSetHashMap;
        this.numRows = s.getSampleNode().getSample().getTotal();
        sampleNode = s.getSampleNode();
        // Each lookup entry is a row index into the sample node's data, and row r here is sample
        // row lookup[r]. A lookup longer than the sample total throws IllegalStateException.
        if (lookup.length <= numRows) {
            initRowsSubsample(lookup);
            // The row count becomes the lookup size, not the sample total.
            this.numRows = lookup.length;
        } else {
            throw new IllegalStateException("Lookup is larger than the total sample size");
        }
    }

    @Override
    public String[] getLongColumnNames() {
        return sample.get().getParameterLongNamesArray();
    }

    @Override
    public String[] getShortColumnNames() {
        return sample.get().getParameterNames();
    }

    @Override
    public String getRowName(int i) {
        return null;
    }

    @Override
    public double[] getRow(int i) {
        // Builds rows over the whole sample on first use if none exist yet.
        if (Objects.isNull(rows)) initRows();
        return rows[i];
    }

    private void initRows() {
        initRowsSubsample(null);
    }

    private void initRowsSubsample(int[] lookup) {
        int nPars = sample.get().getNParms();
        useLookup = Objects.nonNull(lookup);
        AtomicInteger total = new AtomicInteger(lookup == null ? sample.get().getTotal() : lookup.length);
        rowsT = new double[nPars][total.get()];
        AtomicLong ltime = new AtomicLong(0L);
        long start = System.nanoTime();
        // Each task writes only its own rowsT slot, so columns don't interfere. ltime sums the
        // per-column times to report processor time next to wall time.
        IntStream.range(0, nPars).parallel()
                .filter(paramIndex -> Config.forbiddenColumns.stream().noneMatch(s -> sample.get().getParameter(paramIndex).getName().matches(s)))
                .forEach(paramIndex -> ltime.addAndGet(getFensaZaParameter(lookup, paramIndex)));

        long elapsed = System.nanoTime() - start;
        System.out.println("Elapsed time " + elapsed / 1.0E9 + " total processor time " + ltime.doubleValue() / 1.0E9 + " sec lookup = " + lookup.length);
        // The transpose turns nPars × rows into rows × nPars.
        rows = Algebra.DEFAULT.transpose(new DenseDoubleMatrix2D(rowsT)).toArray();
    }

    /**
     * Fills one column from the sample node's data and returns the nanoseconds it took.
     */
    private long getFensaZaParameter(int[] lookup, int paramIndex) {
        long start = System.nanoTime();
        GParameter p = sample.get().getParameter(paramIndex);
        double[] parameterData = p.getParameterData(sampleNode, false);
        Transform t = p.getTransform();
        if (p.isCompensated() | Objects.isNull(p.getCompensatedEquivalent())) {
            // A cluster column is one whose name appears among the values of clusterSetHashMap.
            boolean clusterColumn = clusterSetHashMap.containsValue(p.getName());
            if (p.isDerived() && clusterColumn) {
                // A derived cluster column with a multiplier prefix holding 1250 becomes
                // round(12.5) = 13. Other cluster columns keep factor 1 and are only rounded.
                double scalefactor = 1. / (multiplierColumns.stream().anyMatch(s -> p.getName().startsWith(s)) ? 100. : 1.);
                System.out.println("Importing subsampled derived row #" + paramIndex +
                        ", name=" + p.getName() + " len: " + rowsT[paramIndex].length + " t " + t.getRange().getMin() + " " + t.getRange().getMax() + " mfactor = " + scalefactor);
                // With a lookup, rows follow lookup order, repeats included.
                rowsT[paramIndex] = useLookup ? IntStream.of(lookup).mapToDouble(i -> Math.round(scalefactor * parameterData[i])).toArray() :
                        DoubleStream.of(parameterData).map(v -> Math.round(v * scalefactor)).toArray();
            } else {
                System.out.println("Importing subsampled transformed row #" + paramIndex +
                        ", name=" + p.getName() + " len: " + rowsT[paramIndex].length + " t " + t.getRange().getMin() + " " + t.getRange().getMax());
                rowsT[paramIndex] = useLookup ? IntStream.of(lookup).mapToDouble(i -> t.scaleToChannel(parameterData[i])).toArray() :
                        DoubleStream.of(parameterData).map(t::scaleToChannel).toArray();
            }

        } else {
            System.out.println("Importing subsampled transformed row #" + paramIndex +
                    ", name=" + p.getName() + " len: " + rowsT[paramIndex].length + " t " + t.getRange().getMin() + " " + t.getRange().getMax());
            rowsT[paramIndex] = useLookup ? IntStream.of(lookup).mapToDouble(i -> t.scaleToChannel(parameterData[i])).toArray() :
                    DoubleStream.of(parameterData).map(t::scaleToChannel).toArray();
        }
        // Advances the shared progress monitor once per finished column, on the Swing event
        // thread.
        SwingUtilities.invokeLater(() -> ClusterExplorer.progressMonitor.get().setProgress(anySequenceVal.getAndIncrement()));
        return System.nanoTime() - start;
    }

    @Override
    public long getRowCount() {
        return numRows;
    }

    @Override
    public String[] getSkippedRows() {
        return new String[0];
    }

    @Override
    public String getFileName() {
        return sample.get().getShortFilename();
    }

    @Override
    public void close() {

    }
}
