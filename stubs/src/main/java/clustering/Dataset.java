package clustering;

/** Stand-in for the host program FensaZa: Dataset. */
public class Dataset {
}
