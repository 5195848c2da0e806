/*
 * Converts doubles to and from text for number fields. A null value prints as an empty string, and
 * any text that cannot be parsed reads as zero.
 */
package com.fensaza.plugin.normalization.curateTemplate;

import com.zaldaza.lib.gui.numberfields.FJNumberFormatter;

public class DoubleNumberFormatter implements FJNumberFormatter {

    public String formattedDouble(Double value) {
        if (value == null) {
            return "";
        } else {
            return String.valueOf(value);
        }
    }

    public String formattedPercentDouble(double value) {
        // Scales a fraction to a percentage without adding a sign: 0.25 becomes "25.0".
        return String.valueOf(value * 100);
    }

    public double parseDouble(String value) {
        // Starts at 0.0 so that on a failed parse, such as "abc" or null, the caller gets zero
        // instead of an exception.
        double ret = 0.0;
        try {
            ret = Double.parseDouble(value);
        } catch (Exception e) {
            // Not a number.
        }
        return ret;
    }

}
