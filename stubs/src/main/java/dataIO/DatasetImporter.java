package dataIO;

/** Stand-in for the host program FensaZa: DatasetImporter. */
public class DatasetImporter {
}
