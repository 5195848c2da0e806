package dataIO;

/**
 * Stand-in for the clustering library's dataIO.DatasetStub (the library is not served): a source
 * of rows of numbers with named columns, which DatasetImporter reads into a Dataset.
 */
public abstract class DatasetStub {

    /** Column names as "name :: stain" where a stain is known. */
    public abstract String[] getLongColumnNames();

    public abstract String[] getShortColumnNames();

    /** The name of row i; null when rows have no names. */
    public abstract String getRowName(int i);

    /** Row i: one value per column. */
    public abstract double[] getRow(int i);

    public abstract long getRowCount();

    /** Rows the source could not read. */
    public abstract String[] getSkippedRows();

    public abstract String getFileName();

    public abstract void close();
}
