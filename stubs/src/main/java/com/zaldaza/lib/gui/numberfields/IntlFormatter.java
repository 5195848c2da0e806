package com.zaldaza.lib.gui.numberfields;

import java.text.NumberFormat;
import java.text.ParsePosition;

/** Stand-in for the host program FensaZa: IntlFormatter, locale number text with at most N decimals. */
public class IntlFormatter implements FJNumberFormatter {

    private final NumberFormat fFormat;

    public IntlFormatter(int decimals) {
        fFormat = NumberFormat.getNumberInstance();
        fFormat.setGroupingUsed(false);
        fFormat.setMinimumFractionDigits(0);
        fFormat.setMaximumFractionDigits(decimals);
    }

    /** The value with at most the set number of decimals; null gives an empty string. */
    @Override
    public String formattedDouble(Double value) {
        if (value == null) {
            return "";
        }
        synchronized (fFormat) {
            return fFormat.format(value.doubleValue());
        }
    }

    @Override
    public String formattedPercentDouble(double value) {
        return formattedDouble(value * 100);
    }

    /** Parses the whole text; throws NumberFormatException if it is not a number. */
    @Override
    public double parseDouble(String value) {
        if (value == null) {
            throw new NumberFormatException("null");
        }
        String text = value.trim();
        ParsePosition position = new ParsePosition(0);
        Number number;
        synchronized (fFormat) {
            number = fFormat.parse(text, position);
        }
        if (number == null || position.getIndex() != text.length()) {
            throw new NumberFormatException("Not a number: \"" + value + "\"");
        }
        return number.doubleValue();
    }
}
