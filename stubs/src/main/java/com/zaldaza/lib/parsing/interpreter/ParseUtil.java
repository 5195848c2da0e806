package com.zaldaza.lib.parsing.interpreter;

/** Stand-in for the host program FensaZa: number parsing that tolerates quotes and blanks. */
public class ParseUtil {

    private ParseUtil() {
    }

    /** The number in the text; 0 when there is none. */
    public static double getDouble(String text) {
        if (text == null) {
            return 0;
        }
        String t = text.trim().replace("\"", "");
        if (t.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
