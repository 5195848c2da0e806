/*
 * Removes outlier events from a cluster by Mahalanobis distance, using either the plain covariance
 * of the cluster or a robust covariance estimated by a Minimum Covariance Determinant (MCD) style
 * random search. cleanOutliers picks the path: a zero p-level resets the cluster, a data set that
 * needs a new clean recomputes every distance, and otherwise only the cut-off is recomputed from
 * distances the cluster already holds. Both distance paths copy the drawn parameters, plus the two
 * map axes when asked, into a parameter-by-event array, then write the distances, cut-off, kept
 * count and level label back into the Cluster. The robust path can be interrupted and returns
 * false when it gives up.
 */
package com.fensaza.plugin.clusterexplorer;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.doublealgo.Statistic;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;

import umontreal.iro.lecuyer.probdist.ChiSquareDistQuick;

public class ClusterCleanUtilities {
    final DisplayEngine displayEngine;

    /**
     * One shared Colt Algebra instance, used by every method here and by all instances of this
     * class.
     */
    final static cern.colt.matrix.linalg.Algebra algebra = new Algebra();
    public final static String NONE = "None";
    public final static String M_IS = "m is ";
    public final static String COLUMNS_OF = " columns of ";
    public final static String EVENTS = " events";
    public final static String MAHALANOBIS_CLEAN_PLEVEL = "MahalanobisClean plevel ";
    public final static String MD = " (MD = ";
    public final static String KEPT = ") kept ";
    public final static String REMOVED = " removed ";
    public final static String ROBUST_MAHALANOBIS_DISTANCE_CLUSTER = "ClusterUtilities::addRobustMahalanobisDistance Cluster ";
    public final static String LEVEL = " level ";
    public final static String DATA_MATRIX_IS = "Data matrix is ";
    public final static String COLUMNS_OF1 = " columns of ";
    public final static String EVENTS1 = " events";
    public final static String PROBLEM_PROCESSING_CLUSTER = "Problem processing cluster ";
    public final static String DONE_ROBUST_MAHALANOBIS_PLEVEL = "Done - Robust Mahalanobis plevel ";
    public final static String RELATIONSHIPS_ARE_PROBABLY_COLLINEAR = "Relationships are probably collinear.";
    public final static String NORMALIZED_DATA_TO_IQR = "Normalized data to IQR...";

    public ClusterCleanUtilities(DisplayEngine displayEngine) {
        this.displayEngine = displayEngine;
    }

    /**
     * Returns false only when the robust path fails or is interrupted; every other path returns
     * true. The degrees of freedom are the number of drawn parameters, plus 2 for the map x and y
     * axes when includeMap is set.
     */
    public boolean cleanOutliers(Cluster cluster, final String chilevel, final boolean robust, final boolean includeMap) {
        double plevel = ExplorerMenuBar.getPmap().get(chilevel);
        int ndf = displayEngine.getDrawList().size();
        if (includeMap) {
            ndf += 2;
        }
        if (plevel == 0) {
            undoClean(cluster);
        } else if (displayEngine.getClusterDataSets().get(displayEngine.getId()).isRunNewClean()) {
            if (robust) {
                return calcRobustMahalanobisDistance(cluster, chilevel, plevel, ExplorerMenuBar.isUseFast(), includeMap);
            } else {
                calcMahalanobisDistance(cluster, chilevel, plevel, includeMap);
            }
        } else if (Objects.nonNull(cluster.getMD())) {
            // Only the level label and cut-off change here, so the stored distances are reused;
            // when the same level is chosen again, nothing is done.
            if (!chilevel.equals(cluster.getItemString())) {
                cluster.setItemString(chilevel);
                // The cut-off is the square root of the chi-square quantile. For example, with 2
                // degrees of freedom and plevel 0.95 the quantile is about 5.991, which gives a
                // cut-off of about 2.448.
                cluster.setMDLevel(Math.sqrt((new ChiSquareDistQuick(ndf)).inverseF(plevel)));
                cluster.setCleaned(true);
            }
        }
        return true;
    }

