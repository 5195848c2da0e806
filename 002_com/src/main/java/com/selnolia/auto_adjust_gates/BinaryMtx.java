package com.selnolia.auto_adjust_gates;

/** A binary (0 or 1) matrix of binned data points */
public class BinaryMtx {
    public int numBins;
    public double xRange;
    public double yRange;
    public double[] xLim;
    public double[] yLim;
    /** Stores the bin_index x and y for each data point*/
    public int[][] binIdx;
    /** A 1D serialized representation of the matrix, row by row.
     * A bin is 1 if any data point falls into it, otherwise 0 */
    public double[] binCounts;

    /** Constructor for a binary bin count image from a data matrix
     *
     * @param aData Array of x and y values for the data, indexed as [x/y][val]
     * @param aXlim Two elements array of lower and upper xlim values
     * @param aYlim Two elements array of lower and upper ylim values
     * @param aNumBins The number of bins in the images
     */
    public BinaryMtx(double[][] aData, double[] aXlim, double[] aYlim, int aNumBins) {
        numBins=aNumBins;
        xLim = new double[2];
        // Copies aXlim.length elements. More than two throws IndexOutOfBoundsException, and fewer
        // leaves zeros.
        System.arraycopy(aXlim, 0, xLim, 0, aXlim.length);
        yLim = new double[2];
        System.arraycopy(aYlim, 0, yLim, 0, aYlim.length);
        // n comes from the x row, so the y row must hold at least n values.
        int n = aData[0].length;
        xRange = aXlim[1]-aXlim[0];
        yRange = aYlim[1]-aYlim[0];

        int curXBinIdx;
        int curYBinIdx;

        binIdx = new int[2][n];
        binCounts = new double[aNumBins*aNumBins];

        for (int i=0;i<n;i++){
            // Scale each value into [0, 1] within the limits and map it to a bin index
            curXBinIdx =  (int) ((aNumBins-1)*Math.min(1,(Math.max(0,(aData[0][i]-aXlim[0])) / xRange)));
            curYBinIdx =  (int) ((aNumBins-1)*Math.min(1,(Math.max(0,(aData[1][i]-aYlim[0])) / yRange)));

            /*
            The bins are arranged in sequential rows like a standard image, where
             subsequent values are row by row, left to right.
             */
            int arrIdx = curYBinIdx*aNumBins + curXBinIdx;
            // Sets the bin to 1 rather than incrementing, so duplicate points leave a single 1.
            binCounts[arrIdx] = 1 ;

            binIdx[0][i] = curXBinIdx;
            binIdx[1][i] = curYBinIdx;
        }
    }

    /**
     * Returns a [y][x] grid where occupied bins become aValue and empty bins become 0. For
     * example, 255 gives a black and white image.
     */
    public int[][] scaleMtxToIntValue(int aValue){
        // Pixels are stored in the array in row by row order
        int[][] result = new int[numBins][numBins];
        for (int i = 0; i< (numBins*numBins);i++){
            // x is the remainder, y is the quotient
            int xBin = i%numBins;
            // Integer division already floors here, since i is never negative.
            int yBin = (int) Math.floor(i/numBins);
            // Note: after multiplying, numbers less than 1 will round to 0.
            result[yBin][xBin] = (int) (aValue*binCounts[i]);
        }
        return  result;
    }
}
