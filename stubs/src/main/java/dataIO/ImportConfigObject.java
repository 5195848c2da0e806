package dataIO;

/**
 * Stand-in for the clustering library's dataIO.ImportConfigObject (the library is not served): what
 * DatasetImporter reads from its sources: the feature columns (by short name) and a limit on the
 * rows read from each source (-1: all). The stand-in knows only RescaleType.NONE and
 * TransformationType.NONE, so the data set's name, the other columns and the rescaling and
 * transformation settings are accepted but not used.
 */
public class ImportConfigObject {

    public enum RescaleType { NONE }

    public enum TransformationType { NONE }

    final String[] featureColumnNames;
    final int limitRowsPerFile;

    public ImportConfigObject(String datasetName, String[] featureColumnNames, String[] otherColumnNames,
            RescaleType rescaleType, TransformationType transformationType, double transformationParameter,
            double rescaleParameter, boolean rescaleSeparately, int limitRowsPerFile, double minValue,
            double maxValue) {
        this.featureColumnNames = featureColumnNames;
        this.limitRowsPerFile = limitRowsPerFile;
    }
}