    /**
     * Restores the cluster to its full size and drops the cut-off; any stored distances are left
     * in place.
     */
    public void undoClean(Cluster cluster) {
        cluster.setCleaned(false);
        cluster.setMDLevel(0d);
        cluster.setItemString(NONE);
        cluster.setCleanSize(cluster.getSize());
    }

    private void calcMahalanobisDistance(Cluster cluster, final String chilevel, double plevel, boolean includeMap) {
        int ndf = displayEngine.getDrawList().size();
        if (includeMap) {
            ndf += 2;
        }
        double[][] d = cluster.getDataMatrix();
        // Rows are parameters and columns are events; every event row of the cluster must have the
        // same length as the first.
        final double[][] data = new double[ndf][d[0].length];
        GetClusterData(includeMap, d, data);

        ChiSquareDistQuick chiSq = new ChiSquareDistQuick(ndf);

        // Transposed so that rows are events and columns are parameters, which is the layout
        // Colt's covariance expects.
        DoubleMatrix2D m = algebra.transpose(new DenseDoubleMatrix2D(data));
        ClusterExplorer.logger.info(M_IS + m.columns() + COLUMNS_OF + m.rows() + EVENTS);
        DoubleMatrix2D inv = algebra.inverse(Statistic.covariance(m));
        double[] smeans = new double[ndf];
        int nevents = m.rows();
        final double numberOfEvents = nevents;
        // Each parallel task writes only its own smeans slot, so the tasks share no element.
        IntStream.range(0, m.columns()).parallel().forEach(i -> {
            for (int j = 0; j < numberOfEvents; j++) {
                smeans[i] += data[i][j];
            }
            smeans[i] /= numberOfEvents;
        });
        double[] sm = new double[ndf];
        ArrayList<Double> mdArray = new ArrayList<>();
        double mdLevel = Math.sqrt(chiSq.inverseF(plevel));
        int keep = 0;
        int remove = 0;
        for (int row = 0; row < nevents; row++) {
            for (int col = 0; col < ndf; col++) {
                // The sign of the difference does not matter, because the quadratic form below
                // squares it.
                sm[col] = smeans[col] - data[col][row];
            }
            DenseDoubleMatrix1D meanDiff = new DenseDoubleMatrix1D(sm);
            double mdist = Math.sqrt(algebra.mult(algebra.mult(inv, meanDiff), meanDiff));
            mdArray.add(mdist);
            // A distance exactly equal to the cut-off counts as kept.
            if (mdist > mdLevel) {
                remove++;
            } else {
                keep++;
            }
        }
        ClusterExplorer.logger.info(MAHALANOBIS_CLEAN_PLEVEL + plevel + MD + mdLevel + KEPT + keep + REMOVED + remove);
        cluster.setCleaned(true);
        cluster.setRobustMD(false);
        // Distances are stored in event order, one per event, for later filtering against the
        // cut-off.
        cluster.setMD(mdArray.stream().mapToDouble(a -> a).toArray());
        cluster.setMDLevel(mdLevel);
        cluster.setCleanSize(keep);
        cluster.setItemString(chilevel);
    }

    /**
     * Copies whole parameter rows in increasing parameter index: drawn parameters first by test,
     * then the map x and y axes when includeMap is set. data must have a row for every row copied.
     */
    private void GetClusterData(boolean includeMap, double[][] d, double[][] data) {
        int index = 0;
        for (int par = 0; par < d.length; par++) {
            if (displayEngine.getDrawList().contains(par)) {
                System.arraycopy(d[par], 0, data[index++], 0, d[par].length);
            } else if (includeMap) {
                if (par == displayEngine.getMapx() || par == displayEngine.getMapy()) {
                    System.arraycopy(d[par], 0, data[index++], 0, d[par].length);
                }
            }
        }
    }

