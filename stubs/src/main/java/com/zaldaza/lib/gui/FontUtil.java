package com.zaldaza.lib.gui;

import java.awt.Font;

/** Stand-in for the host program FensaZa: FontUtil, shared fonts and font styles. */
public final class FontUtil {

    /** The dialog font at 10 points. */
    public static final Font dlog10 = new Font(Font.DIALOG, Font.PLAIN, 10);

    /** Font styles, each mapped to the java.awt.Font style bits. */
    public enum FontStyle {
        BOLDITALIC(Font.BOLD | Font.ITALIC);

        private final int fStyle;

        FontStyle(int style) {
            fStyle = style;
        }

        /** The java.awt.Font style bits for this style. */
        public int getStyle() {
            return fStyle;
        }
    }

    private FontUtil() {
    }
}
