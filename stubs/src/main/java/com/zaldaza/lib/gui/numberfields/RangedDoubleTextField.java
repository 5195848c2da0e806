package com.zaldaza.lib.gui.numberfields;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

/** Stand-in for the host program FensaZa: RangedDoubleTextField, a number field clamped to [min, max]. */
public class RangedDoubleTextField extends FJFormattedTextField {
    // Text is shown and read through the given FJNumberFormatter; text it cannot read is
    // refused and the field goes back to its last value.

    private final double fMin;
    private final double fMax;
    private final FJNumberFormatter fFormatter;

    public RangedDoubleTextField(double min, double max, FJNumberFormatter formatter) {
        super();
        if (min > max) {
            throw new IllegalArgumentException("min " + min + " > max " + max);
        }
        fMin = min;
        fMax = max;
        fFormatter = formatter;
        setFormatterFactory(new DefaultFormatterFactory(new ClampingFormatter()));
        setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        setColumns(6);
        setValue(min);
    }

    /** Sets the field to the value, clamped to the range. */
    public void setDouble(double value) {
        setValue(value);
    }

    /** The field's value, after committing (clamped) any valid text still being typed. */
    public double getDouble() {
        try {
            commitEdit();
            // Show the clamped value that was stored.
            setValue(getValue());
        } catch (ParseException e) {
            // Not a number: the last value stands.
        }
        Object value = getValue();
        return value instanceof Number ? clamp(((Number) value).doubleValue()) : fMin;
    }

    /** Numbers are stored as a Double clamped to the range; anything else is stored as given. */
    @Override
    public void setValue(Object value) {
        super.setValue(value instanceof Number ? Double.valueOf(clamp(((Number) value).doubleValue())) : value);
    }

    private double clamp(double value) {
        if (Double.isNaN(value)) {
            return fMin;
        }
        return Math.max(fMin, Math.min(fMax, value));
    }

    /** Reads numbers through the FJNumberFormatter and clamps them to the range. */
    private final class ClampingFormatter extends DefaultFormatter {

        ClampingFormatter() {
            setOverwriteMode(false);
            setCommitsOnValidEdit(false);
        }

        @Override
        public Object stringToValue(String text) throws ParseException {
            try {
                return Double.valueOf(clamp(fFormatter.parseDouble(text == null ? "" : text.trim())));
            } catch (RuntimeException e) {
                throw new ParseException("Not a number: \"" + text + "\"", 0);
            }
        }

        @Override
        public String valueToString(Object value) {
            return value instanceof Number ? fFormatter.formattedDouble(((Number) value).doubleValue())
                    : value == null ? "" : value.toString();
        }
    }
}
