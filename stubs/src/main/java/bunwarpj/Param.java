package bunwarpj;

/** Stand-in for the host program FensaZa: Param. */
public class Param {
}
