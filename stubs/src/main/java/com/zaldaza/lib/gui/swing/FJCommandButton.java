package com.zaldaza.lib.gui.swing;

import javax.swing.Action;
import javax.swing.JButton;

/** Stand-in for the host program FensaZa: FJCommandButton, a JButton driven by an action. */
public class FJCommandButton extends JButton {

    public FJCommandButton(Action action) {
        super(action);
    }
}
