package dataIO;

import clustering.Dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the clustering library's dataIO.DatasetImporter (the library is not served): reads
 * the feature columns named in the configuration from every source into one Dataset.
 */
public class DatasetImporter {

    private DatasetImporter() {
    }

    /**
     * Rows of all sources, each cut down to the feature columns in the configuration's order. A
     * feature is found by its short column name, else its long name; one a source lacks is an
     * error.
     */
    public static Dataset importDataset(DatasetStub[] stubs, ImportConfigObject config) {
        List<double[]> vectors = new ArrayList<>();
        String[] features = config.featureColumnNames;
        for (DatasetStub stub : stubs) {
            List<String> shortNames = Arrays.asList(stub.getShortColumnNames());
            List<String> longNames = Arrays.asList(stub.getLongColumnNames());
            int[] columns = new int[features.length];
            for (int f = 0; f < features.length; f++) {
                int c = shortNames.indexOf(features[f]);
                columns[f] = c >= 0 ? c : longNames.indexOf(features[f]);
                if (columns[f] < 0) {
                    throw new IllegalArgumentException("No column " + features[f] + " in " + stub.getFileName());
                }
            }
            long rows = stub.getRowCount();
            if (config.limitRowsPerFile > 0) {
                rows = Math.min(rows, config.limitRowsPerFile);
            }
            for (int i = 0; i < rows; i++) {
                double[] row = stub.getRow(i);
                double[] vector = new double[features.length];
                for (int f = 0; f < features.length; f++) {
                    vector[f] = row[columns[f]];
                }
                vectors.add(vector);
            }
            stub.close();
        }
        return new Dataset(features, vectors.toArray(new double[0][]));
    }
}
