package com.zaldaza.lib.gui.numberfields;

/** Stand-in for the host program FensaZa: FJNumberFormatter, turns doubles into text and back. */
public interface FJNumberFormatter {

    /** The value as text. */
    String formattedDouble(Double value);

    /** The fraction as a percentage, as text (0.25 gives 25). */
    String formattedPercentDouble(double value);

    /** The number written in the text. */
    double parseDouble(String value);
}
