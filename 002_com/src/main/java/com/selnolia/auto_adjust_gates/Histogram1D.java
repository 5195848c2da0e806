package com.selnolia.auto_adjust_gates;

import java.util.Arrays;

public class Histogram1D {
    private int[] binCounts;
    private int[] binIdx;
    private double dataMin;
    private double dataMax;
    private int numBins;

    // Constructor for the class using explicitly given data bounds.
    Histogram1D(int[] aData, double dataMin, double dataMax, int numBins) {
        this.dataMin = dataMin;
        this.dataMax = dataMax;
        this.numBins = numBins;

        binData(aData);
    }

    // Constructor for the class. This is initialized from the non-normalized data.
    // Values not above minThresh are left out of the bins.
    Histogram1D(int[] aData, int numBins, double minThresh) {
        dataMin = minThresh;
        // An empty aData throws from getAsInt().
        dataMax = Arrays.stream(aData).max().getAsInt();
        this.numBins = numBins;
        binDataMinThresh(aData);
    }

    // Constructor for the class. This is initialized from the non-normalized data.
    //
    // This version finds the minimum value and uses that as the initial bin.
    Histogram1D(int[] aData, int numBins) {
        dataMin = Arrays.stream(aData).min().getAsInt();
        dataMax = Arrays.stream(aData).max().getAsInt();
        this.numBins = numBins;
        binData(aData);
    }

    // Bin the data and store the output in private instance fields.
    private void binData(int[] aData) {

        // Calculate the binIdx for each input data point.
        double dataRange = dataMax - dataMin;
        binCounts = new int[numBins];
        binIdx = new int[aData.length];
        for (int i = 0; i < aData.length; i++) {
            // Scales the clamped fraction to 0..numBins-1 and truncates, so only values at dataMax
            // reach the last bin. Example: min 0, max 100, 11 bins puts 55 in bin 5 and 100 in bin
            // 10. If all values are equal, 0/0 gives NaN, which casts to bin 0.
            int curBinIdx = (int) ((numBins - 1) * Math.min(1, Math.max(0, aData[i] - dataMin) / dataRange));
            binIdx[i] = curBinIdx;
            binCounts[curBinIdx] = binCounts[curBinIdx] + 1;
        }
    }

    // Bin the data and store the output in private instance fields. This tosses out the 
    // points not above the minimum threshold. Those points are assigned a binIdx of -1 so they
    // can be tracked.
    private void binDataMinThresh(int[] aData) {

        // Calculate the binIdx for each input data point.
        double dataRange = dataMax - dataMin;
        binCounts = new int[numBins];
        binIdx = new int[aData.length];
        for (int i = 0; i < aData.length; i++) {
            int curBinIdx = -1;
            // Strictly greater, so a value equal to minThresh is also left out and gets -1.
            if (aData[i] > dataMin) {
                curBinIdx = (int) ((numBins - 1) * Math.min(1, Math.max(0, aData[i] - dataMin) / dataRange));
                binCounts[curBinIdx] = binCounts[curBinIdx] + 1;
            }
            binIdx[i] = curBinIdx;
        }
    }

    // Calculate the cumulative sum of an input array.
    public static double[] cumulativeSum(int[] aData) {
        // An empty input throws on result[0]. Sums are returned as doubles.
        double[] result = new double[aData.length];
        result[0] = aData[0];
        for (int i = 1; i < aData.length; i++) {
            result[i] = result[i - 1] + aData[i];
        }
        return result;
    }

    // Return the binIdx for an input aValue. Values outside the bounds are clamped.
    public int valueToBinIdx(double aValue) {
        double range = dataMax - dataMin;
        int result = (int) ((numBins - 1) * Math.min(1, Math.max(0, aValue - dataMin) / range));
        return result;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public int[] getBinCounts() {
        return binCounts;
    }

    public int[] getBinIdx() {
        return binIdx;
    }

    public double getDataMin() {
        return dataMin;
    }

    public double getDataMax() {
        return dataMax;
    }

    public int getNumBins() {
        return numBins;
    }
}
