/*
 * Converts between doubles and text for number fields using Double's plain string forms, with
 * percent output scaled by 100.
 */
package com.fensaza.plugin.graphs.violin;

import com.zaldaza.lib.gui.numberfields.FJNumberFormatter;

public class DoubleNumberFormatter implements FJNumberFormatter {

    @Override
    public String formattedDouble(Double value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value.doubleValue());
    }

    @Override
    public String formattedPercentDouble(double value) {
        // 0.25 gives "25.0", and no percent sign is added.
        return String.valueOf(value * 100);
    }

    @Override
    public double parseDouble(String value) {
        // Stays 0 when parsing throws, so null, empty or malformed text all read as zero.
        double ret = 0D;
        try {
            ret = Double.parseDouble(value);
        } catch (Exception ex) {
        }
        return ret;
    }

}
