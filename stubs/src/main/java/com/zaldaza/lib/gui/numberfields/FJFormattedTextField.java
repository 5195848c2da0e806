package com.zaldaza.lib.gui.numberfields;

import javax.swing.JFormattedTextField;

/** Stand-in for the host program FensaZa: FJFormattedTextField, a plain JFormattedTextField. */
public class FJFormattedTextField extends JFormattedTextField {

    public FJFormattedTextField() {
        super();
    }
}
