package bunwarpj;

/** Stand-in for the host program FensaZa: Transformation. */
public class Transformation {
}