    /*
     * Calculate robust Mahalanobis distance
     */
    private boolean calcRobustMahalanobisDistance(Cluster cluster, final String chilevel, double plevel, boolean fast, boolean includeMap) {
        int ndf = displayEngine.getDrawList().size();
        if (includeMap) {
            ndf += 2;
        }

        double[][] d = cluster.getDataMatrix();
        final double[][] data = new double[ndf][d[0].length];
        ClusterExplorer.logger.info(ROBUST_MAHALANOBIS_DISTANCE_CLUSTER + (cluster.getIndex() + 1) + LEVEL + chilevel);

        GetClusterData(includeMap, d, data);

        ChiSquareDistQuick chiSq = new ChiSquareDistQuick(ndf);

        DoubleMatrix2D m = algebra.transpose(new DenseDoubleMatrix2D(data));
        ClusterExplorer.logger.info(DATA_MATRIX_IS + m.columns() + COLUMNS_OF1 + m.rows() + EVENTS1);

        DoubleMatrix2D mcdcov;

        StringBuilder message = new StringBuilder();
        // The covariance comes from the MCD search, while the centre below is still the plain mean
        // of all events.
        mcdcov = covmcd(m, fast, message);
        if (Objects.isNull(mcdcov)) {
            cluster.setCleaned(false);
            cluster.setMD(null);
            // message holds the reason covmcd gave for returning null, so the user sees why this
            // cluster was skipped.
            JOptionPane.showMessageDialog(displayEngine.getClusterFrame(), message.toString(), PROBLEM_PROCESSING_CLUSTER + (cluster.getIndex() + 1), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // The MCD search can be long; an interrupt clears the result so that no partial distances
        // are kept.
        if (Thread.currentThread().isInterrupted()) {
            cluster.setCleaned(false);
            cluster.setMD(null);
            return false;
        }

        DoubleMatrix2D invrcov = algebra.inverse(mcdcov);

        double[] means = new double[ndf];
        for (int i = 0; i < m.columns(); i++) {
            means[i] = DoubleStream.of(data[i]).average().orElse(Double.NaN);
        }

        double[] diff = new double[ndf];
        ArrayList<Double> mdArray = new ArrayList<>();
        double mdLevel = Math.sqrt(chiSq.inverseF(plevel));
        int keep = 0, remove = 0;
        for (int row = 0; row < data[0].length; row++) {
            for (int col = 0; col < ndf; col++) {
                diff[col] = means[col] - data[col][row];
            }
            DoubleMatrix1D mDiff = new DenseDoubleMatrix1D(diff);
            double mdist = Math.sqrt(algebra.mult(algebra.mult(invrcov, mDiff), mDiff));
            mdArray.add(mdist);
            if (mdist > mdLevel) {
                remove++;
            } else {
                keep++;
            }
            // Checked after each event, so a cancel stops the loop within one event.
            if (Thread.currentThread().isInterrupted()) {
                cluster.setCleaned(false);
                cluster.setMD(null);
                return false;
            }
        }

        ClusterExplorer.logger.info(DONE_ROBUST_MAHALANOBIS_PLEVEL + plevel + MD + mdLevel + KEPT + keep + REMOVED + remove + "\n");
        cluster.setCleaned(true);
        cluster.setRobustMD(true);
        cluster.setMD(mdArray.stream().mapToDouble(a -> a).toArray());
        cluster.setMDLevel(mdLevel);
        cluster.setCleanSize(keep);
        cluster.setItemString(chilevel);
        return true;
    }

    /*
     * Calculate the Minimal Covarience Determinate (MCD) estimator
     * m             - n x p matrix, rows = events, columns = parameters
     * fast          - whether to do fast or thorough calculation
     * message       - receives the reason when no estimate can be made
     */
    private DoubleMatrix2D covmcd(DoubleMatrix2D m, boolean fast, StringBuilder message) {
        // Returns null with a reason in message when the sample is too small, the quantile is out
        // of range, a column has zero IQR, or the search never improves after its first trial.
        // Otherwise it returns a p-by-p covariance in the original units.
        int n = m.rows();
        int p = m.columns();
        int quant;

        if (n < p + 1) {
            message.append("At least ").append(p + 1).append(" events are needed with ").append(p).append(" dimensions.");
            return null;
        }
        // This is half of n + p + 1, rounded down. For example, n = 100 and p = 4 gives 52 events
        // in each subset.
        quant = (int) Math.floor((n + p + 1.0) / 2.0);
        if (quant < (p + 1)) {
            message.append("Quantile must be at least ").append(p + 1);
            return null;
        }
        // Small samples fail here. For example, n = 5 and p = 4 gives a quantile of 5, which is
        // more than n - 1 = 4.
        if (quant > n - 1) {
            message.append("Quantile must be at most ").append(n - 1);
            return null;
        }
        ChiSquareDistQuick chi = new ChiSquareDistQuick(p);
        double[][] raw = m.toArray(); //get a handle to the matrix

        //get column iqrs
        final double[] iqr = new double[p];
        double[][] rawCxR; // Param x Event

        rawCxR = algebra.transpose(m).toArray();
        StringBuilder iqrbuff = new StringBuilder("IQRs: ");
        int col = 0;
        // One buffer is reused for every column; IQR needs sorted input, so each column is copied
        // in and sorted in this buffer.
        double[] dval = new double[n];
        for (double[] ev : rawCxR) {
            System.arraycopy(ev, 0, dval, 0, n);
            Arrays.parallelSort(dval);
            iqr[col] = IQR(dval);
            // A zero IQR would make the scaling below divide by zero.
            if (iqr[col] == 0) {
                message.append("At least one data matrix column has an IQR of 0.\nDiscovered in column index ").append(col).append(".\nThis is usually caused by including a parameter like SampleID where\nthe column variance is zero.");
                return null;
            }
            iqrbuff.append(Config.df2.format(iqr[col])).append(" ");
            col++;
        }
        ClusterExplorer.logger.info(iqrbuff.toString());

        // divide the rows by the iqr
        for (double[] row : raw) {
            // Scaling each column by its IQR puts parameters with very different spreads on a
            // comparable scale for the determinant search; the result is scaled back at the end.
            for (int j = 0; j < p; j++) {
                row[j] /= iqr[j];
            }
        }
        ClusterExplorer.logger.info(NORMALIZED_DATA_TO_IQR);

        double[][] subsetRxC = new double[quant][p];
        AtomicReference<Double> bestdet = new AtomicReference<>();
        AtomicReference<int[]> bestSample = new AtomicReference<>();
        bestdet.set(0d);
        AtomicInteger improved = new AtomicInteger(0);
        // Each trial draws one random subset, so the thorough mode simply samples ten times as
        // many subsets.
        int nTrials = (fast ? 500 : 5000);  // number of random subsets to try

        //get subset covariances
        IntStream.range(0, nTrials).parallel().forEach(sequence -> {
            // The quant indices are drawn independently, so one event can appear more than once in
            // a subset.
            int[] rlist = ThreadLocalRandom.current().ints(0, n - 1).limit(quant).toArray();
            // make the subset matrix; each trial uses its own so parallel trials do not overwrite each other
            double[][] trialSubset = new double[quant][p];
            for (int i = 0; i < quant; i++) {
                System.arraycopy(raw[rlist[i]], 0, trialSubset[i], 0, p);
            }
            // The determinant of a subset's covariance measures its spread, and a smaller
            // determinant means a tighter subset.
            double determinant = algebra.det(Statistic.covariance(new DenseDoubleMatrix2D(trialSubset)));
            // if this si the first or we have a new smallest determinant
            synchronized (bestdet) {
                // A stored best of 0 is read as "not yet set", so a later trial can still replace
                // a subset whose determinant is exactly 0. The lock keeps the read and the two
                // writes together across parallel trials.
                if ((bestdet.get() == 0) || (determinant < bestdet.get())) {
                    bestdet.set(determinant);
                    bestSample.set(rlist);
                    improved.getAndIncrement();
                }
            }
        });
        // A count of exactly one means only the first accepted trial ever set the best, and no
        // other subset beat it.
        if (improved.get() - 1 == 0) {
            message.append(RELATIONSHIPS_ARE_PROBABLY_COLLINEAR);
            return null;
        }
        ClusterExplorer.logger.info("Best cov determinante: " + bestdet.get() + " improved sampled sequence " + improved.get() + "/" + nTrials + " times.");

        // A one-element array serves as a counter that the lambda can change.
        int[] idx = new int[1];
        IntStream.of(bestSample.get()).forEach(rndIndex ->
                System.arraycopy(raw[rndIndex], 0, subsetRxC[idx[0]++], 0, p));
        DoubleMatrix2D bestdat = DoubleFactory2D.dense.make(subsetRxC);
        double[][] besttdat = algebra.transpose(bestdat).toArray();
        double[] means = new double[p];
        int par = 0;
        for (double[] ev : besttdat) {
            means[par++] = DoubleStream.of(ev).average().orElse(Double.NaN);
        }
        DoubleMatrix2D cov = Statistic.covariance(bestdat);
        DoubleMatrix2D rcovinv = algebra.inverse(cov);
        double[] centered = new double[p];
        ArrayList<Double> distance = new ArrayList<>();
        for (int row = 0; row < n; row++) {
            for (int cols = 0; cols < p; cols++) {
                centered[cols] = means[cols] - raw[row][cols];
            }
            DoubleMatrix1D mdiff = new DenseDoubleMatrix1D(centered);
            // No square root is taken, so these are squared distances, which is the form the
            // chi-square quantiles below apply to.
            double mdist = algebra.mult(algebra.mult(rcovinv, mdiff), mdiff);
            distance.add(mdist);
        }

        // now get the qunatile and adjust
        double q = quant / (double) n;
        double qMD = getQuant(distance, q);
        double qchisq = chi.inverseF(q);
        // The distance at quantile q is rescaled to the 0.975 chi-square point. For example, with
        // p = 2 and q near 0.5 the ratio is about 7.378 / 1.386 ≈ 5.32.
        double cutoff = qMD * chi.inverseF(0.975) / qchisq;
        ArrayList<double[]> events = new ArrayList<>();
        // Only events strictly below the cut-off are kept, and the final covariance is taken over
        // them.
        IntStream.range(0, n).filter(i -> distance.get(i) < cutoff).forEach(i -> events.add(raw[i]));
        double[][] z = new double[events.size()][p];
        IntStream.range(0, events.size()).parallel().forEach(i -> System.arraycopy(events.get(i), 0, z[i], 0, p));
        double[][] rcov = Statistic.covariance(new DenseDoubleMatrix2D(z)).toArray();
        //need to adjust by iqar
        for (int i = 0; i < rcov.length; i++) {
            for (int j = 0; j < rcov[0].length; j++) {
                // Undoes the IQR scaling: the covariance of x/a and y/b is cov(x, y)/(a·b), so
                // each entry is multiplied back by both IQRs.
                rcov[i][j] *= iqr[j] * iqr[i];
            }
        }
        return new DenseDoubleMatrix2D(rcov);
    }

    /*
     * Interquartile range
     * d - data
     */
    protected double IQR(double d[]) {

        // indices for 25th and 75th percentiles
        double q1 = .25 * (d.length + 1);
        // The input must be sorted in ascending order. For length 9, q1 = 2.5 and q3 = 7.5, which
        // round to indices 3 and 8.
        double q3 = .75 * (d.length + 1);

        // take nearest index, kept inside the array
        int i25 = Math.min(d.length - 1, (int) (q1 + 0.5));
        // Rounding q3 up can reach the array length, so both indices are capped at the last
        // element.
        int i75 = Math.min(d.length - 1, (int) (q3 + 0.5));

        return d[i75] - d[i25];
    }

    /*
     * Get the specified position of the sorted 1D DoubleMatrix 
     * dist - distance of covmcd estimation
     * q    - quantile
     */
    protected double getQuant(ArrayList<Double> dist, double q) {
        // The input list is copied into an array before sorting, so its order is left as it was.
        // For 100 values and q = 0.52, 0.52 × 101 + 0.5 = 53.02, which gives index 53.
        double[] vals = dist.stream().mapToDouble(a -> a).toArray();
        Arrays.parallelSort(vals);
        int index = Math.min(vals.length - 1, (int) ((q * (vals.length + 1)) + 0.5));
        return vals[index];
    }
}
