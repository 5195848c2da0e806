package com.zaldaza.lib.gui.swing;

import javax.swing.JRadioButton;

/** Stand-in for the host program FensaZa: FJRadioButton, a plain JRadioButton. */
public class FJRadioButton extends JRadioButton {

    public FJRadioButton(String text) {
        super(text);
    }
}
