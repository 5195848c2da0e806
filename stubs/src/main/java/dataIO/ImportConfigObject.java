package dataIO;

/** Stand-in for the host program FensaZa: ImportConfigObject. */
public class ImportConfigObject {
}
