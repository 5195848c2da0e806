package com.zaldaza.lib.gui.numberfields;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

/** Stand-in for the host program FensaZa: RangedIntegerTextField, a whole-number field clamped to [min, max]. */
public class RangedIntegerTextField extends FJFormattedTextField {
    // Text that is not a whole number is refused and the field goes back to its last value.

    private final int fMin;
    private final int fMax;

    public RangedIntegerTextField(int min, int max) {
        super();
        if (min > max) {
            throw new IllegalArgumentException("min " + min + " > max " + max);
        }
        fMin = min;
        fMax = max;
        setFormatterFactory(new DefaultFormatterFactory(new ClampingFormatter()));
        setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        setColumns(6);
        setValue(min);
    }

    /** Sets the field to the value, clamped to the range. */
    public void setInt(int value) {
        setValue(value);
    }

    /** The field's value, after committing (clamped) any valid text still being typed. */
    public int getInt() {
        try {
            commitEdit();
            // Show the clamped value that was stored.
            setValue(getValue());
        } catch (ParseException e) {
            // Not a whole number: the last value stands.
        }
        Object value = getValue();
        return value instanceof Number ? clamp(((Number) value).longValue()) : fMin;
    }

    /** Numbers are stored as an Integer clamped to the range; anything else is stored as given. */
    @Override
    public void setValue(Object value) {
        if (value instanceof Number) {
            super.setValue(Integer.valueOf(clamp(Math.round(((Number) value).doubleValue()))));
        } else {
            super.setValue(value);
        }
    }

    private int clamp(long value) {
        return (int) Math.max(fMin, Math.min(fMax, value));
    }

    /** Reads whole numbers and clamps them to the range; writes the plain decimal digits. */
    private final class ClampingFormatter extends DefaultFormatter {

        ClampingFormatter() {
            setOverwriteMode(false);
            setCommitsOnValidEdit(false);
        }

        @Override
        public Object stringToValue(String text) throws ParseException {
            String trimmed = text == null ? "" : text.trim();
            try {
                return Integer.valueOf(clamp(Long.parseLong(trimmed)));
            } catch (NumberFormatException e) {
                throw new ParseException("Not a whole number: \"" + text + "\"", 0);
            }
        }

        @Override
        public String valueToString(Object value) {
            return value == null ? "" : value.toString();
        }
    }
}
