package dataIO;

/** Stand-in for the host program FensaZa: DatasetStub. */
public class DatasetStub {
}
