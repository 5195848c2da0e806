package com.zaldaza.lib.gui;

import java.awt.Font;

import javax.swing.Action;
import javax.swing.JButton;

/** Stand-in for the host program FensaZa: FJButton, a plain JButton. */
public class FJButton extends JButton {

    public FJButton(String text) {
        super(text);
    }

    /** A button driven by the given action, drawn in the given font. */
    public FJButton(Action action, Font font) {
        super(action);
        setFont(font);
    }
}
