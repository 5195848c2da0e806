package com.fensaza.plugin.elastigate;

/**
 * Bins 2D events onto a square grid and records, per event, which bin it fell in.
 */
public class BinaryMtx {
    public double[] xLim = new double[2];
    public double[] yLim;
    public int[][] binIdx;
    public double[] binCounts;
    public double xRange;
    public double yRange;

    // A BinaryMtx is a data structure arranged by bins, rather than by event.
    // If binCounts is >0 for a given bin index, then at least one event from aData falls within that bin.
    // binCounts is a 1D flattened-ordered array with dimensions [aNumBins, aNumBins].
    // binIdx is a 2D array with size [2, aData[0].length].
    // first dim is [X-axis bin index, Y-axis bin index], 2nd dim is event index.
    BinaryMtx(double[][] aData, double[] aXlim, double[] aYlim, int aNumBins){
        System.arraycopy(aXlim, 0, xLim, 0, aXlim.length);
        yLim = new double[2];
        System.arraycopy(aYlim, 0, yLim, 0, aYlim.length);
        int n = aData[0].length;
        xRange = (aXlim[1]-aXlim[0]);
        yRange = (aYlim[1]-aYlim[0]);
        binIdx = new int[2][n];
        binCounts = new double[aNumBins*aNumBins];
        for (int i=0; i<n; i++){
            // Offsets are clamped to [0, range] before scaling, so values below xLim[0] land in
            // bin 0 and values at or above xLim[1] land in bin aNumBins-1. Example: 256 bins, xLim
            // [0,100], value 50 gives (int)(255*0.5) = 127.
            int curXBinIdx = (int) ((aNumBins-1)*Math.min(1., Math.max(0., (aData[0][i]-aXlim[0]))/xRange));
            int curYBinIdx = (int) ((aNumBins-1)*Math.min(1., Math.max(0., (aData[1][i]-aYlim[0]))/yRange));
            int arrIdx = curYBinIdx*aNumBins + curXBinIdx;
            // Stores 1 rather than incrementing, so binCounts is an occupancy flag, not an event
            // count.
            binCounts[arrIdx] = 1.;
            binIdx[0][i] = curXBinIdx;
            binIdx[1][i] = curYBinIdx;
        }
    }

}
