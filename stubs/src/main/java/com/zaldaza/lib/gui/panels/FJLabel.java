package com.zaldaza.lib.gui.panels;

import javax.swing.JLabel;

/** Stand-in for the host program FensaZa: FJLabel, a plain JLabel. */
public class FJLabel extends JLabel {

    public FJLabel() {
        super();
    }

    public FJLabel(String text) {
        super(text);
    }

    /** Redraws the label in its current font with the given java.awt.Font style bits. */
    public void setFontStyle(int style) {
        setFont(getFont().deriveFont(style));
    }
}
