package clustering;

/**
 * Stand-in for the clustering library's clustering.Dataset (the library is not served): data
 * points, each a vector of the feature columns.
 */
public class Dataset {

    private final String[] featureNames;
    private final double[][] vectors;

    public Dataset(String[] featureNames, double[][] vectors) {
        this.featureNames = featureNames;
        this.vectors = vectors;
    }

    /** Number of data points. */
    public int size() {
        return vectors.length;
    }

    public int getNumDimensions() {
        return featureNames.length;
    }

    /** One vector per data point: vectors[point][feature]. */
    public double[][] getVectors() {
        return vectors;
    }

    /** The data points, one vector each. */
    public double[][] getDatapoints() {
        return vectors;
    }
}
